package com.ibm.jcbimpl.transport;

import com.ibm.jcb.JCAccessController;
import com.ibm.jcb.JCApplicationListener;
import com.ibm.jcb.JCSocketFactory;
import com.ibm.jcb.RemoteSourceException;
import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcb.proxies.JCProxyExtension;
import com.ibm.jcbimpl.ApplicationMessangerThread;
import com.ibm.jcbimpl.ClassFile;
import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.InternalJCBException;
import com.ibm.jcbimpl.JCBParameters;
import com.ibm.jcbimpl.JCBThrowable;
import com.ibm.jcbimpl.JCProxyGenerator;
import com.ibm.jcbimpl.ObjectPool;

import java.awt.AWTError;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * This class handles individual JCB calls that have been received from the remote
 * JCAgent it is communicating with. 
 */
public final class JCSupplierImpl {

  private static Daemon             fcSupplierDaemon;
  private static final int          portStart  = JCBParameters.JC_SUPPLIER_PORT;
  private static final int          portRange  = JCBParameters.JC_SUPPLIER_PORT_RANGE;
  private static final int          maxInvokers= JCBParameters.MAX_NUM_INVOKERS;
  private static int                invokerCounter= 0;
  private static ObjectPool         objPool;
  private static Hashtable          rinvokersWithRemotePoolId= new Hashtable();
  static         Hashtable          rinvokersWithRemoteCanWrite;
  private static ServerSocket       supplierDaemonSocket;
  private static int                listenPort = -1;
  public  static String             ipAddr;
  private static long               ipLongAddr;
  private static JCAccessController globalAccessController;
  private static ClassLoader        globalParentClassLoader;
  private static WelcomeWindow      welcome;
  private static boolean            finalized;
  public  static ClassLoader        loader    = JCClassLoader.loader;

  private static final JCSupplierImpl instance = new JCSupplierImpl();

  static {
    globalAccessController= new JCExtremeAccessController(true);

	ipLongAddr= 0;
	InetAddress localHost= null;
	try {
	  localHost= JCSocketFactory.getJCSocketFactory().getLocalHost();
	}
	catch (UnknownHostException e) {
	  throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0017"));
	}
	if (localHost != null) {
	  ipAddr= localHost.getHostAddress();
      byte[] address= localHost.getAddress();
      for (int i= 0; i<4; i++) {
        ipLongAddr= (ipLongAddr << 8) | (address[i] & 0xFF);
      }
	}
	else {
	  // no local host address: use a random negative id instead
	  ipLongAddr= (new Random(System.currentTimeMillis())).nextLong();
	  if (ipLongAddr > 0) {
		  ipLongAddr= -ipLongAddr;
	  }
	}
	objPool= new ObjectPool(ipLongAddr, ((new Random(System.currentTimeMillis())).nextInt() & 0xFFFF0000) >>> 16, 0);
  }


  private JCSupplierImpl() {} //Make this class uninstantiable


  /**
   * Adds a JCProxy to this supplier's internal object pool. Typically the 
   * object being added is a JCProxy used on the client end.
   */
  public static final JCProxyExtension addProxy(JCProxyExtension po) {
	if (JCBParameters.CACHE_PROXIES) {
	  JCProxyExtension tempPO= RemoteProxies.checkIn(po);
	  if (tempPO != po) {
			return tempPO;
	  }
	}
	po.setWeight$(ObjectPool.INITIAL_WEIGHT);
	objPool.putWeightedToken(po.getTargetId$(), -ObjectPool.INITIAL_WEIGHT);
	return po;
  }

  static final RemoteInvoker addRemoteInvoker(long remotePoolId, String remoteIPAddr, int remotePort) {
    RemoteInvoker ri= new RemoteInvoker(remotePoolId, remoteIPAddr, remotePort, globalAccessController, globalParentClassLoader);
    rinvokersWithRemotePoolId.put(new Long(remotePoolId), ri);
    if (! ri.isLocal()) invokerCounter++;
	return ri;
  }


