package com.ibm.jcb;

import com.ibm.jcbimpl.transport.JCRemoteCallerImpl;

/**
 * A remote caller object.
 * It executes control methods for its caller object at the remote host.
 */
public abstract class JCRemoteCaller {
	protected JCRemoteCaller() {}
	
	/**
	 * Constructs a new <code>JCRemoteCaller</code> object.
	 * @return a newly created remote caller object.
	 * @see #setJCAccessController(JCAccessController)
	 * @see #setParentClassLoader(ClassLoader)
	 * @see com.ibm.jcb.JCSupplier
	 */
	public static JCRemoteCaller getJCRemoteCaller() {
		return new JCRemoteCallerImpl();
	}

	/** 
	 * Sets a controller for the class and object accesses.
	 * @param  accessController An implementation of the <code>JCAccessController</code> interface.
	 * @see #getJCRemoteCaller()
	 * @see #setParentClassLoader(ClassLoader)
	 * @see com.ibm.jcb.JCBroker
	 * @see com.ibm.jcb.JCSupplier
	 */
	public abstract void setJCAccessController(JCAccessController accessController);

	/**
	 * Sets a <code>ClassLoader</code> as a parent class loader.
	 * @param parentClassLoader A class loader to be kept as a parent.
	 * @see #setJCAccessController(JCAccessController)
	 * @see #getJCRemoteCaller()
	 * @see com.ibm.jcb.JCBroker
	 * @see com.ibm.jcb.JCSupplier
	 */
	public abstract void setParentClassLoader(ClassLoader parentClassLoader);
}
