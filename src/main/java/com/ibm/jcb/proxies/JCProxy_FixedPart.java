package com.ibm.jcb.proxies;

import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcbimpl.ObjectPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class JCProxy_FixedPart implements JCProxyExtension, Serializable {
	private String className;
	private int weight;
	private String masterClassName;
	private boolean local;
	private long poolId;
	private int targetId;
	private int port;
	transient private Object rinvoker;

	/**
	 * The default method from Object base class, overriden for a proxy.
	 */
	final public Object clone() {
		return JCProxyKernel.remoteClone( rinvoker, port, poolId, targetId, this.getClass() );
	}

	/**
	 * The default method from Object base class, overriden for a proxy.
	 */
	final public boolean equals(Object obj) {
		return JCProxyKernel.remoteEquate(this, poolId, targetId, obj);
	}

	/**
	 * Releases the remote weight held by this proxy when it is garbage collected.
	 */
	final protected void finalize() {
		remove$();
	}

	/**
	 * @return the object&apos;s Pool ID.
	 */
	final public long getPoolId$() {
		return poolId;
	}

	/**
	 * @return the remote invoker.
	 */
	final public Object getRemoteInvoker$() {
		return rinvoker;
	}

	/**
	 * @return the ID of the remote object.
	 */
	final public int getTargetId$() {
		return targetId;
	}

	/**
	 * @return correspondent remote weight.
	 */
	final public int getWeight$() {
		return this.weight;
	}

	/**
	 * Halves the remote weight; when it drops to zero, a fixed weight is sent to the remote site and the weight is refilled.
	 */
	final public void halfWeight$() throws RuntimeJCBException {
		if( weight == 0 )  return;
		if( (weight /= 2) == 0 ) {
			try {			JCProxyKernel.remove(rinvoker, poolId, targetId, port, -1048575);
							weight = ObjectPool.INITIAL_WEIGHT;
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * The default method from Object base class, overriden for a proxy.
	 */
	final public int hashCode() {
		return JCProxyKernel.remoteHashCode(poolId, targetId);
	}

	/**
	 * @return whether this is a local proxy.
	 */
	final public boolean isLocal$() {
		return local;
	}

	final private void readObject(ObjectInputStream istream) throws IOException, ClassNotFoundException {
		istream.defaultReadObject();
		JCProxyKernel.setup(this, istream);
	}

	/**
	 * Releases the remote weight held by this proxy.
	 */
	final public void remove$() {
		JCProxyKernel.remove(rinvoker, poolId, targetId, port, weight);
	}

	/**
	 * Sets whether this is a local proxy.
	 */
	final public void setLocal$(boolean localFlag) {
		local = localFlag;
	}

	final public void setPoolId$(long poolId) {
		this.poolId = poolId;
	}

	final public void setPort$(int port) {
		this.port = port;
	}

	final public void setRemoteInvoker$(Object jcboi) {
		this.rinvoker = jcboi;
	}

	final public void setTargetId$(int targetId) {
		this.targetId = targetId;
	}

	final public void setWeight$(int weightValue) {
		this.weight = weightValue;
	}

	final public String toString() {
		return JCProxyKernel.remoteToString(local, poolId, targetId);
	}

	final private void writeObject(ObjectOutputStream ostream) throws IOException {
		JCProxyKernel.setup(this, ostream);
		ostream.defaultWriteObject();
	}
}
