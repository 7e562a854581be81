package com.ibm.jcbimpl.transport;

import com.ibm.jcb.JCAccessController;
import com.ibm.jcb.JCRemoteCaller;
import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcb.proxies.JCProxyExtension;
import com.ibm.jcb.proxies.JCProxyKernel;
import com.ibm.jcbimpl.JCBParameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Remote caller of a connection.  Access controller and parent loader
 * settings are forwarded to the remote invoker of the connection.
 *
 * @see com.ibm.jcb.JCRemoteCaller 
 * @see com.ibm.jcb.JCAccessController
 */
public class JCRemoteCallerImpl extends JCRemoteCaller 
    implements JCProxyExtension, Serializable {

    private boolean local = true;
    private transient Object rinvoker;

    // -1 since this is not a remote proxy
    private final int targetId = -1;
    private final long poolId = JCSupplierImpl.getObjectPool().getPoolId();
    // no need to transmit the port nor the weight.

    /**
     * Cloning is not supported.
     *
     * @return always <code>null</code>
     * @see java.lang.Object#clone
     */
    public Object clone() {
	return null;
    }

    /**
     * This is internal to the implementation.  This has no impact
     * on the function of the remote caller impl.
     */
    public final boolean isLocal$() {
	return local;
    }

    /** 
     * This is internal to the implementation.  This has no impact
     * on the function of the remote caller impl.
     */
    public final void setLocal$(boolean local) {
	this.local = local;
    }

    /**
     * This is internal to the implementation.  We have to keep
     * track of a placeholder proxy (that will die after its use
     * as a argument to an associated call) if it is serialized 
     * and deserialized.
     */
    public final long getPoolId$() {
        return poolId;
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final void setPoolId$(long newPoolId) {
        // no effect.  the value is set at object creation time.
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final int getTargetId$() {
        return targetId;
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final void setTargetId$(int targetId) {
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final void setPort$(int port) {
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final void setRemoteInvoker$(Object rinvoker) {
        this.rinvoker = rinvoker;
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final Object getRemoteInvoker$() {
        return rinvoker;
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final void setWeight$(int weight) {
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final int getWeight$() {
        return 0;
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final void halfWeight$() {
        return;
    }

    /**
     * This is internal to the implementation.  Each proxy must
     * implement this method so that the RJB machinery can
     * be concerned solely with the proxy extension interface and
     * ignore in the RJB machinery other aspects of remote
     * proxies.
     */
    public final void remove$() {
    }

    private final void writeObject (ObjectOutputStream s)
        throws IOException {
        JCProxyKernel.setup(this, s); // sets up temp proxy
        s.defaultWriteObject();
    }

    private final void readObject (ObjectInputStream s)
        throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        JCProxyKernel.setup(this, s); // sets up temp proxy
    }

    /**
     * Entry point used internally when outside users install their own
     * access controller.  The request is re-routed to the remote invoker.
     *
     * @param jca the access controller the consumer is installing
     * @exception com.ibm.jcb.RuntimeJCBException if no remote invoker is set
     * @see com.ibm.jcb.JCAccessController JCAccessController
     */
    public final void setJCAccessController(JCAccessController jca) {
        if (rinvoker == null) {
            throw new RuntimeJCBException(JCBParameters.NLS.getString("S"));
        } else {
            ((RemoteInvoker)rinvoker).setJCAccessController(jca);
        }
    }

    /**
     * This method is used to set a <I>ClassLoader</I> as the parent of the remote
     * loader of the current connection.  The request is re-routed to the
     * remote invoker.
     *
     * @param l <I>ClassLoader</I> to be used as the parent loader
     * @exception com.ibm.jcb.RuntimeJCBException if no remote invoker is set
     */
    public final void setParentClassLoader(ClassLoader l) {
        if (rinvoker == null) {
            throw new RuntimeJCBException(JCBParameters.NLS.getString("S"));
        } else {
            ((RemoteInvoker)rinvoker).setParentClassLoader(l);
        }
    }

}
