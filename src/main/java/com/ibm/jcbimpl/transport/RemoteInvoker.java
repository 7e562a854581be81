/*
 * Sends JCBRemoteCall requests to a remote object pool over a JCBConnectionStore, and runs the
 * calls that arrive from the other side against the local ObjectPool. remoteInvoke either takes a
 * same-pool shortcut or writes the call to a connection. It then loops on a boolean read from the
 * stream: false means a nested call from the peer, which localInvoke runs and answers on the same
 * streams, and true means the result follows. localInvoke tags the current thread's name with this
 * invoker's id and connection, and remoteInvoke parses that tag so nested outgoing calls from that
 * thread reuse the same connection. start(Socket) must run before any network call.
 */
package com.ibm.jcbimpl.transport;

import com.ibm.jcb.JCAccessController;
import com.ibm.jcb.JCProxy;
import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcb.proxies.JCProxyExtension;
import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;
import com.ibm.jcbimpl.JCProxyGenerator;
import com.ibm.jcbimpl.ObjectPool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Stack;

/** A RemoteInvoker holds all the logic to invoke remote
 * method calls.
 * A RemoteInvoker holds the id of its remote pool.
 * This is to identify the pool for checkOut requests.
 */

public final class RemoteInvoker {

  // remote call types
  private static final int JCB_PROXY_INVOCATION_CALL = 0;
  /**
   * localInvoke handles all five call type codes, while localInvokeShortcut handles only 0 and 3
   * and returns null for the others.
   */
  private static final int JCB_PROXY_CREATION_CALL = 1;
  private static final int JCB_STATIC_POOL_INVOCATION_CALL = 2;
  private static final int JCB_POOL_OPERATION_CALL = 3;
  private static final int JCB_ON_FLY_PROXY_CREATION = 4;

  // pool operations
  private static final String JCB_THROW = "E";
  /**
   * For call type 3 the method field carries one of these one-letter codes instead of a method
   * name, and the codes are compared with equals.
   */
  private static final String JCB_REMOVE_METHOD = "R";
  private static final String JCB_CHECK_OUT_METHOD = "S";
  private static final String JCB_DISPOSE_METHOD = "B";
  private static final String JCB_LOAD_CLASS_METHOD_LOCAL = "L";
  private static final String JCB_LOAD_CLASS_METHOD_URL = "O";
  private static final String JCB_LOAD_CLASS_METHOD_RESOURCE = "C";
  private static final String JCB_FIND_CLASS_METHOD_LOCAL = "A";
  private static final String JCB_FIND_CLASS_METHOD_URL = "G";
  private static final String JCB_HOLD_ASYNC_EXCEPTION_CALL = "X";

  // InternalJCBException types
  private static final int JCB_LOCAL_EXCEPTION_SITUATION = 1;
  /**
   * Only type 3 makes remoteInvoke rethrow the wrapped source exception; the other types are
   * passed to ErrHandler.
   */
  private static final int JCB_INTERNAL_SITUATION = 2;
  private static final int JCB_REMOTE_EXCEPTION_SITUATION = 3;

  /**
   * Null until start(Socket) creates it; the network path of remoteInvoke dereferences it.
   */
  private JCBConnectionStore connectionStore;

  private ObjectPool objPool;
  /**
   * Local pool id; comparing it with remotePoolId drives isLocal, and comparing it with
   * remoteCall.poolId picks the shortcut path in remoteInvoke.
   */
  private long poolId;
  public long remotePoolId;
  public String remoteHost;
  public int remotePort;

  /**
   * Identifies this invoker inside thread-name tags; left null for local invokers. The static
   * counter and stack are shared by all instances, and ids released by stop are popped again
   * before a new number is allocated.
   */
  private String rinvokerId;
  private static int rinvokerIdAllocated = 0;
  private static final Stack rinvokerIdReusable = new Stack();

  /**
   * When true, stop removes this invoker from JCSupplierImpl.rinvokersWithRemoteCanWrite.
   */
  boolean remoteCanWrite = false;
  boolean remoteIsApplet = false;

  private JCAccessController accessController;
  public ClassLoader loader;

  // the resource URLs handed to the remote side, by their external form;
  // these are the only URLs it may have opened
  private final Hashtable resourceURLs = new Hashtable();

