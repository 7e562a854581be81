package com.ibm.jcbimpl.transport;

import com.ibm.jcb.JCProxy;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;

/**
 * A class used to hold the info about a remote call.
 */
final public class JCBRemoteCall {
    /** A byte giving the type of the operation that this call represents. */
    byte rcallType;
    /** A string giving the name of the field or method being used. */
    String method;

    /** An int giving the priority of the remote call. */
    int priority;
    /** A long giving the id of the remote call pool being used to make this remote call. */
    long poolId;

    /** An int holding the targetId for this remote call. */
    int targetId;

    /** A string holding the class name of the target class for this operation. */
    String targetClassName;

    /** An array of Classes giving the types of the various arguments to the method. */
    Class[] argTypes;
    /** An array of Objects giving the current values of the various arguments to the method. */
    Object[] args;
    /** An array of booleans indicating whether an argument should be remote. */
    boolean[] remoteArgs;

    /** A boolean indicating whether the return type of the call in question will be remote.
    (as defined by JCProxy.isAssignableFrom(class)). */
    boolean returnRemote = false;
    /** A string giving the name of the expected return type of this call. */
    String remoteReturnType;

    /***
     * Creates a remote call without by-value argument flags.
     * @param r The RemoteInvoker used to load the return type class.
     * @param rcallType A byte holding the type of the remote call.
     * @param priority An int giving the priority of the remote call.
     * @param poolId A long giving the id of the remote call pool being used to make this
     * remote call.
     * @param targetId An int holding the targetId.
     * @param method A String giving the name of the field or method being used.
     * @param targetClassName A string holding the class name of the target class for this operation.
     * @param argTypes An array of Class objects holding the type of the respective arguments
     * to the field or method.
     * @param args An array of Objects holding the respective values of the respective arguments
     * to the field or method.
     * @param remoteReturnType The name of the expected return type of the method.  This may be
     * null in the void case.
     * @exception InternalJCBException If there is a problem creating the remote call object.
     */
    public JCBRemoteCall(RemoteInvoker r, byte rcallType, int priority, long poolId,
	    int targetId, String method, String targetClassName, Class[] argTypes, Object[] args,
	    String remoteReturnType)
    throws InternalJCBException {
	this(r, rcallType, priority, poolId, targetId, method, targetClassName, argTypes, args, null,
		remoteReturnType);
    }

    /***
     * Creates a remote call.
     * @param r The RemoteInvoker used to load the return type class.
     * @param rcallType A byte holding the type of the remote call.
     * @param priority An int giving the priority of the remote call.
     * @param poolId A long giving the id of the remote call pool being used to make this
     * remote call.
     * @param targetId An int holding the targetId.
     * @param method A String giving the name of the field or method being used.
     * @param targetClassName A string holding the class name of the target class for this operation.
     * @param argTypes An array of Class objects holding the type of the respective arguments
     * to the field or method.
     * @param args An array of Objects holding the respective values of the respective arguments
     * to the field or method.
     * @param remoteArgs A boolean array for each arg indicating whether or not it should
     * be remote.  May be null.
     * @param remoteReturnType The name of the expected return type of the method.  This may be
     * null in the void case.
     * @exception InternalJCBException If there is a problem creating the remote call object.
     */
    public JCBRemoteCall(RemoteInvoker r, byte rcallType, int priority, long poolId,
	    int targetId, String method, String targetClassName, Class[] argTypes, Object[] args,
	    boolean[] remoteArgs, String remoteReturnType)
    throws InternalJCBException {
	this.rcallType = rcallType;
	this.priority = priority;
	this.poolId = poolId;
	this.targetId = targetId;
	this.targetClassName = targetClassName;
	this.method = method;
	this.remoteReturnType = remoteReturnType;
	this.argTypes = argTypes;
	this.args = args;
	this.remoteArgs = remoteArgs;

	/* Figure out a bit about the return type of this call.  First make sure that it is not of
	primitive type (i.e. can't be assigned to a JCProxy). */
	if  (remoteReturnType != null &&
		!(remoteReturnType.equals("void") ||
		  remoteReturnType.equals("int") ||
		  remoteReturnType.equals("boolean") ||
		  remoteReturnType.equals("char") ||
          remoteReturnType.equals("character") ||
		  remoteReturnType.equals("byte") ||
		  remoteReturnType.equals("short") ||
		  remoteReturnType.equals("long") ||
		  remoteReturnType.equals("double") ||
		  remoteReturnType.equals("float"))) {
	    try {
		Class potentialJCProxy = JCSupplierImpl.loadClass(r, remoteReturnType);
		returnRemote = JCProxy.class.isAssignableFrom(potentialJCProxy);
	    } catch (ClassNotFoundException cnfe) {
		throw new InternalJCBException(1, cnfe,
			JCBParameters.NLS.getString("\u0006") + ' ' + remoteReturnType);
	    }
	}
    }
}