  /**
   * Here the JCBRemoteCall asking for the
   * construction of a new object is handled.  The resulting object will be
   * added to the object pool, then a reference to that object will be put
   * into a JCProxyExtension which is returned.
   * <br> Note that since this is a constructor function, the baseName
   * for the $JCProxy object depends here upon the methodName value.
   * 
   * @param invoker           The RemoteInvoker from which the constructor was called.
   * @param baseName          The base name of the class of $JCProxy to make.
   * @param targetClassName   The name of the class of the object being constructed.
   * @param methodName        The name of the constructor being called.
   * @param paramTypes        The array of the argument types of the constructor being called.
   * @param params            The array of actual arguments being passed to the constructor being called.
   * @return JCProxyExtension the new $JCProxy object representing the result.
   */
  static final Object createObject(RemoteInvoker invoker, String baseName, String targetClassName, String methodName, 
											   Class[] paramTypes, Object[] params) throws InternalJCBException {
	if (targetClassName == null) {
	  System.err.println(JCBParameters.NLS.getString("!") + "=>" + JCBParameters.nl + '\t' + "JCB ERROR in JCSupplierImpl.createObject: targetClassName is null");
	  return null;
	}
    Class targetClass= null;
	try {
      targetClass= loadClass(invoker, targetClassName);
	  Constructor jcConstructor;
	  // a leading Void type means the constructor is resolved from the runtime argument types
	  if (paramTypes.length >= 1 && paramTypes[0] == Void.class) {
		jcConstructor= getConstructor(targetClass, params);
	  }
	  else {
		jcConstructor= targetClass.getConstructor(paramTypes);
	  }
	  return getJCProxy(invoker, baseName, jcConstructor.newInstance(params), methodName);
	}
	catch (ClassNotFoundException e) {
	  throw new InternalJCBException(1, e, JCBParameters.NLS.getString("\u0006") +
																' ' + targetClassName);
	}
	catch (NoSuchMethodException e) {
	  throw new InternalJCBException(1, e, JCBParameters.NLS.getString("*") +
                                                                ' ' + targetClassName);
	}
	catch (RuntimeJCBException e) {
	  throw e;
	}
	catch (Throwable e) {
	  throw new InternalJCBException(1, e, JCBParameters.NLS.getString("."));
	}
  }


  private static final void exit() {
	System.exit(0);
  }


  protected final void finalize() {
	synchronized (this) {
      if (finalized) {
       return;
      }
      finalized = true;
    }
    stopJCSupplier(true);
  }


  private static Constructor getConstructor(Class targetClass, Object[] params) throws InternalJCBException {
	int length= params.length;
	Class[] paramTypes= new Class[length];
	for (int i = 0; i<length; i++) {
	  if (params[i] != null) {
		paramTypes[i]= params[i].getClass();
	  }
	}
	Constructor[] constructors= targetClass.getConstructors();
	int ctorLength= constructors.length;
	Class[][] ctorParameterTypes= new Class[ctorLength][];
	for (int i=0; i<ctorLength; i++) {
	  ctorParameterTypes[i]= constructors[i].getParameterTypes();
	}
	Object[] matches= getMostSpecific(null, paramTypes, constructors, null, null, ctorParameterTypes);
	int matchesLength= matches.length;
	if (matchesLength == 1) return (Constructor)matches[0];
	if (matchesLength == 0) {
	  throw new InternalJCBException(1, null, JCBParameters.NLS.getString("*") +
																		' ' + targetClass.getName());
	}
	StringBuffer ambiguousConstructors= new StringBuffer();
	for (int i= 0; i<matchesLength; i++) {
	  if (i != 0) {
		ambiguousConstructors.append(',');
	  }
	  ambiguousConstructors.append(' ').append(matches[i]);
	}
	throw new InternalJCBException(1, null, JCBParameters.NLS.getString("+") + ambiguousConstructors);
  }