  RemoteInvoker(long remotePoolId,
    String remoteHost,
    int remotePort,
    JCAccessController accessController,
    ClassLoader parentLoader) {
    super();

    this.remotePoolId = remotePoolId;
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;

    // poolId must be set here before isLocal is called below, since isLocal compares it with
    // remotePoolId.
    objPool = JCSupplierImpl.getObjectPool();
    poolId = objPool.getPoolId();
    setJCAccessController(accessController);
    if (isLocal()) {
      // DO NOT create class loader
      // if this invoker is local
      return;
    }

    // Example: after "0" and "1" are allocated and stop pushes "0", the next invoker gets "0" and
    // the counter stays at 2.
    if (!rinvokerIdReusable.empty())
      rinvokerId = (String)rinvokerIdReusable.pop();
    else
      rinvokerId = Integer.toString(rinvokerIdAllocated++);

    // a failing class loader creation leaves loader unset
    try {
      // The loader is handed this invoker; the "L" pool operation later casts it back to call
      // getClassBytes.
      loader = new JCClassLoader(this, rinvokerId);
    }
    catch (Throwable e) {
    }

    // Only has an effect when the loader was created, because setParentClassLoader ignores a null
    // loader.
    if (parentLoader != null)
      setParentClassLoader(parentLoader);
  } // constructor

  // handles the dispose pool operation
  private final void disposeObjects(Object[] infoObjects) {
    // infoObjects[0] holds token/weight pairs. They are returned to the pool on a new thread, so
    // localInvoke does not wait for them.
    if ((infoObjects == null) || (infoObjects.length <= 0))
      return;
    int[] intInfo = (int[])infoObjects[0];
    new DisposeThread(objPool, intInfo).start();
  }

  /** Checks out the given pool
   * on a separate thread.
   */

  private final void checkOutPool(long poolId) {
    // Starts RemoteProxies.checkOut on its own thread and returns without waiting for it.
    new CheckOutThread(poolId).start();
  }

  /** Gets the access controller used for local invocations.
   */

  final JCAccessController getJCAccessController() {
    return accessController;
  }

  public final JCBConnectionStore getJCBConnectionStore() {
    return connectionStore;
  }

  /**
   * Returns if this RemoteInvoker is local (ie: same pool) */

  final boolean isLocal() {
    // A local invoker has no rinvokerId and no class loader, because the constructor returns early
    // for it.
    return (poolId == remotePoolId);
  }

