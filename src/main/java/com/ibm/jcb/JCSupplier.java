package com.ibm.jcb;

import com.ibm.jcb.proxies.JCProxyExtension;
import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;
import com.ibm.jcbimpl.transport.JCExtremeAccessController;
import com.ibm.jcbimpl.transport.JCSupplierImpl;

/**
 * Controls the <code>Supplier</code> daemon of the currently running Java machine.
 * <p>
 * The static members of this class start and stop the daemon and set the class access
 * permissions and parent class loader for this supplier.
 * @see com.ibm.jcb.JCBroker
 * @see com.ibm.jcb.JCSupplier#main(String[])
 */
final public class JCSupplier {
	/**
	 * An access controller allowing all class accesses from remote.
	 */
	public final static JCAccessController FREE_ACCESS = new JCExtremeAccessController(true);

	/**
	 * An access controller prohibiting all class accesses from remote.
	 */
	public final static JCAccessController NO_ACCESS = new JCExtremeAccessController(false);

	private JCSupplier() {
	}

	/**
	 * Creates a proxy for an object.
	 * <p>
	 * A caller must take care to correspondence of the <code>genericInterface</code> and the
	 * <code>masterObject</code>.
	 * @param  genericInterface <code>String</code>. The full name of the class the returned proxy is made for; must not be an array or primitive type.
	 * @param  masterObject     A reference to the object to be referenced via the proxy.
	 * @param  masterClassName  <code>String</code>. The full name of an interface, or <code>null</code>.
	 * @return                  A proxy object.
	 * @exception RuntimeJCBException Thrown due to problems with the specified names, or if some system problems appeared during constructing the proxy object.
	 * @see com.ibm.jcb.JCBroker
	 */
	public final static Object getJCProxy(String genericInterface, Object masterObject, String masterClassName) {
		if ( genericInterface == null )								throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u000b" ) );
		Class baseClass;
		try {														baseClass = JCSupplierImpl.loadClass( null, genericInterface );
		} catch ( ClassNotFoundException cnfe ) {					throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0004" ) + ' ' + genericInterface );			}
		if ( baseClass.isArray() || baseClass.isPrimitive() )		throw new RuntimeJCBException( genericInterface + ' ' + JCBParameters.NLS.getString( "\u0005" ) + '.' );
		try {														if ( masterClassName != null  &&  !JCSupplierImpl.loadClass( null, masterClassName ).isInterface() )
																																		throw new RuntimeJCBException( masterClassName + ' ' + JCBParameters.NLS.getString( "\f" ) );
		} catch ( ClassNotFoundException cnfe ) {					throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0004" ) + ' ' + masterClassName );									}
		JCProxyExtension jcpd;
		try {														jcpd = JCSupplierImpl.getJCProxy( null, genericInterface, masterObject, masterClassName );
		} catch ( InternalJCBException ibero ) {					throw ErrHandler.repack( ibero );
		} catch ( RuntimeJCBException rjbe )   {					throw rjbe;				}
		return JCSupplierImpl.addProxy( jcpd );
	}

	/**
	 * The port number that the supplier daemon is running on, or <code>-1</code>
	 * if there is no daemon yet.
	 * @see com.ibm.jcb.JCSupplier#stopJCSupplier(boolean)
	 */
	public final static int getLocalPort() {
		return JCSupplierImpl.getLocalPort();
	}

	/**
	 * Starts a <code>Supplier</code> daemon with <code>FREE_ACCESS</code> from the command line. <code>args</code> parameter is not used.
	 * @exception RuntimeJCBException Thrown if the daemon is already active.
	 * @see com.ibm.jcb.JCBroker
	 * @see com.ibm.jcb.JCSupplier#getLocalPort()
	 * @see com.ibm.jcb.JCSupplier#stopJCSupplier(boolean)
	 */
	public final static void main(String[] args) {
		if ( getLocalPort() == -1 )	JCSupplierImpl.startDaemon( FREE_ACCESS );
		else						throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0014" ) );
	}

	/**
	 * Sets a controller for the class and object accesses. Has no effect if the daemon is not running.
	 * @param  accessController An implementation of the <code>JCAccessController</code> interface.
	 * @see com.ibm.jcb.JCSupplier
	 * @see #setParentClassLoader(ClassLoader)
	 */
	public final static void setJCAccessController(JCAccessController accessController) {
		if ( getLocalPort() != -1 ) JCSupplierImpl.setJCAccessController(accessController);
	}

	/**
	 * Sets a <code>ClassLoader</code> as a parent for the supplier&apos;s class loader.
	 * @param parentClassLoader A class loader to be kept as a parent.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static void setParentClassLoader(ClassLoader parentClassLoader) {
		JCSupplierImpl.setParentClassLoader(parentClassLoader);
	}

	/**
	 * Starts a <code>Supplier</code> daemon with <code>NO_ACCESS</code>.
	 * @exception RuntimeJCBException Thrown if the daemon is already active.
	 * @see com.ibm.jcb.JCSupplier#getLocalPort()
	 * @see com.ibm.jcb.JCSupplier#main(String[])
	 * @see com.ibm.jcb.JCSupplier#stopJCSupplier(boolean)
	 */
	public final static void startJCSupplier() {
		if ( getLocalPort() == -1 )	JCSupplierImpl.startDaemon( NO_ACCESS );
		else						throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0014" ) );
	}

	/**
	 * Starts a <code>Supplier</code> daemon. Access to local classes from a remote machine is controlled
	 * by the <code>accessController</code> parameter. The port the daemon will be listening to is given by the <code>serverPort</code>.
	 * @param  accessController An implementation of the <code>JCAccessController</code> interface.
	 * @param  serverPort       The port number the daemon will be listening to.
	 * @exception RuntimeJCBException Thrown if the daemon is already active.
	 * @see com.ibm.jcb.JCSupplier#getLocalPort()
	 * @see com.ibm.jcb.JCSupplier#main(String[])
	 * @see com.ibm.jcb.JCSupplier#stopJCSupplier(boolean)
	 */
	public final static void startJCSupplier(JCAccessController accessController, int serverPort) {
		if ( getLocalPort() == -1 )	JCSupplierImpl.startDaemon( accessController, serverPort );
		else						throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0014" ) );
	}

	/**
	 * Stops the active <code>Supplier</code> daemon.
	 * @param waitForStopped whether a caller waits for the <code>Supplier</code> to stop.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static void stopJCSupplier(boolean waitForStopped) {
		JCSupplierImpl.stopJCSupplier(waitForStopped);
	}
}
