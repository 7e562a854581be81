package com.ibm.jcbimpl.transport;

import com.ibm.jcb.proxies.JCProxyExtension;
import com.ibm.jcbimpl.JCBParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/**
 * Specialized constructor and class resolution for remote proxy serialization.
 * @see java.io.ObjectInputStream
 */
public final class JCObjectInputStream extends ObjectInputStream {
    public final RemoteInvoker rinvoker;
    public boolean mustScan = false;
    public int sawProxies = 0;

    public JCObjectInputStream(RemoteInvoker rinvoker, InputStream in) throws IOException, StreamCorruptedException {
        super(in);
        this.rinvoker = rinvoker;
	if (JCBParameters.CACHE_PROXIES) {
            try {
                enableResolveObject(true);
            } catch (SecurityException ex) {
                mustScan = true;
            }
        }
    }

    /**
     * Locates the class for the remote invoker of this stream.
     *
     * @param due the object stream description to resolve
     * @exception IOException stream error
     * @exception ClassNotFoundException not able to find class
     */
    protected Class resolveClass(ObjectStreamClass due) throws IOException, ClassNotFoundException {
	return JCSupplierImpl.loadClass(rinvoker, due.getName());
    }


    /**
     * When deserializing remote references, we create a unique reference
     * for a given targetId and pool.  The same reference returns for 
     * each such request.
     * @param proxy the proxy reference to possibly substitute in for deser'd object. 
     * @return the same object if incoming proxy not a jcb proxy else a subbed proxy.
     */
    protected Object resolveObject(Object proxy) throws IOException {
        if (proxy instanceof JCProxyExtension) {
            return RemoteProxies.checkIn((JCProxyExtension)proxy);
        }

        return proxy;
    }
}
