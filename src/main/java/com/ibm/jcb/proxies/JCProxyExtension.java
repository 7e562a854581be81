package com.ibm.jcb.proxies;

import com.ibm.jcb.JCProxy;

/**
 * A set of methods to control the proxy&apos;s contents.
 * <p>
 * All methods with a dollar sign are reserved proxy methods.
 * @see com.ibm.jcb.proxies.JCProxyKernel
 */
public interface JCProxyExtension extends JCProxy {
	/** Returns the <code>poolId</code> of the object. */
	public abstract long getPoolId$();

	/** Returns the remote invoker. */
	public abstract Object getRemoteInvoker$();

	/** Returns the ID of the remote object. */
	public abstract int getTargetId$();

	/** Returns the weight held by this proxy. */
	public abstract int getWeight$();

	/**
	 * Halves the weight held by this proxy.
	 */
	public abstract void halfWeight$();

	/** Returns whether the proxy is local. */
	public abstract boolean isLocal$();

	/**
	 * Releases the weight held by this proxy at the remote site.
	 */
	public abstract void remove$();

	/**
	 * Sets whether the proxy is local.
	 */
	public abstract void setLocal$(boolean localFlag);

	/** Sets the pool ID. */
	public abstract void setPoolId$(long poolId);

	/** Sets the port. */
	public abstract void setPort$(int port);

	/** Sets the remote invoker. */
	public abstract void setRemoteInvoker$(Object jcboi);

	/** Sets the ID of the remote object this proxy refers to. */
	public abstract void setTargetId$(int targetId);

	/**
	 * Sets the weight held by this proxy.
	 */
	public abstract void setWeight$(int weightValue);
}