  /**
   * invokes a call locally without coming through the connection
   * @notes modifies info in remoteCall object
   */
  final Object localInvoke(boolean primary, byte connectionId, JCBRemoteCall remoteCall) 
  throws InternalJCBException {
    
    // The result and the exception are collected here instead of being thrown at once, so the
    // thread name and priority are restored before anything leaves the method.
    Object retValue = null;
    Throwable excp = null;

    // Modify thread name
    Thread currentThread = null;
    String threadName = null;
    int threadPriority = 0;
    try {
      currentThread = Thread.currentThread();
      threadName = currentThread.getName();
      threadPriority = currentThread.getPriority();
      // Tag example: thread "worker", invoker id "3", primary connection 2 gives
      // "worker@#!JCB_TID3@L2", which remoteInvoke parses. Only the JCB_THROW pool operation runs
      // without a tag.
      if (!(remoteCall.rcallType == JCB_POOL_OPERATION_CALL &&
          remoteCall.method.equals(JCB_THROW)))
        currentThread.setName(threadName + "@#!JCB_TID" + rinvokerId 
          + (primary ? "@L" : "@R") + Byte.toString(connectionId));
      // -1 means no priority was sent
      if (remoteCall.priority != -1)
        currentThread.setPriority(remoteCall.priority);
    }
    catch (Throwable e) {
    }
    Object targetObj;
    switch(remoteCall.rcallType) {

      case JCB_PROXY_INVOCATION_CALL :

        try {
          // A failure to find the target object goes straight to excp, and the final translation
          // wraps it as type 2.
          targetObj = objPool.getObjectForToken(remoteCall.targetId);
          try {
            Class targetClass = targetObj.getClass();
            String targetClassName = targetClass.getName();
            // The permission check uses the target's runtime class name. A denial throws
            // RuntimeJCBException, which the inner catch then wraps as type 1, just like getMethod
            // and invoke failures.
            if (!accessController.checkInvocation(
              targetClassName, remoteCall.method))
            {
              throw new RuntimeJCBException(
                JCBParameters.NLS.getString("Q") + ' '
                + targetClassName + '.' + remoteCall.method);
            }
            else {
              // Class.getMethod finds only public methods, inherited ones included, matching the
              // exact argument types.
              java.lang.reflect.Method method = targetClass.getMethod(remoteCall.method, remoteCall.argTypes);
              // modify arguments
              if (remoteCall.args != null)
                processIncomingParameters(remoteCall);
              // Arguments are unwrapped first, so local proxies reach the method as their real
              // pool objects.
              retValue = method.invoke(targetObj, remoteCall.args);
            }
          }
          catch (Throwable e) {
            throw new InternalJCBException(JCB_LOCAL_EXCEPTION_SITUATION, e, 
              JCBParameters.NLS.getString("1") + ' ' + remoteCall.method);
          }
        }
        catch (Throwable e) {
          excp = e;
        }
        break;

      case JCB_PROXY_CREATION_CALL :

        try {
          // Unlike proxy invocation, a denial here is not wrapped and reaches the caller as a
          // RuntimeJCBException.
          if (!accessController.checkCreation(remoteCall.targetClassName))
            throw new RuntimeJCBException(
              JCBParameters.NLS.getString("R") + ' '
              + remoteCall.targetClassName);
         
         // modify arguments
          if (remoteCall.args != null)
            processIncomingParameters(remoteCall);
         
          retValue = JCSupplierImpl.createObject(this, 
            remoteCall.method, 
            remoteCall.targetClassName,
            remoteCall.remoteReturnType, 
            remoteCall.argTypes,
            remoteCall.args);
        }
        catch (Throwable e) {
           excp = e;
        }
        break;

      case JCB_STATIC_POOL_INVOCATION_CALL :

        try {
          if (!accessController.checkStaticInvocation(
            remoteCall.targetClassName,
            remoteCall.method))
          {
            throw new RuntimeJCBException(
              JCBParameters.NLS.getString("P") + ' '
              + remoteCall.targetClassName + '.' + remoteCall.method);
          }
          else {
            // modify arguments
            if (remoteCall.args != null)
              processIncomingParameters(remoteCall);
            // The result comes from JCSupplierImpl.invokeStatic and is given remoteReturnType, as
            // in the creation case.
            retValue = JCSupplierImpl.invokeStatic(this, 
              remoteCall.method, 
              remoteCall.targetClassName,
              remoteCall.argTypes, 
              remoteCall.args,
              remoteCall.remoteReturnType);
          }
        }
        catch (Throwable e) {
           excp = e;
        }
        break;

      case JCB_POOL_OPERATION_CALL :

        try {
          // ErrHandler converts args[0], and the result is thrown into the catch below, so it
          // leaves through excp.
          if (remoteCall.method.equals(JCB_THROW))
            throw ErrHandler.handleRemoteException(
              (RuntimeJCBException)remoteCall.args[0], this);

          // args[0] must be an Integer weight for the token in targetId.
          if (remoteCall.method.equals(JCB_REMOVE_METHOD))
            objPool.putWeightedToken(remoteCall.targetId,
              ((Integer)remoteCall.args[0]).intValue());

          else if (remoteCall.method.equals(JCB_CHECK_OUT_METHOD))
            checkOutPool(remoteCall.poolId);

          else if (remoteCall.method.equals(JCB_DISPOSE_METHOD)) {
            // A dispose call without args does nothing and returns null.
            if (remoteCall.args != null)
              disposeObjects(remoteCall.args);
          }

          else if (remoteCall.method.equals(JCB_LOAD_CLASS_METHOD_LOCAL)) {
            try {
              // Each class and resource lookup below swallows its own failures, so the peer
              // receives null instead of an exception; with no loader, the cast call fails and
              // null is returned.
              retValue = ((JCClassLoader)loader).getClassBytes(remoteCall.targetClassName);
            }
            catch (Throwable e) {
            }
          }

          else if (remoteCall.method.equals(JCB_LOAD_CLASS_METHOD_URL)) {
            try {
              // Only URLs that an earlier "G" request stored, keyed by external form, can be
              // opened. An unknown key gives a null URL, the failure is swallowed and null is
              // returned.
              java.net.URL url = (java.net.URL)resourceURLs.get(remoteCall.targetClassName);
              java.io.InputStream is = url.openStream();
              retValue = JCClassLoader.getBytesFromInputStream(is);
            }
            catch (Throwable e) {
            }
          }

          else if (remoteCall.method.equals(JCB_LOAD_CLASS_METHOD_RESOURCE)) {
            try {
              java.net.URL url = (java.net.URL)resourceURLs.get(remoteCall.targetClassName);
              // getContent may return a stream or some other object; only a stream is turned into
              // bytes, and anything else is returned as is.
              retValue = url.getContent();
              if (retValue instanceof java.io.InputStream)
                retValue = JCClassLoader.getBytesFromInputStream((java.io.InputStream)retValue);
            }
            catch (Throwable e) {
            }
          }

          else if (remoteCall.method.equals(JCB_FIND_CLASS_METHOD_LOCAL)) {
            try {
              // Reads the named resource through the system class loader.
              java.io.InputStream is =
                ClassLoader.getSystemResourceAsStream(remoteCall.targetClassName);
              retValue = JCClassLoader.getBytesFromInputStream(is);
            }
            catch (Throwable e) {
            }
          }

          else if (remoteCall.method.equals(JCB_FIND_CLASS_METHOD_URL)) {
            try {
              // Returns the URL itself and records it, so later "O" and "C" requests naming its
              // string can open it.
              retValue = ClassLoader.getSystemResource(remoteCall.targetClassName);
              if (retValue != null)
                resourceURLs.put(retValue.toString(), retValue);
            }
            catch (Throwable e) {
            }
          }

          else if (remoteCall.method.equals(JCB_HOLD_ASYNC_EXCEPTION_CALL)) {
            // the created exception proxy is not returned
            try {
              JCSupplierImpl.getExceptionProxy(null, remoteCall.targetClassName);
            }
            catch (Throwable e) {
            }
          }
        }
        catch (Throwable e) {
          // class loading and security problems get their own message
          if (e instanceof ClassNotFoundException || e instanceof SecurityException)
            excp = new InternalJCBException(JCB_INTERNAL_SITUATION, e, JCBParameters.NLS.getString("["));
          else
            excp = e;
        }
        break;

      case JCB_ON_FLY_PROXY_CREATION :

        try {
          // args[0], when present, is passed as a String; with no args, null is passed instead.
          if ((remoteCall.args == null) || (remoteCall.args.length == 0))
            JCProxyGenerator.writeJCProxy(this,
              JCBParameters.PROXY_CLASS_PATH,
              remoteCall.method,
              remoteCall.targetClassName,
              null);
          else
            JCProxyGenerator.writeJCProxy(this,
              JCBParameters.PROXY_CLASS_PATH,
              remoteCall.method,
              remoteCall.targetClassName,
              (String)remoteCall.args[0]);
        }
        catch (Throwable e) {
          excp = e;
        }
        break;

      default:
        break;
    } // switch

    // Restore Thread attributes
    try {
      // If reading the thread attributes failed, currentThread is null here and the failure is
      // swallowed.
      currentThread.setName(threadName);
      currentThread.setPriority(threadPriority);
    }
    catch (Throwable e) {
    }

    // InternalJCBException and RuntimeJCBException pass through unchanged; any other Throwable is
    // wrapped as type 2.
    if (excp == null)
      return retValue;   //  NORMAL CASE EXIT
    else {
      if (excp instanceof InternalJCBException)
        throw (InternalJCBException)excp;
      else if (excp instanceof RuntimeJCBException)
        throw (RuntimeJCBException)excp;
      else
        throw new InternalJCBException(JCB_INTERNAL_SITUATION, excp, JCBParameters.NLS.getString("!"));
    }
  } // localInvoke