  public static final Class getExceptionProxy(RemoteInvoker invoker, String exName) throws ClassNotFoundException,IOException {
	String jcPrefix= "$JCProxy";
	String jcProxyExName= exName + jcPrefix;
	if (jcProxyExName.startsWith("java")) {
	  jcProxyExName = '$' + jcProxyExName;
	}
	Class klass= null;
	try {
	  klass= loadClass(invoker, jcProxyExName);
	}catch (Throwable e) {
	  ;
	}
	if (klass != null) {
	  return klass;
	}
	ClassFile cf= ClassFile.getClassFile(JCBThrowable.class.getName());
	cf.strip(true);
	cf.setName(jcProxyExName);
	cf.setSuper(exName);
	if(loader != null) {
	  if(invoker == null) {
		klass= ((JCClassLoader)loader).defineClass(cf.getBytes(), null);
	  }
	  else {
		klass= ((JCClassLoader)invoker.loader).defineClass(cf.getBytes(), null);
	  }
	}
	String proxyPath= JCBParameters.PROXY_CLASS_PATH;
	if (proxyPath != null) {
	  String name;
	  int index= jcProxyExName.lastIndexOf('.');
	  if (index != -1) {
		name= jcProxyExName.substring(0, index);
		proxyPath += File.separator + name.replace('.', File.separatorChar);
		name= jcProxyExName.substring(index + 1);
	  }
	  else {
		name= jcProxyExName;
	  }
	  try {
		File proxyDir= new File(proxyPath);
		if (! proxyDir.exists()) {
		  proxyDir.mkdirs();
		}
		cf.write(proxyPath + File.separator + name + ".class");
	  }
	  catch (Exception e) {
		;   // fail to write proxy class to disk
	  }
	}
	if (klass == null) {
	  klass= Class.forName(jcProxyExName);
	}
	return klass;
  }
 
  
  public static final JCProxyExtension getJCProxy(RemoteInvoker invoker, String baseName, Object targetObject, String stringParam) throws InternalJCBException, RuntimeJCBException {
	Class klass;
	String jcPrefix= "$JCProxy";
	String jcProxyClassName= baseName + jcPrefix;
	if (jcProxyClassName.startsWith("java")) {
	  jcProxyClassName = '$' + jcProxyClassName;
	}
	if (stringParam != null) {
	  int nameIndex= stringParam.lastIndexOf('.');
	  jcProxyClassName += '$' + stringParam.substring(nameIndex+1);
	} 
	try {
	  klass= loadClass(invoker, jcProxyClassName);
	}
	catch (ClassNotFoundException e) {
	  klass= null;
	} catch (NoClassDefFoundError e) {
	  klass= null;
	}
	if (klass == null) {
	  try {
		klass= JCProxyGenerator.writeJCProxy(invoker, JCBParameters.PROXY_CLASS_PATH, baseName,targetObject.getClass().getName(),stringParam);
	  }catch (NoClassDefFoundError e) {
		throw new InternalJCBException(1, e, JCBParameters.NLS.getString("\u0007") +
																		  ' ' + jcProxyClassName);
	  }
	}
	int poolId= objPool.addObject(targetObject);
	JCProxyExtension po= null;
	try {
	  po= (JCProxyExtension)klass.newInstance();
	} catch (Exception e) {
	  throw new RuntimeJCBException(JCBParameters.NLS.getString("Z"));
	}
	po.setPoolId$(objPool.getPoolId());
	po.setTargetId$(poolId);
	po.setLocal$(true);
	return po;
  }


  public static final int getLocalPort() {
	return listenPort;
  }


