package com.ibm.jcb.proxies;

import com.ibm.jcb.RemoteSourceException;
import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;
import com.ibm.jcbimpl.ObjectPool;
import com.ibm.jcbimpl.transport.JCBRemoteCall;
import com.ibm.jcbimpl.transport.JCBrokerImpl;
import com.ibm.jcbimpl.transport.JCObjectInputStream;
import com.ibm.jcbimpl.transport.JCObjectOutputStream;
import com.ibm.jcbimpl.transport.JCSupplierImpl;
import com.ibm.jcbimpl.transport.RemoteInvoker;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * Contains the general routines that are used in proxies.
 */
public class JCProxyKernel implements Serializable {
	public final static ResourceBundle NLS = JCBParameters.NLS;
	
	/**
	 * The upper 32 bits of a pool ID hold the IPv4 address of the pool&apos;s host.
	 */
	private final static String extractHost(long poolID) {
		int ip = (int) (poolID >>> 32);
		return new StringBuffer().append( (ip >>> 24) & 0xFF ).append( "." ).append( (ip >>> 16) & 0xFF ).append( "." ).append( (ip >>> 8) & 0xFF ).append( "." ).append( ip & 0xFF ).toString();
	}

	/**
	 * Returns the remote invoker for a pool, connecting a broker to the pool&apos;s host if needed.
	 */
	public final static Object getRemoteInvoker(long poolId, int port) {
		if( poolId == 0L || (poolId & 0xFFFF) == 0xFFFF )  throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0018" ) );
		
		Object rinvoker = JCSupplierImpl.getRemoteInvoker(poolId);
		if( rinvoker != null )								 return rinvoker;

		if( poolId == JCSupplierImpl.getObjectPool().getPoolId() ) port = -1; else if( port == -1 ) port = 0;
		return JCBrokerImpl.getJCBrokerImpl(extractHost(poolId), port, false).rinvoker;
	}

	/**
	 * Loads a class through the given remote invoker.
	 */
	public final static Class loadClass(Object jcboi, String name) {
		try {		return JCSupplierImpl.loadClass( (RemoteInvoker) jcboi, name );
		} catch ( ClassNotFoundException cnfe ) {	throw new RuntimeJCBException( JCBParameters.NLS.getString( "\u0006" ) + ' ' + name );	}
	}

	/**
	 * A remote implementation of the default <code>clone</code> method.
	 */
	public final static Object remoteClone(Object jcboi, int port, long poolID, int targetID, Class childProxyClass) {
		JCProxyExtension jcpx = (JCProxyExtension) remoteInvoke(jcboi, null, (byte) 0, -1, poolID, targetID, "clone", null, null,
																null, null, "com.ibm.jcb.JCProxy");
		Object clone = null;
		try {			clone = childProxyClass.newInstance();
		} catch ( Exception e ) {	throw new RuntimeJCBException( NLS.getString( "Z" ) );	}

		JCProxyExtension jcp = (JCProxyExtension) clone;
		jcp.setPort$(port);
		jcp.setPoolId$(poolID);
		jcp.setTargetId$(jcpx.getTargetId$());
		jcpx.setTargetId$(-1);
		jcp.setWeight$(jcpx.getWeight$());
		jcpx.setWeight$(0);
		jcp.setLocal$(jcpx.isLocal$());
		return jcp;
	}

	/**
	 * A remote implementation of the <code>equals</code> method.
	 * <ul>
	 * <li>If the other object is not a proxy or this object is <code>null</code>, the other object&apos;s
	 *     <code>equals()</code> decides; two <code>null</code>s are equal.
	 * <li>A proxy without a target is equal only to itself.
	 * <li>Otherwise proxies of the same class are equal if their pool and target IDs match.
	 * </ul>
	 */
	public final static boolean remoteEquate(JCProxyExtension thisObject, long thisPoolID, int thisTargetID, Object thatObject) {
		if ( (!(thatObject instanceof JCProxyExtension))  ||  thisObject == null )
			return thatObject != null ? thatObject.equals(thisObject) : thisObject == null;
		if ( thisTargetID == -1 )
			return thisObject == thatObject;
		if ( thisObject.getClass() != thatObject.getClass() )
			return false;
		long thatPoolID = ((JCProxyExtension) thatObject).getPoolId$();
		int  thatTargetID = ((JCProxyExtension) thatObject).getTargetId$();
		return thisPoolID == thatPoolID  &&  thisTargetID == thatTargetID;
	}

	/**
	 * A hash code computed from the pool and target IDs.
	 */
	public final static int remoteHashCode(long poolID, int targetID) {
		return new Long(  (poolID & 0xFFFFFFFF00000000L)  +  ((poolID & 0x7F0000L) << 9) + ((poolID & 0x3FL) << 10)  +  (targetID & 0xFFFF)  ).hashCode();
	}

