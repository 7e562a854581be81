package com.ibm.jcb;

import com.ibm.jcbimpl.JCBParameters;
import com.ibm.jcbimpl.transport.JCBrokerImpl;
import com.ibm.jcbimpl.transport.JCSupplierImpl;

/**
 * The facility through which a remote client has access to the <code>JavaCollaborator</code> software.
 * <p>
 * A broker object provides a reference to the classes and objects located on the remote host.
 * @see com.ibm.jcb.JCSupplier
 */
public class JCBroker {
	private JCBrokerImpl jcbi;

	private JCBroker () {
		// instances are obtained through the getJCBroker() methods only
	}

	/**
	 * Creates a proxy for a newly constructed remote object.
	 * @param  fullClassName <code>String</code>, the full name of the class.
	 * @param  simpleName    <code>String</code>, the simple name of the class.
	 * @param  argName       <code>String</code>, the constructor&apos;s signature.
	 * @param  argClass      A reference to an array (possibly <code>null</code>) of argument <code>Class</code> objects to select a constructor.
	 * @param  args          A reference to an array (possibly <code>null</code>) of arguments.
	 * @return               A proxy object.
	 * @see com.ibm.jcb.JCSupplier
	 * @see #getJCProxy(String, Object, String)
	 * @see #loadClass(String)
	 */
	public final Object create(String fullClassName, String simpleName, String argName, Class[] argClass, Object[] args) {
		return jcbi.create( fullClassName, simpleName, argName, argClass, args );
	}

	/**
	 * Constructs a broker for the host named by the system property <code>jcb.JCSupplierIP</code>,
	 * e.g. set by command line <code>java -Djcb.JCSupplierIP=<i>host</i> ...</code>
	 * @exception RuntimeJCBException Thrown if <code>jcb.JCSupplierIP</code> system property was not set.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static JCBroker getJCBroker() {
		String host;
		if ( (host = System.getProperty( "jcb.JCSupplierIP" )) != null ) return getJCBroker( host, 0 );
		else                                                             throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0001" ) );
	}

	/**
	 * Constructs a broker.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final static JCBroker getJCBroker( String hostIP, int portNumber ) {
		JCBroker jcb = new JCBroker();
		jcb.jcbi = JCBrokerImpl.getJCBrokerImpl( hostIP, portNumber );
		return jcb;
	}

	/**
	 * Creates a proxy for an object.
	 * <p>
	 * A caller must take care to correspondence of the <code>targetName</code> and the
	 * <code>serverObject</code>.
	 * @param  targetName   <code>String</code>, the full name of the interface the returned <code>Object</code> will implement.
	 * @param  serverObject A reference to the object to be referenced via the proxy.
	 * @param  objectName   <code>String</code>, the full name of the class of the <code>serverObject</code>.
	 * @return              A proxy object.
	 * @see com.ibm.jcb.JCSupplier
	 * @see #create(String, String, String, Class[], Object[])
	 * @see #loadClass(String)
	 */
	public final Object getJCProxy(String targetName, Object serverObject, String objectName) {
		return JCSupplierImpl.addProxy( jcbi.getJCProxy(targetName, serverObject, objectName) );
	}

	/**
	 * Invokes a <code>static</code> method of a remote class.
	 * @param  className  <code>String</code>, the full name of the class that contains the invoked <code>static</code> method.
	 * @param  methodName <code>String</code>, the name of the method.
	 * @param  paramTypes A reference to an array (possibly <code>null</code>) of argument <code>Class</code> objects to dispatch the method.
	 * @param  args       A reference to an array (possibly <code>null</code>) of arguments.
	 * @return            The method's return.
	 * @see com.ibm.jcb.JCSupplier
	 * @see #create(String, String, String, Class[], Object[])
	 * @see #loadClass(String)
	 */
	public final Object invokeStatic(String className, String methodName, Class[] paramTypes, Object[] args) {
		return jcbi.invokeStatic(className, methodName, paramTypes, args);
	}

	/**
	 * Invokes a <code>static</code> method of a remote class and returns the result as a remote reference.
	 * @param  className     <code>String</code>, the full name of the class that contains the invoked <code>static</code> method.
	 * @param  methodName    <code>String</code>, the name of the method.
	 * @param  paramTypes    A reference to an array (possibly <code>null</code>) of argument <code>Class</code> objects to dispatch the method.
	 * @param  args          A reference to an array (possibly <code>null</code>) of arguments.
	 * @param  classMember   <code>String</code>, the full name describing the resulting reference.
	 * @return               A proxy reference to the remote object.
	 * @see com.ibm.jcb.JCSupplier
	 * @see #create(String, String, String, Class[], Object[])
	 * @see #loadClass(String)
	 */
	public final Object invokeStaticReturnRemote(String className, String methodName, Class[] paramTypes, Object[] args, String classMember) {
		return jcbi.invokeStaticReturnRemote(className, methodName, paramTypes, args, classMember);
	}

	/**
	 * Dynamically loads a class of a given name.
	 * @return <code>Class</code>.
	 * @see com.ibm.jcb.JCSupplier
	 * @see #create(String, String, String, Class[], Object[])
	 * @see #invokeStatic(String, String, Class[], Object[])
	 */
	public final Class loadClass(String className) throws ClassNotFoundException {
		return jcbi.loadClass(className);
	}

	/**
	 * Frees the broker object and its connection to the remote host.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public void remove() {
		if ( jcbi != null ) jcbi.remove();
		jcbi = null;
	}

	/**
	 * Sets a controller for the class and object accesses.
	 * @param  accessController An implementation of the <code>JCAccessController</code> interface.
	 * @see com.ibm.jcb.JCSupplier
	 * @see #setParentClassLoader(ClassLoader)
	 */
	public final void setJCAccessController(JCAccessController accessController) {
		jcbi.setJCAccessController(accessController);
	}

	/**
	 * Sets a <code>ClassLoader</code> as a parent for the broker&apos;s class loader.
	 * @param parentClassLoader A class loader to be kept as a parent.
	 * @see com.ibm.jcb.JCSupplier
	 */
	public final void setParentClassLoader(ClassLoader parentClassLoader) {
		jcbi.setParentClassLoader(parentClassLoader);
	}
}