  private static Method getMethod(Class targetClass, String methodName, Object[] params) throws InternalJCBException {
	int length= params.length;
	Class[] paramTypes= new Class[length];
	for (int i = 0; i<length; i++) {
	  if (params[i] != null) {
		paramTypes[i]= params[i].getClass();
	  }
	}
	Method[] methods= targetClass.getMethods();
	int methodLength= methods.length;
	String[] methodNames= new String[methodLength];
	Class[] classes= new Class[methodLength];
	Class[][] methodParameterTypes= new Class[methodLength][];
	for (int i= 0; i<methodLength; i++) {
	  methodNames[i]= methods[i].getName();
	  classes[i]= methods[i].getDeclaringClass();
	  methodParameterTypes[i]= methods[i].getParameterTypes();
	}
	Object[] matches= getMostSpecific(methodName, paramTypes, methods, methodNames, classes, methodParameterTypes);
	int matchesLength= matches.length;
	if (matchesLength == 1) return (Method)matches[0];
	if (matchesLength == 0) {
	  throw new InternalJCBException(1, null, JCBParameters.NLS.getString(",") +
																		' ' + targetClass.getName() + '.' + methodName);
	}
	StringBuffer ambiguousMethods= new StringBuffer();
	for (int i= 0; i<matchesLength; i++) {
	  if (i != 0) {
		ambiguousMethods.append(',');
	  }
	  ambiguousMethods.append(' ').append(matches[i]);
	}
	throw new InternalJCBException(1, null, JCBParameters.NLS.getString("-") + ambiguousMethods);
  }


  /**
   * Gets the most specific methods from a set of methods (in the parameters) based on the name, 
   * argument types and declaring class.
   * <br> This method actually handles both methods and constructors.
   */
  private static final Object[] getMostSpecific(String methodName, Class[] parameterTypes, Object[] members, String[] methodNames, Class[] classNames, Class[][] methodParameterTypes) {
	int numMethods= members.length;
	int[] methodScores= new int[numMethods];
	int numMatches= 0;
	next:
	for (int i1= 0; i1<numMethods; i1++) { // look at each method
	  if (methodName != null && !methodName.equals(methodNames[i1])) {
		continue;   // fail fast
	  }
	  if (isAssignableWithUnwrapping(parameterTypes, methodParameterTypes[i1])) {
		for (int i2= 0; i2<numMatches; i2++) {
		  int betterMatch= classNames != null ?
						   moreSpecific(classNames[i1], methodParameterTypes[i1], classNames[methodScores[i2]], methodParameterTypes[methodScores[i2]]):
						   moreSpecific(null, methodParameterTypes[i1], null, methodParameterTypes[methodScores[i2]]);
		  if (betterMatch == 1) {
			// the new method is more specific than the one we found
			methodScores[i2]= methodScores[--numMatches];
			i2--; // reprocess current matched method that was just replaced
		  }
		  if (betterMatch == 2) {
			// the new method is less specific than one we found, so skip it
			continue next;
		  }
		}
		methodScores[numMatches++]= i1;
	  }
	}
	Object[] result= new Object[numMatches];
	for (int i= 0; i<numMatches; i++) {
	  result[i]= members[methodScores[i]];
	}
	return result;
  }


  public static final ObjectPool getObjectPool() {
	return objPool;
  }


  public static final RemoteInvoker getRemoteInvoker(long remotePoolId) {
	return (RemoteInvoker)rinvokersWithRemotePoolId.get(new Long(remotePoolId));
  }


  /**
   * Callers must handle all other possible exceptions as well as
   * InternalJCBException.
   */
  static final Object invokeStatic(RemoteInvoker invoker, String methodName, String targetClassName, Class[] paramTypes, Object[] params, String resultClassName) throws InternalJCBException {
	if (targetClassName == null) {
	  System.err.println(JCBParameters.NLS.getString("!") + "=>" + JCBParameters.nl + '\t' + "JCB ERROR in JCSupplierImpl.invokeStatic: targetClassName is null");
	  return null;
	}
	Class targetClass= null;
	try {
	  targetClass = loadClass(invoker, targetClassName);
	  Method jcMethod;
	  // a leading Void type means the method is resolved from the runtime argument types
	  if (paramTypes.length >= 1 && paramTypes[0] == Void.class) {
			jcMethod= getMethod(targetClass, methodName, params);
	  }
	  else {
			  jcMethod= targetClass.getMethod(methodName, paramTypes);
	  }
	  Object result= jcMethod.invoke(null, params);
	  if (resultClassName != null && result != null) {
			return getJCProxy(invoker, resultClassName, result, null);
	  }
	  return result;
	}
	catch (ClassNotFoundException e) {
		  throw new InternalJCBException(1, e, JCBParameters.NLS.getString("\u0006") +
																		' ' + targetClassName);
	}
	catch (NoSuchMethodException e) {
		  throw new InternalJCBException(1, e, JCBParameters.NLS.getString("\u001c") +
																		' ' + targetClassName +
																		'#' + methodName);
	}
	catch (RuntimeJCBException e) {
		  throw e;
	}
	catch (Throwable e) {
	  throw new InternalJCBException(1, e, JCBParameters.NLS.getString("/"));
	}
  }


