package com.ibm.jcb;

import java.io.Serializable;

/**
 * A label for the remote object&apos;s proxy classes.
 * <p>
 * It helps to distinguish remote references from local ones. Its methods are
 * those of <code>java.lang.Object</code>, re-implemented by the proxies.
 * @see com.ibm.jcb.JCBroker
 */
public interface JCProxy extends Serializable {
	/** Clones the proxy together with its remote object. */
	public abstract Object clone();
	/**
	 * Compares proxies by their pool and target identifiers; a non-proxy argument is compared
	 * by its own <code>equals()</code>.
	 */
	public abstract boolean equals(Object o);
	/** Returns a hash code computed from the proxy&apos;s identifiers. */
	public abstract int hashCode();
	/** Returns a description of the proxy&apos;s identifiers. */
	public abstract String toString();
}