  /**
   * invokes a call locally without coming through the connection
   * @notes modifies info in remoteCall object
   * (called directly in case of local call)
   */
  private final Object localInvokeShortcut(JCBRemoteCall remoteCall) 
  throws InternalJCBException {
    
    // Runs without renaming the thread. Only proxy invocation and the throw and remove pool
    // operations do anything; any other call returns null.
    Object retValue = null;
    Throwable excp = null;

    switch(remoteCall.rcallType) {

      case JCB_PROXY_INVOCATION_CALL :

        try {
          // Here a failure to find the object or the method goes to excp unwrapped and ends up as
          // type 2; only a failure inside invoke becomes type 1.
          Object targetObj = objPool.getObjectForToken(remoteCall.targetId);
          Class targetClass = targetObj.getClass();

          java.lang.reflect.Method method = targetClass.getMethod(remoteCall.method, remoteCall.argTypes);
          // modify arguments
          if (remoteCall.args != null)
            processIncomingParameters(remoteCall);
          try {
              retValue = method.invoke(targetObj, remoteCall.args);
          }
          catch (Throwable e) {
            throw new InternalJCBException(JCB_LOCAL_EXCEPTION_SITUATION, e, 
              JCBParameters.NLS.getString("1") + ' ' + remoteCall.method);
          }
        }
        catch (Throwable e) {
           excp = e;
        }
        break;

      case JCB_POOL_OPERATION_CALL :

        try {
          // Other pool codes fall through with no effect and a null result.
          if (remoteCall.method.equals(JCB_THROW))
            throw ErrHandler.handleRemoteException(
              (RuntimeJCBException)remoteCall.args[0], this);
          if (remoteCall.method.equals(JCB_REMOVE_METHOD))
            objPool.putWeightedToken(remoteCall.targetId,
              ((Integer)remoteCall.args[0]).intValue());
        }
        catch (Throwable e) {
           excp = e;
        }
        break;

      default:
        break;
    } // switch

    if (excp == null)
      return retValue;   //  NORMAL CASE EXIT
    else {
      if (excp instanceof InternalJCBException)
        throw (InternalJCBException)excp;
      else if (excp instanceof RuntimeJCBException)
        throw (RuntimeJCBException)excp;
      else
        throw new InternalJCBException(JCB_INTERNAL_SITUATION, excp, JCBParameters.NLS.getString("!"));
    }
  } // localInvokeShortcut