  private static final boolean isAssignable(Class source, Class target, boolean allowBoolean) {
	if (target == null) return false;
	// target is not null, so an item (possibly null) that matches target is fine.
	if (source == target) return true;
	if (source == null) {
	  return(!target.isPrimitive());  // element is null, so its a match if its not a primitive
	}
	if (!target.isPrimitive())
	  return target.isAssignableFrom(source); // element is not primitive, so do a normal assignment test
	if (allowBoolean) {
	  Class unwrapped= source;
	  if (source  == Boolean.class) unwrapped= boolean.class;
	  else if (source == Byte.class) unwrapped= byte.class;
	  else if (source == Character.class) unwrapped= char.class;
	  else if (source == Double.class) unwrapped= double.class;
	  else if (source == Float.class) unwrapped= float.class;
	  else if (source == Integer.class) unwrapped= int.class;
	  else if (source == Long.class) unwrapped= long.class;
	  else if (source == Short.class) unwrapped= short.class;
	  if (unwrapped == target) return true;
	  source= unwrapped;
	}
	if (source == byte.class)
	  return target == short.class || target == int.class || target == long.class || target == float.class || target == double.class;
	if (source == short.class || source == char.class)
	  return target == int.class || target == long.class || target == float.class || target == double.class;
	if (source == int.class)
	  return target == long.class || target == float.class || target == double.class;
	if (source == long.class)
	  return target == float.class || target == double.class;
	if (source == float.class)
	  return target == double.class;
	return false;
  }


  private static final boolean isAssignableWithUnwrapping(Class[] classes, Class[] methodParameterTypes) {
	if (classes.length != methodParameterTypes.length)
		return false; // no match
	for (int i= 0, length= classes.length; i<length; i++) {
	  if (!isAssignable(classes[i], methodParameterTypes[i], true))
		return false;
	}
	return true;
  }


  public static final Class loadClass(RemoteInvoker invoker, String className) throws ClassNotFoundException {
    if (loader == null) {
	  return Class.forName(className);
    }
    else if (invoker == null || invoker.isLocal()) {
	  return loader.loadClass(className);
	}
	return invoker.loader.loadClass(className);
  }


  /**
   * Determines if the set of classes <code>one</code> is more specific
   * than the set of classes <code>two</code> for the given method parameter types.
   *
   * @return 1 if one is more specific than two, 2 if two is more specific
   *         than one, 3 if both have the same parameter types and declaring
   *         class, and 0 if neither is more specific than the other.
   */
  private static final int moreSpecific(Class declaringOne, Class[] one, Class declaringTwo, Class[] two) {
	int oneIsMoreSpecific= 3;      // 1-one, 2-two, 3-undecided
	if (one.length != two.length)
	  return 0;               // one can't be more specific than two
	for (int i= 0, length= one.length; i<length; i++) {
	  Class oneArg= one[i];
	  Class twoArg= two[i];
	  if (oneArg != twoArg) {
			if (isAssignable(oneArg, twoArg, false)) {
		  if (oneIsMoreSpecific == 2) {
					return 0;
		  }
		  oneIsMoreSpecific= 1; // oneArg is more specific
				continue;
			}
			if (isAssignable(twoArg, oneArg, false)) {
		  if (oneIsMoreSpecific == 1) {
					return 0;
		  }
		  oneIsMoreSpecific= 2; // twoArg is more specific
				continue;
			}
			return 0;
	  }
	}
	if (declaringOne == declaringTwo)
	  return oneIsMoreSpecific;
	if (isAssignable(declaringOne, declaringTwo, false)) {
	  if (oneIsMoreSpecific == 2) {
			return 0;
	  }
	  return 1; // one is more specific
	}
	if (isAssignable(declaringTwo, declaringOne, false)) {
	  if (oneIsMoreSpecific == 1) {
			return 0;
	  }
	  return 2; // two is more specific
	}
	return 0; // one and two are not related
  }


