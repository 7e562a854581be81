/*
 * Object output stream that carries the connection's remote invoker, so serialization code holding
 * the stream can reach that invoker.
 */
package com.ibm.jcbimpl.transport;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Specialized constructor for remote proxy serialization.
 * @see java.io.ObjectOutputStream
 */
public final class JCObjectOutputStream extends ObjectOutputStream {
    public final RemoteInvoker rinvoker;

    public JCObjectOutputStream(RemoteInvoker rinvoker, OutputStream out) throws IOException {
	super(out);
        this.rinvoker = rinvoker;
    }
}
