package com.ibm.jcb;

import com.ibm.jcbimpl.transport.JCDefaultSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/** 
 * Provides an interface for the means of establishing connections between
 * a Broker and a Supplier.
 * <p>
 * An application may replace the default factory to use its own way of creating sockets.
 */
public abstract class JCSocketFactory {
	private static JCSocketFactory factory = new JCDefaultSocketFactory();

	protected JCSocketFactory () {
		// does nothing; may be accessed from subclasses only
	}

	/**
	 * Creates a ServerSocket at the side of <code>Supplier</code>.
	 * @param  port number.
	 * @return A <code>ServerSocket</code> object.
	 * @exception IOException may be thrown if some problem with socket occurred.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public abstract ServerSocket createServerSocket(int port) throws IOException;

	/**
	 * Creates a client socket at the side of <code>Broker</code>.
	 * @param  hostIP     host name or IP address.
	 * @param  portNumber port number.
	 * @return A <code>Socket</code> object.
	 * @exception IOException may be thrown if some problem with socket occurred.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public abstract Socket createSocket(String hostIP, int portNumber) throws IOException;

	/**
	 * Returns the <code>JCSocketFactory</code> instance in use.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static JCSocketFactory getJCSocketFactory() {
		return factory;
	}

	/**
	 * Returns the address of the local host, by default <code>InetAddress.getLocalHost()</code>.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}

	/**
	 * Sets the <code>JCSocketFactory</code> instance to be used.
	 * @param jcSocketFactory An implementation of the JCSocketFactory abstract class.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static void setJCSocketFactory(JCSocketFactory jcSocketFactory) {
		factory = jcSocketFactory;
	}
}
