package com.ibm.jcbimpl;

import com.ibm.jcb.JCProxy;
import com.ibm.jcb.proxies.JCProxy_FixedPart;
import com.ibm.jcb.proxies.JCProxy_FixedPartSer;
import com.ibm.jcbimpl.transport.JCClassLoader;
import com.ibm.jcbimpl.transport.JCSupplierImpl;
import com.ibm.jcbimpl.transport.RemoteInvoker;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

final public class JCProxyGenerator implements Serializable {

	private static final void defineJCProxyMethod(RemoteInvoker remoteInvoker, Vector methods, Method method, boolean[] isProxy) throws InternalJCBException {
	}

	private static final void defineJCProxyThrowMethod(Vector methods, Method method) {
	}
	
	/** Tells whether method has the given name and parameter types. **/
	private static boolean equate(String name, Class[] paramTypes, Method method) {
		if (!name.equals(method.getName())) return false;
		Class[] cparams = method.getParameterTypes();
		if (paramTypes.length != cparams.length) return false;
		for (int i=0; i<paramTypes.length; i++)
			if (paramTypes[i] != cparams[i]) return false;
		return true;
	}
	
	/** Adds a proxy method that forwards the call through JCProxyKernel.remoteInvoke. **/
	private static void genCode(RemoteInvoker remoteInvoker, ClassFile thisClass, Class returnType, String name, Class[] paramTypes, boolean[] isProxy) throws InternalJCBException {
		MemberInfo methodInfo = new MemberInfo(17, name, thisClass.desc(paramTypes, returnType), thisClass);	// public final
		thisClass.methods.addElement(methodInfo);
		CodeAttribute ca = methodInfo.ca;

		// Allocates local variables.

		int npara = paramTypes.length;
		int nslot = argSlots(paramTypes);
		ca.maxStack = 14;
		ca.maxLocals = (short)(npara == 0 ? 3 : nslot + 5);

		// Fetches the remote invoker when not yet set.

		ca.put((byte) 42);						// aload_0
		ca.put((byte) -76);						// getfield
		ca.put((byte) 9, thisClass.thisClass, "rinvoker", "Ljava/lang/Object;");
		int fc = ca.codeLength;
		ca.put((byte) -57);						// ifnonnull
		ca.pad(2);								// patch (fc)

		ca.put((byte) 42);						// aload_0
		ca.put((byte) 42);						// aload_0
		ca.put((byte) -76);						// getfield
		ca.put((byte) 9, thisClass.thisClass, "poolId", "J");
		ca.put((byte) 42);						// aload_0
		ca.put((byte) -76);						// getfield
		ca.put((byte) 9, thisClass.thisClass, "port", "I");
		ca.put((byte) -72);						// invokestatic
		ca.put((byte) 10, "com/ibm/jcb/proxies/JCProxyKernel", "getRemoteInvoker", "(JI)Ljava/lang/Object;");
		ca.put((byte) -75);						// putfield
		ca.put((byte) 9, thisClass.thisClass, "rinvoker", "Ljava/lang/Object;");
		ca.put((short)(ca.codeLength - fc), fc+1);

		// Builds parameter signatures: [classes, values, ...
		
		if (npara != 0) {
			ca.ldc(npara);
			ca.put((byte) -67);					// anewarray
			ca.put((byte) 7, "java/lang/Class");
			for (int i=0; i<npara; i++) {
				ca.put((byte) 89);				// dup
				ca.ldc(i);
				if(paramTypes[i].isPrimitive()) {
					ca.put((byte) -78);			// getstatic
					ca.put((byte) 9, "java/lang/"+wrapper(paramTypes[i]), "TYPE", "Ljava/lang/Class;");
				}
				else {
					ca.ldc(paramTypes[i].getName());
					ca.put((byte) -72);			// invokestatic
					ca.put((byte) 10, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
				}
				ca.put((byte) 83);				// aastore
			}
			ca.move(nslot+2, (byte) 58);		// astore

			// Builds parameter values: [classes, values, values, ...

			ca.ldc(npara);
			ca.put((byte) -67);					// anewarray
			ca.put((byte) 7, "java/lang/Object");
			for (int i=0, slot=1; i<npara; slot+=slots(paramTypes[i]), i++) {
				ca.put((byte) 89);				// dup
				ca.ldc(i);
				if(paramTypes[i].isPrimitive()) {
					ca.put((byte) -69);			// new
					ca.put((byte) 7, "java/lang/"+wrapper(paramTypes[i]));
					ca.put((byte) 89);			// dup
					ca.move(slot, iop((byte) 21, paramTypes[i]));		// iload family
					ca.put((byte) -73);			// invokespecial
					ca.put((byte) 10, "java/lang/"+wrapper(paramTypes[i]), "<init>", '('+thisClass.desc(paramTypes[i])+")V");
				}
				else ca.move(slot, (byte) 25);	// aload
				ca.put((byte) 83);				// aastore
			}
			ca.move(nslot+3, (byte) 58);		// astore

			// Builds "local" indicator array: [classes, values, indicators]

			if (isProxy != null) {
				ca.ldc(npara);
				ca.put((byte) -68);				// newarray
				ca.put((byte) 4);				// boolean
				for (int i=0; i<npara; i++) {
					ca.put((byte) 89);			// dup
					ca.ldc(i);
					ca.ldc(isProxy[i] ? 1 : 0);
					ca.put((byte) 84);			// bastore
				}
				ca.move(nslot+4, (byte) 58);	// astore
			}
		}

		// Calls com.ibm.jcb.proxies.JCProxyKernel.remoteInvoke(...).

		ca.put((byte) 42);						// aload_0
		ca.put((byte) -76);						// getfield
		ca.put((byte) 9, thisClass.thisClass, "rinvoker", "Ljava/lang/Object;");
		ca.ldc(null);
		ca.ldc(0);
		ca.ldc(-1);
		ca.put((byte) 42);						// aload_0
		ca.put((byte) -76);						// getfield
		ca.put((byte) 9, thisClass.thisClass, "poolId", "J");
		ca.put((byte) 42);						// aload_0
		ca.put((byte) -76);						// getfield
		ca.put((byte) 9, thisClass.thisClass, "targetId", "I");
		ca.ldc(name);
		ca.put((byte) 42);						// aload_0
		ca.put((byte) -76);						// getfield
		ca.put((byte) 9, thisClass.thisClass, "masterClassName", "Ljava/lang/String;");
		if (npara != 0) {
			ca.move(nslot+2, (byte) 25);		// aload
			ca.move(nslot+3, (byte) 25);		// aload
			if (isProxy != null) ca.move(nslot+4, (byte) 25);
			else {
				ca.ldc(null);
			}
		}
		else {
			ca.ldc(null);
			ca.ldc(null);
			ca.ldc(null);
		}
		ca.ldc(returnType.getName());
		ca.put((byte) -72);						// invokestatic
		ca.put((byte) 10, "com/ibm/jcb/proxies/JCProxyKernel", "remoteInvoke", "(Ljava/lang/Object;Ljava/lang/String;BIJILjava/lang/String;Ljava/lang/String;[Ljava/lang/Class;[Ljava/lang/Object;[ZLjava/lang/String;)Ljava/lang/Object;");

		// Return and cast back the result.
		
		if (returnType == void.class) ca.put((byte) -79);		// return
		else if (returnType.isPrimitive()) {
			// Insert a null test for remote calls of primitive return types.
			ca.put((byte) -64);					// checkcast
			ca.put((byte) 7, "java/lang/"+wrapper(returnType));
			ca.move(nslot+2, (byte) 58);		// astore
			ca.move(nslot+2, (byte) 25);		// aload
			int ifls = ca.codeLength;
			ca.put((byte) -58);					// ifnull
			ca.pad(2);					// patch (ifls)

			// Gets the actual value (non-null).
			
			ca.move(nslot+2, (byte) 25);		// aload
			ca.put((byte) -74);					// invokevirtual
			ca.put((byte) 10, "java/lang/"+wrapper(returnType), returnType.getName()+"Value", thisClass.desc(null, returnType));
			ca.put(iop((byte) -84, returnType));	// ireturn family
			ca.put((short)(ca.codeLength - ifls), ifls+1);		// patch (ifls)

			// Creates a "fake" return value of primitive returnType when the result is null.
			loadnull(ca, returnType);
			ca.put(iop((byte) -84, returnType));	// ireturn family
		}
		else {
			ca.put((byte) -64);					// checkcast
			ca.put((byte) 7, returnType.getName().replace('.', '/'));
			ca.put((byte) -80);					// areturn
		}

		ca.trim();
	}

	/** Rewrites the proxy constructor: calls the super constructor with default arguments and sets className, masterClassName, local and targetId. **/
	private static void genInitCode(ClassFile thisClass, MemberInfo mi, String className, Class[] paramTypes, String masterClassName) {
		try {
			CodeAttribute ca = mi.ca;
			ca.maxLocals = 1;
			ca.maxStack = 4;
			ca.codeLength = 0;    	
			ca.put((byte) 42);					// aload_0
			if (paramTypes != null) {
				short argSize = 1;
				for (int i = 0; i<paramTypes.length; i++) {
					ca.put(const0(paramTypes[i]));
					argSize += slots(paramTypes[i]);
				}
				if (ca.maxStack < argSize) ca.maxStack = argSize;
				ca.put((byte) -73);				// invokespecial
				ca.put((byte) 10, thisClass.superClass, "<init>", thisClass.desc(paramTypes, void.class));
			}
			else {
				ca.put((byte) -73);				// invokespecial
				ca.put((byte) 10, thisClass.superClass, "<init>", "()V");
			}

			ca.put((byte) 42);					// aload_0
			ca.ldc(className);
			ca.put((byte) -75);					// putfield
			ca.put((byte) 9, thisClass.thisClass, "className", "Ljava/lang/String;");

			// Inserts masterClassName
			ca.put((byte) 42);					// aload_0
			ca.ldc(masterClassName);
			ca.put((byte) -75);					// putfield
			ca.put((byte) 9, thisClass.thisClass, "masterClassName", "Ljava/lang/String;");

			ca.put((byte) 42);					// aload_0
			ca.ldc(1);
			ca.put((byte) -75);					// putfield
			ca.put((byte) 9, thisClass.thisClass, "local", "Z");

			// Inserts targetId
			ca.put((byte) 42);					// aload_0
			ca.ldc(-1);
			ca.put((byte) -75);					// putfield
			ca.put((byte) 9, thisClass.thisClass, "targetId", "I");

			ca.put((byte) -79);					// return

			ca.trim();
		}
		catch (Throwable t) {
			System.err.println(JCBParameters.NLS.getString("!")+"=>" + JCBParameters.nl + '\t' + "JCProxyGenerator.genInitCode: Add instruction failure.");
		}
	}

	/** Adds a method whose body throws a RuntimeJCBException. **/
	private static void genThrowCode(ClassFile thisClass, Class returnType, String name, Class[] paramTypes) {
		MemberInfo methodInfo = new MemberInfo(17, name, thisClass.desc(paramTypes, returnType), thisClass);	// public final
		thisClass.methods.addElement(methodInfo);
		CodeAttribute ca = methodInfo.ca;

		ca.maxLocals = (short) (1+argSlots(paramTypes));
		ca.maxStack = 6;

		try {
			ca.put((byte) -69);					// new
			ca.put((byte) 7, "com/ibm/jcb/RuntimeJCBException");
			ca.put((byte) 89);					// dup
			ca.put((byte) -69);					// new
			ca.put((byte) 7, "java/lang/StringBuffer");
			ca.put((byte) 89);					// dup
			ca.put((byte) -78);					// getstatic
			ca.put((byte) 9, "com/ibm/jcb/proxies/JCProxyKernel", "NLS", "Ljava/util/ResourceBundle;");				
			ca.ldc("\t");
			ca.put((byte) -74);					// invokevirtual
			ca.put((byte) 10, "java/util/ResourceBundle","getString","(Ljava/lang/String;)Ljava/lang/String;");			
			ca.put((byte) -73);					// invokespecial
			ca.put((byte) 10, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
			ca.ldc((int)' ');
			ca.put((byte) -74);					// invokevirtual
			ca.put((byte) 10, "java/lang/StringBuffer", "append", "(C)Ljava/lang/StringBuffer;");
			ca.ldc(name);
			ca.put((byte) -74);					// invokevirtual
			ca.put((byte) 10, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
			ca.ldc((int)'.');
			ca.put((byte) -74);					// invokevirtual
			ca.put((byte) 10, "java/lang/StringBuffer", "append", "(C)Ljava/lang/StringBuffer;");
			ca.put((byte) -74);					// invokevirtual
			ca.put((byte) 10, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
			ca.put((byte) -73);					// invokespecial
			ca.put((byte) 10, "com/ibm/jcb/RuntimeJCBException", "<init>", "(Ljava/lang/String;)V");
			ca.put((byte) -65);					// athrow
			ca.trim();
		}
		catch (Throwable t) {
			System.err.println(JCBParameters.NLS.getString("!")+"=>" + JCBParameters.nl + '\t' + "JCProxyGenerator.genThrowCode: Add instruction failure.");
		}

	}

	/** Returns the number of local slots the parameters take. **/
	private static int argSlots(Class[] paramTypes) {
		int n = 0;
		for (int i=0; i<paramTypes.length; i++) n += slots(paramTypes[i]);
		return n;
	}

	/** Returns the number of local slots a value of the type takes: two for a long or a double. **/
	private static int slots(Class type) {
		return (type == long.class || type == double.class) ? 2 : 1;
	}

	/** Returns the opcode pushing the default value of the given type. **/
	private static byte const0(Class c) {
		if (c == int.class || c == boolean.class || c == byte.class || c == char.class || c == short.class) return (byte) 3;	// iconst_0
		if (c == long.class) return (byte) 9;		// lconst_0
		if (c == double.class) return (byte) 14;	// dconst_0
		if (c == float.class) return (byte) 11;		// fconst_0
		return (byte) 1;							// aconst_null
	}
	
	private static Class[] getBestSuperCall(Class c) {
		// Picks the public or protected constructor without parameters, else the one with the fewest non-primitive parameters.

		Constructor[] ctor = c.getDeclaredConstructors();
		Class[] best = null;
		int primLen = Integer.MAX_VALUE;
		for (int i=0; i<ctor.length; i++) {
			int modifier = ctor[i].getModifiers();
			if (Modifier.isPublic(modifier) || Modifier.isProtected(modifier)) {
				Class[] params = ctor[i].getParameterTypes();
				if (params.length == 0) return params;
				int tmp = 0;
				for (int j=0; j<params.length; j++) {
					if(!params[j].isPrimitive()) tmp++;
				}
				if (tmp < primLen) {
					primLen = tmp;
					best = params;
				}
			}
		}
		return best;
	}

	private static String getSuperCallString(Class[] superCtorParamType) {
		// Not implemented.
		return null;
	}

	private static byte iop(byte base, Class type) {
		byte opCode;

		if (type == int.class || type == boolean.class || type == byte.class || type == char.class || type == short.class) opCode = 0;
		else if (type == long.class) opCode = 1;
		else if (type == double.class) opCode = 3;
		else if (type == float.class) opCode = 2;
		else opCode = 4;

		return (byte) (base + opCode);
	}

	private static String javaName(Class x) {
		// Not implemented.
		return null;
	}

	private static void loadnull(CodeAttribute ca, Class type) {
		if (type == int.class || type == byte.class || type == short.class) ca.ldc(-1);
		else if (type == boolean.class || type == char.class) ca.ldc(0);
		else if (type == long.class) ca.ldc(-1l);
		else if (type == double.class) ca.ldc(-1d);
		else if (type == float.class) ca.ldc(-1f);
		else ca.ldc(null);		// Object types get null.
	}

	private static String retNull(Class c) {	
		// Not implemented.
		return null;
	}

	private static String wrapper(Class type) {
		if (type == int.class) return "Integer";
		else if (type == boolean.class) return "Boolean";
		else if (type == byte.class) return "Byte";
		else if (type == char.class) return "Character";
		else if (type == long.class) return "Long";
		else if (type == short.class) return "Short";
		else if (type == double.class) return "Double";
		else if (type == float.class) return "Float";			
		System.err.println(JCBParameters.NLS.getString("!")+"=>" + JCBParameters.nl + '\t' + "JCProxyGenerator.wrapper: Class type not identified.");
		return null;
	}

	/** Not implemented. **/ 
	private static final void writeFixedSource(Vector patches, String switches, String className, Class superClass, String superClassName, String ext) {
	}

	/**
	 * Create a JCProxy by ClassFile (bytes) modification.
	 */
	public final static Class writeJCProxy(RemoteInvoker remoteInvoker, String outputDirectory, String masterClassName, String superClassName, String interfaceName) throws InternalJCBException {
		Class jfind = null;
		try {
			jfind = JCSupplierImpl.loadClass(remoteInvoker, masterClassName);
		}
		catch (ClassNotFoundException e) {
			throw new InternalJCBException(1, e,  JCBParameters.NLS.getString("\u0004") + ' ' + masterClassName);
		}
		if (!jfind.isInterface()) {
			// The first non-serializable ancestor must have a public or protected no-arg constructor.
			for (Class c=jfind; ; c=c.getSuperclass()) {
				if (!Serializable.class.isAssignableFrom(c)) {
					try {
						if ((c.getDeclaredConstructor().getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED)) == 0) throw new NoSuchMethodException();
						break;
					}
					catch (NoSuchMethodException e) {
						throw new InternalJCBException(1, null, JCBParameters.NLS.getString("E") + ' ' + c.getName());
					}
				}
			}
		}

		// Loads super class.
		Class superClazz = null;
		try {
			superClazz = JCSupplierImpl.loadClass(remoteInvoker, superClassName);
		}
		catch (ClassNotFoundException e) {
			throw new InternalJCBException(1, e, JCBParameters.NLS.getString("\u0006") + ' ' + superClassName);
		}

		// Converts masterClassName --> masterClassName$JCProxy and or masterClassName$JCProxy$interfaceName
		String proxyClassName = masterClassName+"$JCProxy";
		if(proxyClassName.startsWith("java")) proxyClassName = '$'+proxyClassName;
		if (interfaceName!=null) {
			int i = interfaceName.lastIndexOf('.');				// Converts java.util.HashMap to masterClassName$JCProxy$HashMap.
			proxyClassName += '$'+interfaceName.substring(i+1);
		}

		System.err.println(JCBParameters.NLS.getString("U") + ' ' + proxyClassName);
		int slash = proxyClassName.lastIndexOf('.');
		String simpleName = proxyClassName.substring(slash+1);
		String outputPath;
		if (slash != -1) {
			outputPath = outputDirectory + File.separator + proxyClassName.substring(0, slash).replace('.', File.separatorChar);
		}
		else outputPath = outputDirectory;

		ClassFile proxyClass = null;
		Long serialVersionUID = Long.getLong("CBJ_PROXY_SERIAL_VER");
		Class thisClass;
		String baseName;
		if (serialVersionUID == null) baseName = JCProxy_FixedPart.class.getName();
		else baseName = JCProxy_FixedPartSer.class.getName();
    
		try {
			proxyClass = ClassFile.getClassFile(baseName);
		}
		catch (Exception e) {
			throw new InternalJCBException(1, e, JCBParameters.NLS.getString("\u0006") + ' ' + baseName);
		}
		if (serialVersionUID == null) proxyClass.strip(true);
		else {
			proxyClass.strip(false);
			proxyClass.replaceLongCp(serialVersionUID.longValue(), 1122334455667788l);	
		}
		proxyClass.setName(proxyClassName);

		// Collects the interface methods; each must be matched by exactly one proxied method.

		Method[] interfaceMethods = null;
		String[] interfaceMethodsName = null;
		int[] implementedInterfaceMethod = null;
		if (interfaceName != null) {
			try {
				interfaceMethods = JCSupplierImpl.loadClass(remoteInvoker, interfaceName).getMethods();
				interfaceMethodsName = new String[interfaceMethods.length];
				implementedInterfaceMethod = new int[interfaceMethods.length];
				for (int i=0; i<interfaceMethods.length; i++) {
					interfaceMethodsName[i] = interfaceMethods[i].getName();	
					implementedInterfaceMethod[i] = 0;
				}
			}
			catch (ClassNotFoundException e) {
				throw new InternalJCBException(1, e, JCBParameters.NLS.getString("\u0004") + ' ' + interfaceName);
			}
		}
		
		// The master class must not be final.
		if (Modifier.isFinal(jfind.getModifiers())) throw new InternalJCBException(1, null, masterClassName + ' ' +  JCBParameters.NLS.getString("\u0019")); 

		if (jfind.isInterface()) proxyClass.addInterface(masterClassName);
		else proxyClass.setSuper(masterClassName);

		// Picks the super constructor called by the proxy constructor.
		Class[] superCtorParamType = getBestSuperCall(jfind);

		// Rewrites the first constructor.

		Vector methods = proxyClass.methods;
		int n = methods.size();
		short naname = proxyClass.findUTF8("<init>");
		for (int i = 0; i<n; i++) {
			MemberInfo m = (MemberInfo) methods.elementAt(i);
			if (m.nameIndex == naname ) {
				genInitCode(proxyClass, m, proxyClassName, superCtorParamType, masterClassName);
				break;
			}
		}

		// Adds a forwarding method for each public method of the master class.
		Method[] interfaceMethod = jfind.getMethods();
		for (int i=0; i<interfaceMethod.length; i++) {
			
			// Gets current method signature (name + params).
			
			String name = interfaceMethod[i].getName();
			Class[] paramTypes = interfaceMethod[i].getParameterTypes();
			if (Modifier.isStatic(interfaceMethod[i].getModifiers())) continue;

			// Skips the methods declared by java.lang.Object.
			// JDOC: getMethods returns public method of super classes or implemented interfaces.
			
			try {
				Object.class.getDeclaredMethod(name, paramTypes);
			}
			catch (Throwable notObjectMember) {
				
				// Verifies that the methods exists in the superClass.
				try {
					if (masterClassName != superClassName) superClazz.getMethod(name, paramTypes);
				}
				catch (NoSuchMethodException super_) {
					throw new InternalJCBException(1, null, JCBParameters.NLS.getString("\u001c") + ' '+superClazz.getName()+'#'+name);
				}

				if (interfaceName == null) {
					genCode(remoteInvoker, proxyClass, interfaceMethod[i].getReturnType(), name, paramTypes, null);
					continue;
				}

				// Analyses interface methods with JCProxy args against the overriden methods.

				boolean[] isProxy = new boolean[paramTypes.length];
				int found = 0;
				boolean isRemote = false;
				boolean interfaceImplProbe = false;
				int wanted = -1;

				for (int j=0; j<interfaceMethodsName.length; j++) {

					// Gets current method signature (from interfaceName).

					isRemote = false;
					interfaceImplProbe = false;
					Class[] iParamTypes = interfaceMethods[j].getParameterTypes();

					if (interfaceMethodsName[j].equals(name) && paramTypes.length == iParamTypes.length && !Modifier.isStatic(interfaceMethods[j].getModifiers())) {
						for (int k=0; k<paramTypes.length; k++) {
							if (paramTypes[k] == iParamTypes[k]) {
								isProxy[k] = false;
								continue;		
							}
							else if (JCProxy.class.isAssignableFrom(iParamTypes[k])) {
								if (!paramTypes[k].isPrimitive() && !paramTypes[k].isArray()) {
									isProxy[k] = true;
									interfaceImplProbe = true;
								}
								else {
									isRemote = true;
									break;
								}
							}
							else {
								isProxy[k] = false;
								isRemote = true;
								break;
							}
						}
						if (interfaceImplProbe && !isRemote)	{
							found++;
							wanted = j;
						}
					}
				}
				if (found > 1) throw new InternalJCBException(1, null, JCBParameters.NLS.getString("h") + ' ' + interfaceMethod[i]);
				if (found == 1) implementedInterfaceMethod[wanted]++;
				else isProxy = null;

				genCode(remoteInvoker, proxyClass, interfaceMethod[i].getReturnType(), name, paramTypes, isProxy);
			}
		}

		// Verifies that each interface method was matched exactly once.

		if (interfaceName != null) {
			for (int i=0; i<implementedInterfaceMethod.length; i++) {
				if (Modifier.isStatic(interfaceMethods[i].getModifiers())) continue;
				if (implementedInterfaceMethod[i] == 0) throw new InternalJCBException(1, null, JCBParameters.NLS.getString("f") + ' ' +interfaceMethods[i]);
				else if (implementedInterfaceMethod[i] > 1) throw new InternalJCBException(1, null, JCBParameters.NLS.getString("g") + ' ' +interfaceMethods[i]);
			}
		}

		// Overrides the non-public, non-private, non-final methods of the master class hierarchy with throwing methods.
		Vector forwardedInterfaceMethods = new Vector();
		for (Class classFind=jfind; classFind!=null && !classFind.isInterface(); classFind=classFind.getSuperclass()) {
			Method[] m = classFind.getDeclaredMethods();	// getMethods() can't retreive the instance methods of private and/or final classes. 
			for (int j=0; j<m.length; j++) {
				String name = m[j].getName();
				int modifier = m[j].getModifiers();
				// Final, public and private methods are only recorded, so that their overridden ancestors are skipped.
				if (Modifier.isFinal(modifier) || Modifier.isPublic(modifier) || Modifier.isPrivate(modifier)) {
					forwardedInterfaceMethods.addElement(m[j]);
					continue;
				}
				Class[] paramTypes = m[j].getParameterTypes();
				try {
					Object.class.getDeclaredMethod(name, paramTypes);
				}
				catch (Throwable notObjectMember) {
					boolean add = true;
					for (int x = 0; x<forwardedInterfaceMethods.size(); x++) {
						if (equate(name, paramTypes, (Method) forwardedInterfaceMethods.elementAt(x))) {
							add = false;
							break;
						}
					}
					if (add) {
						forwardedInterfaceMethods.addElement(m[j]);
						genThrowCode(proxyClass, m[j].getReturnType(), name, paramTypes);
					}
				}
			}
		}

		// Writes class file.

		if (outputDirectory != null) {
			try {
				File directory = new File(outputPath);

				if ((directory != null) && (!directory.exists())) directory.mkdirs();
				proxyClass.write(outputPath+File.separator+simpleName+".class");
			}
			catch (Exception e) {
				throw new InternalJCBException(2, e, JCBParameters.NLS.getString("!"));
			}
		}

		try {
			if (JCSupplierImpl.loader != null) {
				if (remoteInvoker == null) thisClass = ((JCClassLoader) JCSupplierImpl.loader).defineClass(proxyClass.getBytes(), null);
				else thisClass = ((JCClassLoader) remoteInvoker.loader).defineClass(proxyClass.getBytes(), null);
			}
			else thisClass = Class.forName(proxyClassName);
		}
		catch (Exception e) {
			throw new InternalJCBException(2, e, JCBParameters.NLS.getString(")") + ' ' + simpleName + ".class.");
		}

		return thisClass;
	}
}
