package com.ibm.jcb;

import java.io.Serializable;

/**
 * Provides an interface for implementing access policy to the <code>JavaCollaborator</code> software.
 * <p>
 * There are two kinds of access to protect against:
 * <ul>
 * <li>Creating object proxies to classes (instantiating or using static objects).
 * <li>Loading classes.
 * </ul>
 * <p>
 * The object must be Java-serializable and must implement this interface faithfully.
 */
public interface JCAccessController extends Serializable {
	/** This constant is convenient to use as return values for the boolean methods. */
	public final static boolean APPROVED = true;
	/** This constant is convenient to use as return values for the boolean methods. */
	public final static boolean REJECTED = false;

/* ================ class access methods ================ */

	/**
	 * Requests a class loading.
	 * @return <code>APPROVED</code> or <code>REJECTED</code>, an answer indicating whether loading is allowed.
	 */
	public abstract boolean checkClassLoading();

	/**
	 * Requests the creation of an object of the named class.
	 * @param  name <code>String</code>, the name of the class.
	 * @return <code>APPROVED</code> or <code>REJECTED</code>, an answer indicating whether creating
	 *         an object by name is allowed.
	 */
	public abstract boolean checkCreation(String name);

/* ================ method access methods ================ */

	/**
	 * Requests a method invoking.
	 * @param  name    <code>String</code>, the name of a class.
	 * @param  methSig <code>String</code>, the signature of the invoked method.
	 * @return <code>APPROVED</code> or <code>REJECTED</code>, an answer indicating whether invocation is allowed.
	 */
	public abstract boolean checkInvocation(String name, String methSig);

	/**
	 * Requests a <code>static</code> method invoking.
	 * @param  name    <code>String</code>, the name of a class.
	 * @param  methSig <code>String</code>, the signature of the invoked method.
	 * @return <code>APPROVED</code> or <code>REJECTED</code>, an answer indicating whether the <code>static</code> method&apos;s invocation is allowed.
	 */
	public abstract boolean checkStaticInvocation(String name, String methSig);
}
