package com.ibm.jcbimpl.transport;

import com.ibm.jcb.JCAccessController;
import com.ibm.jcb.JCSocketFactory;
import com.ibm.jcb.RemoteSourceException;
import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcb.proxies.JCProxyExtension;
import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * The JCBroker brokers communication with a JCSupplier daemon that is running on a remote host.
 * <p>
 * If the JCBroker does not ascertain that a JCSupplierDaemon is running on the
 * designated host, it will throw an exception.
 * <p>
 * Please note that the constructors of this class throw unchecked exceptions.
 * Extreme care should be given when using this convenience feature.
 * 
 * @see com.ibm.jcb.JCSupplierDaemon
 * @see com.ibm.jcb.JCProxy
 * @see com.ibm.jcb.JCAccessController
 */

public final class JCBrokerImpl {

  /**
   * Defines the first port that a JCSupplier daemon will attempt to bind to.
   * Once a JCSupplier starts, it attempts to bind to port portStart, and if
   * unsuccessful, to port portStart + 1, portStart + 2, etc. up to portStart +
   * portRange.  A JCClient communicates with a JCSupplier by directing
   * connection attempts to all these ports in increasing order.  Changes in this
   * value must be respected in both the JCClient and JCSupplier components.
   * @see com.ibm.jcb.JCSupplierDaemon
   * @see #portRange
   */

  private static final int portStart = JCBParameters.JC_SUPPLIER_PORT;
  
  /**
   * When a JCSupplier daemon is initialized, it attempts to bind itself
   * to a port in the range from portStart to portStart + portRange.
  
   * @see com.ibm.jcb.JCSupplierDaemon
   * @see #portStart
   */

  private static final int portRange = JCBParameters.JC_SUPPLIER_PORT_RANGE;
  
  /**
   * The IP address of the remote system that this broker communicates with
   * 
   * @see com.ibm.jcb.JCSupplierDaemon
   */

  private String supplierIpAddr;

  /**
   * The port on the remote system where the JCSupplierDaemon is listening
   * @see com.ibm.jcb.JCSupplierDaemon
   */

  private int port;

  /**
   * Used to identify the remote ObjectPool. This JCBroker will use
   * this pool to reference all objects created through the methods of this
   * class.
   */

  private long remotePoolId;

  /**
   * The remote invoker that services remote calls initiated from this JCBroker.
   */

  public RemoteInvoker rinvoker;
  
  /**
   * This Hashtable is used to keep track of all JCBroker instances.  This
   * map enables the JCBroker to only allow one instance that communicates with
   * the same (host, port) pair for each JCBroker using class.
   */

  private static final Hashtable brokers = new Hashtable();
  
  /**
   * This member is tracking the number of JCBrokerImpl
   * objects that associated with this JCBrokerImpl object
   */

  private int refCount = 0;

  /**
   * Initializes a JCBroker that communicates with a JCSupplier running at a designated host,
   *      listening at the designated port.
   * If the port specified is -1, the JCBroker 
   *      communicates with a JCSupplier object in-process, rather than with a daemon.
   * If the port specified is zero, the default port range is tried.
   *
   * @param addr a String representing the IP address of the host where the JCSupplier is running
   * @param port an integer that represents the port the JCSupplierDaemon is listening on
   * @see com.ibm.jcb.JCSupplierDaemon
   */