  /** Replaces local proxies among the arguments
   * by their proxied objects, unless the declared
   * argument type is a JCProxy.
   */

  private final void processIncomingParameters(
    JCBRemoteCall remoteCall)
  {
    // argTypes must be at least as long as args. Example: a local proxy declared as Object is
    // replaced by its pool object, while one declared as a JCProxy subtype is kept as a proxy.
    for (int i = 0; i < remoteCall.args.length; i++) {
      if ((remoteCall.args[i] instanceof JCProxyExtension) &&
          ((JCProxyExtension)remoteCall.args[i]).isLocal$())
      {
        // convert to proxied object
        // if this proxy was generated
        // by this remote object
        // unless the argument types are indicative
        if (!JCProxy.class.isAssignableFrom(remoteCall.argTypes[i]))
          remoteCall.args[i] = objPool.
            getObjectForToken(((JCProxyExtension)remoteCall.args[i]).getTargetId$());
      }
    }
  } // processIncomingParameters


  private final Object processIncomingReturnValue(
    Object obj, 
    boolean returnRemote)
  {
    // With returnRemote true, a local proxy is returned unchanged instead of being resolved to its
    // pool object.
    if (!returnRemote && 
         (obj instanceof JCProxyExtension) &&
         ((JCProxyExtension)obj).isLocal$())
    {
        return objPool.getObjectForToken(((JCProxyExtension)obj).getTargetId$());
    }
    else
      return obj;
  } // processIncomingReturnValue

  /**
   * Converts non-proxy arguments that are marked as remote to proxies.
   */
  private final void processOutgoingParameters(JCBRemoteCall remoteCall) 
  throws InternalJCBException, RuntimeJCBException {

    // Nothing is converted when remoteArgs is null, and existing proxies are never wrapped again.
    // The new proxy's type is the declared argument type's name.
    for (int i = 0; i < remoteCall.args.length; i++) {

      if (!(remoteCall.args[i] instanceof JCProxyExtension) &&
          (remoteCall.remoteArgs != null &&
           remoteCall.remoteArgs[i]))
      {
        remoteCall.args[i] = JCSupplierImpl.
          getJCProxy(this, 
            remoteCall.argTypes[i].getName(), 
            remoteCall.args[i], 
            null); 
      }
    } //for args.length
  } // processOutgoingParameters

  /**
   * Converts the return value to a proxy if it is to be returned remotely */

  final Object processOutgoingReturnValue(
    Object obj, 
    String declaredReturnType, 
    boolean returnRemote)
    throws InternalJCBException, RuntimeJCBException 
  {
    // Plain values, existing proxies and a null declared type all come back unchanged.
    if (returnRemote && 
        !(obj instanceof JCProxyExtension) &&
        declaredReturnType != null)
    {
      return JCSupplierImpl.getJCProxy(
        this, declaredReturnType, obj, null);
    }
    return obj;
  } // processOutgoingReturnValue