  /**
   * Removes a RemoteInvoker from the internal table of invokers.
   */
  static final void removeRemoteInvoker(RemoteInvoker ri) {
	if (rinvokersWithRemotePoolId.remove(new Long(ri.remotePoolId)) != null  && (! ri.isLocal())) invokerCounter--;
  }


  /**
   * Sets this JCSupplier's global access policy
   */
  public static final void setJCAccessController(JCAccessController jcao) {
	globalAccessController= jcao;
  }


  public static final void setParentClassLoader(ClassLoader parentLoader) {
	globalParentClassLoader= parentLoader;
  }


  /**
   * Starts the JCSupplierDaemon for this supplier.
   */
  public static final void startDaemon(JCAccessController jcao) {
	startDaemon(jcao, -1);
  }


  /**
   * Starts a JCS Daemon which is in this case a thread that
   * listens for and accepts incoming JCB connections.
   * Each accepted connection is handed to a RemoteInvoker by the
   * daemon, which acts as a manager for these incoming JCB connections.
   * If no port is requested (-1), the ports starting at
   * JCBParameters.JC_SUPPLIER_PORT within the configured range are tried.
   * A RuntimeJCBException is thrown for catastrophic errors.
   *
   * @param jcao See the other method with the same name.
   */
  public static final void startDaemon(JCAccessController jcao, int port) {
	if (fcSupplierDaemon != null) {
	  throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0014"));
	}
	if (jcao == null) {
	  globalAccessController = new JCExtremeAccessController(false);
	}
    else {
      globalAccessController= jcao;
    }
    boolean listening= false;
    if (port == -1 && portStart != 0) {
      int i= 0;
      for (int time= 0; time<2; time++) {
	  while (! listening && i<=portRange) {
	    try {
		  supplierDaemonSocket= JCSocketFactory.getJCSocketFactory().createServerSocket(portStart+i);
		}
        catch (IOException e) {
          i++;
          continue;
	    }
	    listening= true;
	    listenPort= supplierDaemonSocket.getLocalPort();
	  } //end of while not listening & in port range loop
    if (listening) break; // otherwise sleep a little before retrying
		try {
	    Thread.currentThread().sleep(3000);
       }
	   catch (Exception e) {
		;
	   }
		i= 0;
    } // end of 2 timed retries loop
	}
	else if (port != 0 && portStart != 0) {
	try {
	  supplierDaemonSocket= JCSocketFactory.getJCSocketFactory().createServerSocket(port);
	  listening= true;
	  listenPort= supplierDaemonSocket.getLocalPort();
	} catch (IOException e) {
      throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0017"));
	}
	}
	else {
	  try {
	    supplierDaemonSocket= JCSocketFactory.getJCSocketFactory().createServerSocket(0);
	    listening= true;
	    listenPort= supplierDaemonSocket.getLocalPort();
      } catch (IOException e) {
          throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0017"));
      }
	}
	if (! listening) {
	  throw new RuntimeJCBException(JCBParameters.NLS.getString("\u0017"));
    }      
    // Ready to start listening.
    fcSupplierDaemon= new Daemon();
    fcSupplierDaemon.start();
    //here we report the open listen port
    if (JCBParameters.WINDOW_MESSAGES) {
      try { Toolkit.getDefaultToolkit();
            welcome= new WelcomeWindow(listenPort);
            welcome.display();
      } catch (AWTError | HeadlessException e) {
            //can't display window message, use standard error.
            System.err.println(JCBParameters.NLS.getString("8") + ' ' + listenPort);
      }
    }
    else {
	  System.err.println(JCBParameters.NLS.getString("8") + ' ' + listenPort);
    }
  } //end of startDaemon


