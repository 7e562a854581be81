package com.ibm.jcbimpl.transport;

import com.ibm.jcb.JCSocketFactory;
import com.ibm.jcbimpl.JCBParameters;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Provides default server and client sockets.
 * @see com.ibm.jcb.JCSocketFactory
 */
public class JCDefaultSocketFactory extends JCSocketFactory {
    /**
     * This is called to create a <code>ServerSocket</code>.
     *
     * @param port int which indicates the port to use
     * @exception IOException on <code>ServerSocket</code> error
     */
    public final ServerSocket createServerSocket(int port) throws IOException {
        if (!JCBParameters.LOOPBACK) {
            return new ServerSocket(port);
        } else {
            return new ServerSocket(port, 50, InetAddress.getByName(null));
        }
    }

    /**
     * This is called to create a <code>Socket</code>.
     *
     * @param host String holding the internet host name
     * @param port int which indicates the port to use
     * @exception IOException on <code>Socket</code> error
     */
    public final Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }
}