  /**
   * Sends an invocation to the remote POOL and
   * waits for its result, serving nested calls
   * from the remote side on the same connection.
   */
  public final Object remoteInvoke(JCBRemoteCall remoteCall)
    throws Throwable
  {
    Object returnValue = null;

    // && binds tighter than ||, so the network path is taken for check-out or dispose pool
    // operations, or for any call whose poolId differs from the local pool. Example: a remove
    // operation carrying the local poolId takes the shortcut.
    if (remoteCall.rcallType == JCB_POOL_OPERATION_CALL &&
             (remoteCall.method.equals(JCB_CHECK_OUT_METHOD) ||
              remoteCall.method.equals(JCB_DISPOSE_METHOD)) ||
        remoteCall.poolId != poolId)
    {
      // primaryN 0 means the thread tag named a connection of this invoker to reuse; 1 means a
      // free primary connection is taken from the store.
      int primaryN = 1;
      boolean primary = true;
      byte connectionId = -1;

      try {
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        int threadPriority = currentThread.getPriority();
        // try to extract connection number
        int index = threadName.lastIndexOf("@#!JCB_TID");
        // if "@#!JCB_TID" is there then extract the id
        if (index != -1) {
          // The offset 10 skips the marker itself. Example: "worker@#!JCB_TID3@R2" gives "3@R2",
          // so index2 is 1, the id "3" must equal rinvokerId, "@R" selects secondary and conId is
          // "2".
          String substr = threadName.substring(index + 10);
          // find the separator between id and connection name
          int index2 = substr.indexOf('@');
          // first check if this may not be a call on this
          // remote invoker (if we nest several remote invokers)
          if ((index2 != -1) &&
              substr.substring(0, index2).
                equals(rinvokerId))
          {
            if (substr.substring(index2, index2 + 2).
                  equals("@L"))
              primary = true;
            else
              primary = false;
            // the connection id follows the @L or @R marker
            String conId = substr.substring(index2 + 2);
            try {
              // An id that does not parse as a byte falls back to the primary defaults; a tag of
              // another invoker also keeps those defaults.
              connectionId = Byte.parseByte(conId);
              // valid id: use the connection it names
              primaryN = 0;
            }
            catch (NumberFormatException pe) {
              connectionId = -1;
              primary = true;
              primaryN = 1; // no valid id found: use primary
            }
          }
          // else // not our call keep default and go to primary
        }
        else {
          // default procedure is primary store and connectionId = -1
          connectionId = -1;
          primary = true;
          primaryN = 1; 
        }
        // This thread is already serving a nested call inside an outer read loop on this
        // connection, so the connection is used without being taken from or freed to the store.
        if (primaryN == 0) { // -> connection named in the thread name
          JCBConnection connection = null;
          ObjectOutputStream out;
          ObjectInputStream in;
          try {
            connection = primary ?
                connectionStore.getPrimaryConnection((byte)connectionId) :
                connectionStore.getSecondaryConnection((byte)connectionId);
                out = connection.getObjectOutputStream();
                in = connection.getObjectInputStream();

              // The priority travels with the call, so the peer's localInvoke can apply it.
              remoteCall.priority = threadPriority;
            if (remoteCall.args != null)
              processOutgoingParameters(remoteCall);
            // issue new call
            out.writeBoolean(false);
            JCBStreamCodec.writeJCBRemoteCall(out, remoteCall);
          }
          catch (Throwable excp) {
            throw ErrHandler.handleException(this, excp, remoteCall.method, false);
          }
          // Each false read announces a nested call from the peer; the first true read means the
          // result of this call follows.
          while (!in.readBoolean()) {
             // nested calls from the remote side come here
            try {
              JCBRemoteCall call = JCBStreamCodec.readJCBRemoteCall(this, in);
              // Passing primary and connectionId makes the nested handler's thread tag name this
              // same connection.
              Object rVal = localInvoke(primary, connectionId, call);
              if (rVal != null) {
                rVal = processOutgoingReturnValue(rVal, call.remoteReturnType, call.returnRemote);
              }
              // write status and return value
              out.writeBoolean(true);
              JCBStreamCodec.writeReturnValue(out, rVal, call);
            }
            catch (Throwable e) {
              if (e instanceof InternalJCBException) {
                // Type 3 exceptions reach the caller as their source exception; other failures are
                // reported through ErrHandler and null is returned.
                if (((InternalJCBException)e).type == JCB_REMOTE_EXCEPTION_SITUATION) {
                  throw ((InternalJCBException)e).getSourceException();
                }
                else {
                  ErrHandler.handleException(this, e, remoteCall.method, true); 
                  return null;
                }
              }
              else if (e instanceof RuntimeJCBException) {
                ErrHandler.handleException(this, e, remoteCall.method, true);  
                return null;
              }
              else {
                ErrHandler.handleException(this,
                  new InternalJCBException(JCB_LOCAL_EXCEPTION_SITUATION, e,
                  JCBParameters.NLS.getString("1") + ' ' + remoteCall.method), null, true);
 
                return null;
              }
            }
          }
          try {
            returnValue = JCBStreamCodec.readReturnValue(this, in);
            if (returnValue != null) {
               returnValue = processIncomingReturnValue(returnValue, remoteCall.returnRemote);
            }
          }
          catch (Throwable e) {
            throw ErrHandler.handleException(this, e, remoteCall.method, false);
          }
        }
        else { // primary
          JCBConnection connection = null;
          ObjectOutputStream out;
          ObjectInputStream in;
          try {
            // The connection taken here is freed on every exit: after a failed write, in the
            // nested-call handlers, and in the finally after the result is read.
            connection = connectionStore.getPrimaryConnection();
            out = connection.getObjectOutputStream();
            in = connection.getObjectInputStream();
              remoteCall.priority = threadPriority;
            if (remoteCall.args != null)
              processOutgoingParameters(remoteCall);
            
            JCBStreamCodec.writeJCBRemoteCall(out, remoteCall);
          }
          catch (Throwable excp) {
            // a call that did not go out leaves the connection free for the next one
            if (connection != null && connection.discardCall())
              connectionStore.freePrimaryConnection(connection);
            throw ErrHandler.handleException(this, excp, remoteCall.method, false);
          }
          while (!in.readBoolean()) {
            // nested calls from the remote side come here
            try {
              JCBRemoteCall call = JCBStreamCodec.readJCBRemoteCall(this, in);
              // The id of the connection actually taken goes into the nested handler's tag, so
              // calls from that thread come back to it.
              Object rVal = localInvoke(primary, connection.getId(), call);

              if (rVal != null) {
                rVal = processOutgoingReturnValue(rVal, call.remoteReturnType, call.returnRemote);
              }
              // write status and return value
              out.writeBoolean(true);
              JCBStreamCodec.writeReturnValue(out, rVal, call);
            }
            catch (Throwable e) {
              if (e instanceof InternalJCBException) {
                if (((InternalJCBException)e).type == JCB_REMOTE_EXCEPTION_SITUATION) {
                  // The connection is freed before the source exception is thrown, since this exit
                  // skips the finally below.
                  connectionStore.freePrimaryConnection(connection);
                  throw ((InternalJCBException)e).getSourceException();
                }
                else {
                  ErrHandler.handleException(this, e, remoteCall.method, true);                         
                }
              }
              else if (e instanceof RuntimeJCBException) {
                ErrHandler.handleException(this, e, remoteCall.method, true);  
              }
              else {
                ErrHandler.handleException(this,
                  new InternalJCBException(JCB_LOCAL_EXCEPTION_SITUATION, e,
                  JCBParameters.NLS.getString("1") + ' ' + remoteCall.method), null, true);
 
              }
              // Every nested failure other than type 3 ends the call with null after freeing the
              // connection.
              connectionStore.freePrimaryConnection(connection);
              return null;
            }
          }
          try {
            returnValue = JCBStreamCodec.readReturnValue(this, in);
            if (returnValue != null) {
               returnValue = processIncomingReturnValue(returnValue, remoteCall.returnRemote);
            }
          }
          catch (Throwable e) {
            throw ErrHandler.handleException(this, e, remoteCall.method, false);
          }
          finally {
            // Freed even when reading or converting the result fails.
            connectionStore.freePrimaryConnection(connection);
          }
        }
        return returnValue;
      }
      catch (Throwable e) {
        // An IOException whose message contains the NLS "B" text stops this invoker, and null is
        // returned; any other failure is rethrown. The backward search starts at the last
        // character, so it covers the whole message.
        if (e instanceof IOException) { // connection dropped
          String message = e.getMessage();
          if (message != null && message.lastIndexOf(
            JCBParameters.NLS.getString("B"), 
            message.length()-1) != -1) 
          {
            stop();
            return null;
          }
        }
        throw e; 
      }
    } // remote call
    else {
      // On the shortcut, type 3 failures are unwrapped to their source; all others go through
      // ErrHandler.
      try {
        return localInvokeShortcut(remoteCall);
      }
      catch (Throwable e) {
        if ((e instanceof InternalJCBException) && 
            ((InternalJCBException)e).type == JCB_REMOTE_EXCEPTION_SITUATION)
        {
          throw ((InternalJCBException)e).getSourceException();
        }
        else {
          throw ErrHandler.handleException(this, e, remoteCall.method, false);
        }
      }
    } // else optimize path (i.e. shortcut is possible)
  } // remoteInvoke