  /**
   * Stops this running JCS and closes it's listen port.
   *
   * @param finalizing if true, the remote invokers are also notified
   * and the object pool is cleared.
   */
  public static final void stopJCSupplier(boolean finalizing) {
	if (welcome != null) {
      welcome.dispose();
    }
	if (fcSupplierDaemon != null) {
	  fcSupplierDaemon.stopListen();
	  fcSupplierDaemon= null;
	  try {
	    supplierDaemonSocket.close();
      }
	  catch (Exception e) {
		;
	  }
	  listenPort = -1;
	}
	if (!finalizing) return;
    // else we perform some post-finalize actions

	// this resets the current agent on all associated RemoteInvokers, and
	// stops them.
	Enumeration invokers= rinvokersWithRemotePoolId.elements();
	long localPoolId= objPool.getPoolId();
	while (invokers.hasMoreElements()) {
	  RemoteInvoker ri= (RemoteInvoker)invokers.nextElement();
	  if (! ri.isLocal()) {
		JCBRemoteCall finalizer;
		try {
		  finalizer = new JCBRemoteCall(null, (byte) 3, -1, localPoolId, 0, "S", null, null, null, null);
		}
		catch (InternalJCBException ex) {
		  throw ErrHandler.repack(ex);
		}
		try { 
		  ri.remoteInvoke(finalizer, "JCBFinalizer");
		}
		catch (RuntimeJCBException e) {
		  throw e;
		}
		catch (Throwable e) {
		  throw new RemoteSourceException(e, JCBParameters.NLS.getString("_"));
		}
		if (! finalized) ri.stop();
	  }
	}
    if (! finalized && objPool != null) objPool.clear();
  }


  private static final class Daemon extends Thread {

    private boolean doWork= true;

    Daemon() {
      super("JCBDaemon");
    }


    public final void run() {
	  try {
        DataOutputStream out= null;
        DataInputStream  in = null;
		while (doWork) {
	      Socket cSocket= supplierDaemonSocket.accept();
          try {
	        cSocket.setTcpNoDelay(true);
          }
          catch (Exception e) {
           ;
          }
          try {
            out= new DataOutputStream(cSocket.getOutputStream());
            in = new DataInputStream(cSocket.getInputStream());
            if ("Are you a JCSupplier daemon?".equals(in.readUTF())) {
		      String agentVersion= in.readUTF();
		      if (! "A".equals(agentVersion)) {
                out.writeUTF("Version");
                out.flush();
                out.close(); in.close(); cSocket.close();
		      }
              else {
	            if (invokerCounter < maxInvokers) {
					out.writeUTF("Done");
					out.writeLong(objPool.getPoolId());
					out.flush();
					long    remotePoolId=  in.readLong();
					out.writeUTF(cSocket.getLocalAddress().getHostAddress()); //what address they should talk back on
					out.flush();
					String remoteIPAddr=   in.readUTF();
					try { remoteIPAddr= InetAddress.getByName(remoteIPAddr).getHostName(); } catch (SecurityException e) {}
                out.writeInt(cSocket.getLocalPort());
		        out.flush();
				int remotePort= in.readInt();
		        RemoteInvoker remoteInvoker= JCSupplierImpl.getRemoteInvoker(remotePoolId);
		        boolean isNewInvoker= (remoteInvoker == null);
		        if (isNewInvoker) {
					remoteInvoker= addRemoteInvoker(remotePoolId, remoteIPAddr, remotePort);
		        }
					out.writeByte(JCBParameters.PROXY_CLASS_PATH != null ? 1 : 0);
		        out.flush();
					if ((in.readUnsignedByte() & 2) != 0) remoteInvoker.remoteIsApplet= true;
		        remoteInvoker.start(cSocket);
		        System.err.println(JCBParameters.NLS.getString("&") + ' ' +
								remoteInvoker.remoteHost + ':' + remoteInvoker.remotePort);
                JCApplicationListener jcal= JCApplicationListener.getJCApplicationListener();
                if (jcal != null) new ApplicationMessangerThread(jcal, 0, remoteInvoker.remoteHost, remoteInvoker.remotePort).start();
	            }
	            else { //too many invokers already
					out.writeUTF("Busy");
					out.flush();
					out.close(); in.close(); cSocket.close();
	            }
		      }
            } //end if correct protocol
		    else {
				  out.writeUTF("Error");
				  out.flush();
				  out.close(); in.close(); cSocket.close();
			}
          }
          catch (SocketException e) {
            try { cSocket.close(); } catch (IOException ee) { ; } //just forget about the peer that is hitting the supplier port then
          }
          catch (Throwable e) {
	          // try send one more time
            try {
              out.writeUTF("Error");
	          out.flush();
              out.close(); in.close(); cSocket.close();
            }
            catch (Throwable ee) {
            	; //send-recovery did not succeed.
            }
          } //on exception, attempt to correct the outbound buffers
        } //end loop while not told to stopListen
	  }
	  catch (Throwable t) {
		  if (doWork) stopListen();
		  else ; //accept fails once the daemon has been stopped
	  }
    } //end run
	
