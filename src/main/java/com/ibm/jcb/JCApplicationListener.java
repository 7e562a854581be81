package com.ibm.jcb;

/**
 * An optional listener for <code>JCSupplier</code> events.
 * <p>
 * If there is need to take action when a remote client connects or disconnects, the application
 * may create a subclass of the <code>JCApplicationListener</code> class, override its necessary
 * methods and pass an instance with the <code>setJCApplicationListener</code> method.
 * @see com.ibm.jcb.JCSupplier
 */
public class JCApplicationListener {
	private static JCApplicationListener listener = null;
	
	/**
	 * Called when a connection is established. Does nothing by default; may be redefined in
	 * an extension of the class.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public void connected(String host, int port) {}

	/**
	 * Called when a connection is closed. Does nothing by default; may be redefined in
	 * an extension of the class.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public void disconnected(String host, int port) {}

	/**
	 * Returns the stored instance of <code>JCApplicationListener</code>, or <code>null</code> if none was set.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static JCApplicationListener getJCApplicationListener() {
		return listener;
	}

	/**
	 * Stores an instance of <code>JCApplicationListener</code> to be used.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static void setJCApplicationListener( JCApplicationListener l ) {
		listener = l;
	}
}