  /**
   * Sends an invocation to the remote POOL with the
   * current thread renamed to the given name while
   * the thread carries a JCB tag.
   */
  public final Object remoteInvoke(JCBRemoteCall remoteCall, String newThreadName)
    throws Throwable
  {
    // The thread is renamed only when newThreadName is non-null and the current name carries a JCB
    // tag. The new name drops the tag, so the inner remoteInvoke takes a primary connection
    // instead of a tagged one.
    Thread currentThread = null;
    String threadName   = null;
    try {
      if (newThreadName != null) {
        currentThread = Thread.currentThread();
        threadName = currentThread.getName();
      }
    }
    catch (Throwable e) {
    }
    try {
      // With a null newThreadName, threadName is null, the failure here is swallowed, and the call
      // runs under the unchanged name.
      if (threadName.indexOf("@#!JCB_TID") != -1)
        currentThread.setName(newThreadName);
      else
        threadName = null;
    }
    catch (Throwable e) {
    }

    Object retValue;
    try {
      retValue = remoteInvoke(remoteCall);
    }
    finally {
    // Restore Thread attributes
      try {
        // threadName is non-null only when a rename happened, so untagged threads are never
        // renamed back.
        if (threadName != null) {
          currentThread.setName(threadName);
        }
      }
      catch (Throwable e) {
      }
    } // end finally clause
    return retValue;
  } // remoteInvoke