    final void stopListen() {
      doWork= false;
    }

  } //end class Daemon

  
  private static final class WelcomeWindow extends Frame implements ActionListener {
      Label hello;
      JCBLogo logo;
      Image icon;
      Button exit;
      JCSWindowListener wl;
      String fcbImage = "/com/ibm/jcb/resources/jcb.gif";
      URL url = getClass().getResource(fcbImage);

      public WelcomeWindow(int portNum) { 
          super(JCBParameters.NLS.getString("9"));
          icon= Toolkit.getDefaultToolkit().getImage(url);
          this.setIconImage(icon);
          this.setLayout(new FlowLayout());
          this.setBackground(new Color(200, 238, 200));
          hello= new Label(JCBParameters.NLS.getString("8") + ' ' + portNum);
          hello.setFont(new Font("Helvetica", Font.BOLD, 22));
          hello.setForeground(Color.blue);
          hello.setBackground(new Color(200, 238, 200));
          this.add(hello);
          logo= new JCBLogo(this);
          logo.setBackground(new Color(150, 200, 150));
          this.add(logo);
          exit= new Button(JCBParameters.NLS.getString("?"));
          exit.setForeground(Color.red);
          exit.setBackground(new Color(200, 238, 200));
          this.add(exit);
          exit.addActionListener(this);
          wl= new JCSWindowListener(this);
          addWindowListener(wl);
      } //constructor

      public void actionPerformed(ActionEvent ae) {
          String arg= ae.getActionCommand();
          if (arg == null) return;
          if (arg == JCBParameters.NLS.getString("?")) { exit(); return; }
      } //actionPerformed

      public synchronized void display() {
          setResizable(true);
          pack();
          setSize(470, 200);
          setVisible(true);
      }

      public void exit() {
          dispose();
          JCSupplierImpl.exit();
      }

      private static final class JCSWindowListener extends WindowAdapter {
          WelcomeWindow parent;
          JCSWindowListener(WelcomeWindow parent) { this.parent=parent; }
          public void windowClosing(WindowEvent e) { parent.exit(); }
      } //end class JCSWindowListener

      private static final class JCBLogo extends Panel {
          WelcomeWindow parent;
          JCBLogo(WelcomeWindow parent) { this.parent=parent; }
          public Dimension getMinimumSize() { return new Dimension(121, 91); }
          public Dimension getPreferredSize() { return this.getMinimumSize(); }
          public void paint(Graphics g) { g.drawImage(parent.icon, 0, 0, 121, 91, null); }
      } //end class JCBLogo
  } //end of class WelcomeWindow
} // end of JCSupplierImpl