  private JCBrokerImpl (String addr, int port) {
    this.supplierIpAddr = addr;
    this.port = port;
    if (port == -1) {
      this.remotePoolId = JCSupplierImpl.getObjectPool().getPoolId();
      this.rinvoker = JCSupplierImpl.getRemoteInvoker(this.remotePoolId);
      if (this.rinvoker == null)
	this.rinvoker = JCSupplierImpl.addRemoteInvoker(this.remotePoolId,
									  addr,
									  -1);
      return;
    }
    Socket socket = null;
    DataOutputStream out = null;
    DataInputStream in = null;
    int i = -1;
    int applport = JCBrokerImpl.portStart;
    int prange = JCBrokerImpl.portRange;
    if (port != 0) {
      applport = port;
      prange = 0;
    }
    while (++i <= prange) { 
      int connected = 1;
      try {
	  socket = (JCSocketFactory.getJCSocketFactory())
	  .createSocket(this.supplierIpAddr, applport + i);
	connected = 0;
      } catch (UnknownHostException uhe) {
	throw new RuntimeJCBException(JCBParameters.NLS.getString("\u000e") +
		" " + addr);
      } catch (IOException ioe) {
	// nothing listening on this port, try the next one
	continue;
      } //end catch
      try { 
	if (connected == 0) {
	  socket.setTcpNoDelay(true);
	}
      } catch (Exception se) {
      }
      try { 
	  out = new DataOutputStream(socket.getOutputStream());
	  in = new DataInputStream(socket.getInputStream());
      } catch (Exception ioe) {
	  try {
	       socket.close();
	  } catch (IOException s) {
	  }
	  continue;
      } //end catch
      try { 
	out.writeUTF("Are you a JCSupplier daemon?"); // handshake greeting
	out.writeUTF("A");
        out.flush();
        try { 
	  if (connected == 0) {
	    socket.setSoTimeout(JCBParameters.TIMEOUT);
	  }
        } catch (SocketException ioe) {
        }
        String greeting = null;
	try {
	   greeting = in.readUTF(); // read the daemon's reply
        } catch (InterruptedIOException iioe) {
	  try {
	    socket.close();
	  } catch (IOException E) {
	  }
	  continue;
        }  
        try { 
	  if (connected == 0) {
	    socket.setSoTimeout(0);
	  }
        } catch (SocketException se) {
        }
        if (!greeting.equals("Done")) { 
	  if (greeting.equals("Version")) {
	    out.close();
	    in.close();
	    socket.close();
	    throw new RuntimeJCBException(
		JCBParameters.NLS.getString("\u000f") + " " + addr);
          } else if (greeting.equals("Busy")) {
	    out.close();
	    in.close();
	    socket.close();
	    throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0010")
		+ " " + addr);
	  } else if (greeting.equals("Error")) {
	    out.close();
	    in.close();
	    socket.close();
	    throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0011") +
		" " + addr);
          } else {
	    out.close();
	    in.close();
	    socket.close();
	    throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0012") +
		" " + addr);
          }
        }
	this.remotePoolId = in.readLong();
	out.writeLong(JCSupplierImpl.getObjectPool().getPoolId());
        out.flush();
	in.readUTF();
	out.writeUTF(socket.getLocalAddress().getHostAddress()); // send the local address
        out.flush();
	int remotePort = in.readInt(); // read port from daemon
 	out.writeInt(socket.getLocalPort());
        out.flush();
	this.rinvoker = JCSupplierImpl.getRemoteInvoker(this.remotePoolId);
	if (this.rinvoker == null)
	  this.rinvoker = 
	    JCSupplierImpl.addRemoteInvoker(this.remotePoolId, addr, remotePort);
	int flags = in.readUnsignedByte();
	out.writeByte(JCBParameters.PROXY_CLASS_PATH == null ? 0 : (byte)1);
	out.flush();
	if ((flags & 0x02) != 0)
	  this.rinvoker.remoteIsApplet = true;
	this.rinvoker.start(socket);
	System.err.println(JCBParameters.NLS.getString("&") + " " +
			   this.rinvoker.remoteHost + ":" + this.rinvoker.remotePort);
	break;
      } catch (RuntimeJCBException rjcbe) {
	throw rjcbe;   
      } catch (Throwable e) {
	try {
	  out.close();
	  in.close();
	  socket.close();
	} catch (Throwable t) {
	}
	throw new RuntimeJCBException(JCBParameters.NLS.getString("#") +
	    " " + addr);
      }
    }
    if (i > prange) {
      try {
	out.close();
	in.close();
	socket.close();
      } catch (IOException x) {
      } catch (NullPointerException e) {
      }
      throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0013") +
				    " " + addr);
    } // end if
  } // end constructor

  // create an object at the supplier and return the result of the remote call

  public final Object create(String className, String constructor, String reflectName, Class[] classes, Object[] params) { 
    JCBRemoteCall jcbr;
    if (classes == null && params != null) {
      classes = new Class[params.length];
      for (int i = 0; i<params.length; i++)
	classes[i] = Void.class;
    } else if (classes != null && params == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("K"));
    else if (classes != null && params != null && (classes.length != params.length))
      throw new RuntimeJCBException(JCBParameters.NLS.getString("L"));
    if (className == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("F"));
    if (constructor == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("G"));

    try {
      jcbr = new JCBRemoteCall(rinvoker,
			       (byte) 1, // construction call
			       -1, // number of awaiting proxies 
			       0L, // executing receiver's remote reference 
			       -1, // method id
			       className, 
			       constructor, 
			       classes, 
			       params, 
			       reflectName);
    } catch (InternalJCBException ijcbe) {
      throw ErrHandler.repack(ijcbe);
    }
    try {
      return rinvoker.remoteInvoke(jcbr);
    } catch (RuntimeJCBException rjcbe) {
      throw rjcbe;
    } catch (Throwable e) {
      throw new RemoteSourceException(e, JCBParameters.NLS.getString("_"));
    }
  }

  // obtain the proxy for an object through JCSupplierImpl
  private final JCProxyExtension doGetJCProxy(String className,
					      Object jcbo, 
					      String proxClassName)
    throws RuntimeJCBException,
	   InternalJCBException {
    return (JCSupplierImpl.getJCProxy(rinvoker, className, jcbo, proxClassName));
  }


  protected final void finalize() {
    // no-op if in-process
    if (port == -1)
      return;
    int[] proxIndices = RemoteProxies.checkOut(remotePoolId, false);
    JCBRemoteCall jcbr;
    try {
      if (proxIndices == null || proxIndices.length == 0) {
	jcbr =  new JCBRemoteCall(null,
				  (byte) 3, // proxy finalization call
				  -1,
				  remotePoolId,
				  -1,
				  "B",
				  null,
				  null,
				  null,
				  null);
      } else {
	Object[] params  = { proxIndices };
	Class[] classes = { proxIndices.getClass() };
	jcbr =  new JCBRemoteCall(null,
				  (byte) 3, // proxy finalization call
				  -1,
				  remotePoolId,
				  -1,
				  "B",
				  null,
				  classes,
				  params,
				  null);
      }
    } catch (InternalJCBException ijcb) {
      throw ErrHandler.repack(ijcb);
    }
    try {
      rinvoker.remoteInvoke(jcbr, "JCBFinalizer");
    } catch (RuntimeJCBException e) {
      throw e;
    } catch (Throwable e) {
      throw new RemoteSourceException(e, JCBParameters.NLS.getString("_"));
    }
  }
  
  /**
   * Provides a JCBroker to an external world.
   * It ensures that there will be only one JCBroker that communicates
   * with an internal (host, port) pair.
   */

  public static final JCBrokerImpl getJCBrokerImpl(String host, int port) {
    return getJCBrokerImpl(host, port, true);
  }

  public static final synchronized JCBrokerImpl getJCBrokerImpl(String host, int port, boolean bIncRefCount) {
    JCBInetAddress key = new JCBInetAddress(host, port);
    JCBrokerImpl jcb = (JCBrokerImpl) brokers.get(key);
    if (jcb == null
        || jcb.rinvoker == null
        || jcb.rinvoker.getJCBConnectionStore() == null
        || jcb.rinvoker.getJCBConnectionStore().isActive() == false) {
      jcb = new JCBrokerImpl(host, port);
      key = new JCBInetAddress(jcb.supplierIpAddr, port);
      brokers.put(key, jcb);
      // increase the ref count when a new JCBroker is associated with the provided JCBrokerImpl
      if (bIncRefCount == true) {
        jcb.refCount++;
      }
    } else {
      // increase the ref count when another JCBroker is associated with the provided JCBrokerImpl
      if (bIncRefCount == true) {
        jcb.refCount++;
      }
    }
    return jcb;
  }

  // -------------------------- methods for the JCBroker -----------

      
  /**
   * Provides a JCProxy for an object that resides on a remote JVM.
   *
   * @param className a String with the name of the class
   * @param jcbo object that is expected to reside in remote JVM
   * @param proxClassName a String with the name of the proxy class.
   *        The generated proxy class have to implement this interface.
   * @return the generated JCProxy 
   */

  public final JCProxyExtension getJCProxy(String className,
					   Object jcbo, 
					   String proxClassName) {
    if (className == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("F"));
    if (jcbo == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("J"));
    Class cls;
    try {
      cls = JCSupplierImpl.loadClass(rinvoker, className);
    } catch (ClassNotFoundException cnfe) {
      throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0004")
	+ " " + className);
    }
    try {
      if (proxClassName == null && (cls.isInterface() == true))
        return (doGetJCProxy(className, jcbo, null));
      else if (!cls.isArray() && !cls.isPrimitive()) {
	  if (proxClassName == null)
	    return (doGetJCProxy(className, jcbo, null));
	  else {
	    try {
	      Class interf = JCSupplierImpl.loadClass(rinvoker,
										  proxClassName);
	      if (!interf.isInterface())
		throw new RuntimeJCBException(proxClassName + " "
                  + JCBParameters.NLS.getString("\f"));
	    } catch (ClassNotFoundException cnfe) {
	      throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0004")
		+ " " + proxClassName);
	    }
	    return doGetJCProxy(className, jcbo, proxClassName);
	  } 
      } else {
	throw new RuntimeJCBException (className + " " + 
	  JCBParameters.NLS.getString("\u0005") + ".");
        }
      } catch (InternalJCBException ijcbe) {
      throw ErrHandler.repack(ijcbe);
    } catch (RuntimeJCBException rjcbe) {
      throw rjcbe;
    } 
  }

  /**
   * Invokes a synchronous static method on an object in the JCSupplier.
   *      Static methods do not operate on an instance.
   * @param className a String representing the name of the class by which the static method is invoked
   * @param methodName a String representing the name of the static method
   * @param classes an array of Classes representing the parameter types of the method that is to be invoked
   * @param params an array of Objects that represent actual parameters to be supplied to the static method call
   * @see com.ibm.jcb.JCProxy#getJCProxy(String, Object, String)
   */
  public final 
  Object invokeStatic(String className, 
		  String methodName,
		  Class[] classes,
		  Object[] params) {
    if (methodName == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("G"));
    if (className == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("H"));
    if (classes == null && params != null) {
      classes = new Class[params.length];
      for (int i = 0; i<params.length; i++)
	classes[i] = Void.class;
    } else if (classes != null && params == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("K"));
    else if (classes != null && params != null && (classes.length != params.length))
      throw new RuntimeJCBException(JCBParameters.NLS.getString("L"));
    JCBRemoteCall jcbr;
    try {
      jcbr = new JCBRemoteCall(null, 
			       (byte) 2, // static invocation call
			       -1, 
			       0L,
			       -1,
			       methodName, 
			       className, 
			       classes,
			       params, 
			       null);
    } catch (InternalJCBException ijcbe) {
      throw ErrHandler.repack(ijcbe);
    }
    try {
      return rinvoker.remoteInvoke(jcbr);
    } catch (RuntimeJCBException rjcbe) {
      throw rjcbe;
    } catch (Throwable e) {
      throw new RemoteSourceException(e, JCBParameters.NLS.getString("_"));
    } 
  }
  /**
   * Invokes a synchronous static method on an object in the JCSupplier.
   * Static methods are methods that are not bound to an instance.
   *      
   * @param className a String representing the name of the class along which the static method is invoked
   * @param methodName a String representing the name of the static method.
   * @param classes an array of Classes that represents the parameter types of the method that is to be invoked.
   * @param params an array of Objects that represent actual parameters to be supplied to the static method call.
   * @param reflectName a String that typically represents the name of a JCProxy that
   * will be assigned to this method.
   * @see com.ibm.jcb.JCProxy#getJCProxy(String, Object, String) */
   
  public final
  Object invokeStaticReturnRemote(String className, 
		String methodName,
		Class[] classes,
		Object[] params,
		String reflectName) {
    if (methodName == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("G"));
    if (className == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("H"));
    if (reflectName == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("I"));
    if (classes == null && params != null) {
      classes = new Class[params.length];
      for (int i = 0; i<params.length; i++)
	classes[i] = Void.class;
     } else if (classes != null && params == null)
      throw new RuntimeJCBException(JCBParameters.NLS.getString("K"));
    else if (classes != null && params != null && (classes.length != params.length))
      throw new RuntimeJCBException(JCBParameters.NLS.getString("L"));
    JCBRemoteCall jcbr;
    try {
      jcbr = new JCBRemoteCall(rinvoker, 
			       (byte) 2, // static invocation call
			       -1, 
			       0L,
			       -1,
			       methodName, 
			       className, 
			       classes,
			       params, 
			       reflectName);
    } catch (InternalJCBException ijcbe) {
      throw ErrHandler.repack(ijcbe);
    }
    try {
      return rinvoker.remoteInvoke(jcbr);
    } catch (RuntimeJCBException rjcbe) {
      throw rjcbe;
    } catch (Throwable e) {
      throw new RemoteSourceException(e, JCBParameters.NLS.getString("_"));
    }
  }

  /**
   * Dynamic loading of a class at the JCSupplier host
   * @param className a String representing the name of the class to be remotely loaded
   *
   * @return a Class instance 
   * @exception ClassNotFoundException
   */
  public final
  Class loadClass(String className) throws ClassNotFoundException {
    return (JCSupplierImpl.loadClass(rinvoker,className));
  }
  
  /**
   * this method should be used instead of finalize
   * refCount member is used to determine if it is necessary
   * to call finalize or not
   */
  public final void remove() {
    refCount--;
    if (refCount == 0) {
      // do the real stuff 
      this.finalize();
      this.rinvoker.getJCBConnectionStore().stop();
    }
  }
  
  /**
   * Allows users to define their own JCAccessController for the supplier host.
   * @param jcac  specifies the JCAccessController
   * @see com.ibm.jcb.JCAccessController
   */
  public final 
  void setJCAccessController(JCAccessController jcac) {
    this.rinvoker.setJCAccessController(jcac);
  }

  /**
   * Allows users to define their own parent ClassLoader for the supplier host
   */
  public final
  void setParentClassLoader(ClassLoader parent) {
      this.rinvoker.setParentClassLoader(parent);
  }

   /**
    *
    * Inner class which purpose is to represent InetAddress in Hashtable objects
    *  
    */
   private static final class JCBInetAddress {
     private final String addr;
     private final int port;
     JCBInetAddress(String addr, int port) {
       this.addr = addr;
       this.port = port;
     }
     public final boolean equals(Object obj) {
       return (obj != null && (obj instanceof JCBInetAddress) &&
               addr.equals(((JCBInetAddress)obj).addr) &&
               port == ((JCBInetAddress)obj).port);
     }
     public final int hashCode() {
       return addr.hashCode();
     }
   }

}