  /**
   * Sets the access controller for local invocations
   */
  final void setJCAccessController(JCAccessController accessController) {
    this.accessController = accessController;
  }

  /**
   * Sets the parent classloader */         
  final void setParentClassLoader(ClassLoader parentLoader) {
    // Has no effect for local invokers or when loader creation failed.
    if (loader != null) {
      ((JCClassLoader)loader).setParent(parentLoader);
    }
  }

  /**
   * Creates the connection store and starts it on the socket */

  final void start(Socket socket) {
    // Must run before any network call, because remoteInvoke reads connectionStore.
    connectionStore = new JCBConnectionStore(this);
    connectionStore.start(socket);
  }

  /**
   * Disconnects this remote invoker from network
   */
  final void stop() {
    if (connectionStore != null)
      connectionStore.stop();
    // The contains check keeps an id from being pushed twice when stop runs more than once.
    if (rinvokerId != null && !rinvokerIdReusable.contains(rinvokerId))
      rinvokerIdReusable.push(rinvokerId);

    if (loader != null)
      ((JCClassLoader)loader).disconnect();
    if (remoteCanWrite) {
      if (JCSupplierImpl.rinvokersWithRemoteCanWrite != null)
        JCSupplierImpl.rinvokersWithRemoteCanWrite.remove(this);
    }
  }

  /**
   * Checks out the remote pool and removes this RemoteInvoker
   * from the supplier
   */
  final void dispose() {
    // A remotePoolId of 0 skips check-out. Check-out runs on its own thread, while removal from
    // the supplier happens at once.
    if (remotePoolId != 0) checkOutPool(remotePoolId);
    JCSupplierImpl.removeRemoteInvoker(this);
  }

  /**
   * Returns tokens to the pool off the calling thread. ids holds pairs, for example {7,1,9,2}
   * gives putWeightedToken(7,1) then putWeightedToken(9,2).
   */
  private static final class DisposeThread extends Thread {

    private ObjectPool pool;
    private int[] ids;

    DisposeThread(ObjectPool pool, int[] ids) {
      super("RInvokerDispose");
      this.pool = pool;
      this.ids = ids;
    }

    public void run() {
      for (int i = 0; i < ids.length; i += 2) {
        pool.putWeightedToken(ids[i], ids[i + 1]);
      }
    }
  } // DisposeThread

  /**
   * Runs RemoteProxies.checkOut for one pool id, passing false as its second argument.
   */
  private static final class CheckOutThread extends Thread {

    private long poolId;

    CheckOutThread(long poolId) {
      super("CheckOut");
      this.poolId = poolId;
    }

    public void run() {
      RemoteProxies.checkOut(poolId, false);
    }
  } // CheckOutThread

}