	/**
	 * Sends a call to the remote object through the given remote invoker.
	 */
	public static Object remoteInvoke(Object jcboi, String targetClassName, byte linkMethod, int port, long masterPoolID, int targetID, String methodName,
									  String jcbBuilderClassName, Class[] paramClasses, Object[] argObjects, boolean[] argValids,
									  String reflectClassName) {
		JCBRemoteCall jcbrc;
		try {			jcbrc = new JCBRemoteCall((RemoteInvoker) jcboi, linkMethod, port, masterPoolID, targetID, methodName, jcbBuilderClassName, paramClasses,
												  argObjects, argValids, reflectClassName);
		} catch ( InternalJCBException ibero ) {
			throw ErrHandler.repack( ibero );
		}
		try {							return ((RemoteInvoker) jcboi).remoteInvoke( jcbrc, targetClassName );
		} catch ( RuntimeJCBException rjbe ) {	throw rjbe;
		} catch ( Throwable t ) {				throw new RemoteSourceException( t, NLS.getString( "_" ) ); }
	}

	/**
	 * Forms a proxy&apos;s <code>String</code>.
	 */
	public final static String remoteToString(boolean isLocal, long masterPoolID, int targetID) {
		String  isLocalString = isLocal ? "local" : "JCB Remote";
		return new StringBuffer( "[ObjSupplierPoolID:" ).append( masterPoolID ).append( '(' ).append( isLocalString ).append( ")," ).
			append( "masterObjID:" ).append( targetID ).append( ']' ).toString();
	}

	/**
	 * Releases the given weight of the remote object. Errors of the remote call are ignored.
	 * @param jcboi        the remote invoker, or <code>null</code> to look it up by pool ID and port.
	 * @param masterPoolID the pool ID of the remote object.
	 */
	public static void remove(Object jcboi, long masterPoolID, int targetID, int port, int weight) {
		if ( weight == 0 ) return;

		if( jcboi == null )											
			jcboi = getRemoteInvoker(masterPoolID, port);

		Object[] argo = new Object[1];		argo[0] = new Integer(weight);
		Class [] argc = new Class [1];		argc[0] = int.class;

		try {														remoteInvoke( jcboi, "JCBRemove", (byte) 3, -1, masterPoolID, targetID, "R", null, argc, argo, null, null );
       	}
       	catch ( Exception e ) {														
       	}
	}

	/**
	 * Updates the proxy&apos;s local flag, invoker and weight when it is written to or read from a JCB stream.
	 */
	public final static void setup(JCProxyExtension jcpx, Object ostream) {
		if( ostream instanceof JCObjectOutputStream ) {
			RemoteInvoker jcboi = ((JCObjectOutputStream) ostream).rinvoker;
			ObjectPool localPool = JCSupplierImpl.getObjectPool();
			if( jcpx.getPoolId$() == localPool.getPoolId() ) {
				jcpx.setLocal$(true);
				int targetID = jcpx.getTargetId$();
				if( targetID != -1 )
					localPool.putWeightedToken(targetID, -ObjectPool.INITIAL_WEIGHT);
				jcpx.setPort$(JCSupplierImpl.getLocalPort());
			} 
			else if( jcpx.getPoolId$() == jcboi.remotePoolId ) {
				jcpx.setLocal$(false);
				jcpx.setRemoteInvoker$(jcboi);
			} 
			else {
				jcpx.setLocal$(false);
				jcpx.halfWeight$();
			}
		}
		else if( ostream instanceof JCObjectInputStream ) {
			if( ((JCObjectInputStream) ostream).mustScan ) 
				++ ((JCObjectInputStream) ostream).sawProxies;
			
			RemoteInvoker jcboi = ((JCObjectInputStream) ostream).rinvoker;
			ObjectPool localPool = JCSupplierImpl.getObjectPool();
			if( jcpx.isLocal$() ) {
				jcpx.setLocal$(false);
				jcpx.setRemoteInvoker$(jcboi);
				if( jcpx.getTargetId$() != -1 )
					jcpx.setWeight$(ObjectPool.INITIAL_WEIGHT);
			} 
			else if( jcpx.getPoolId$() == localPool.getPoolId() ) {
				jcpx.setLocal$(true);
				int targetID = jcpx.getTargetId$();
				if( targetID != -1 ) {
					localPool.putWeightedToken(targetID, -ObjectPool.INITIAL_WEIGHT);
					jcpx.setWeight$(ObjectPool.INITIAL_WEIGHT);
				}
			}
		}
	}
}
