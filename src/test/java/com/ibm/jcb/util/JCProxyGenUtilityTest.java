/*
 * Each test runs the proxy generator in a child JVM, then loads the class file it wrote through a
 * new class loader over the output directory, which checks that the file verifies, is a JCProxy
 * and has a no-argument constructor. Generated method signatures, the "$" package prefix for
 * java.* targets and a serial version set by a system property are checked too.
 */
package com.ibm.jcb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jcb.Service;
import com.ibm.jcb.ChildJvm;
import com.ibm.jcb.JCProxy;
import java.io.File;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

public class JCProxyGenUtilityTest {

	/**
	 * Options go before the main class name so the child JVM takes them as its own options, such
	 * as -D properties. The generator's arguments follow as target class, master class, then
	 * output directory.
	 */
	private static Class<?> generate(File dir, String target, String master, String proxy, String... options) throws Exception {
		String[] args = new String[options.length + 4];
		System.arraycopy(options, 0, args, 0, options.length);
		System.arraycopy(new String[] {"com.ibm.jcb.util.JCProxyGenUtility", target, master, dir.getPath()}, 0, args, options.length, 4);
		String out = ChildJvm.run(args);
		assertTrue(out, out.startsWith("0\n") && out.contains("proxy class was generated successfully"));
		// a fresh loader verifies the written class file when it initializes the class
		URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, JCProxyGenUtilityTest.class.getClassLoader());
		// Passing true initializes the class, so a bad class file fails here.
		Class<?> c = Class.forName(proxy, true, loader);
		// The class must come from the directory, not the parent loader the lookup asks first.
		assertTrue(c.getClassLoader() == loader);
		assertTrue(c.getDeclaredConstructor().newInstance() instanceof JCProxy);
		return c;
	}

	@Test
	public void generatesLoadableProxies() throws Exception {
		File dir = Files.createTempDirectory("proxies").toFile();
		Class<?> list = generate(dir, "java.util.ArrayList", "java.util.List", "$java.util.List$JCProxy");
		assertTrue(List.class.isAssignableFrom(list));
		assertTrue(new File(dir, "$java/util/List$JCProxy.class").isFile());
		Class<?> arith = generate(dir, "com.ibm.jcb.Service", "com.ibm.jcb.Service", "com.ibm.jcb.Service$JCProxy");
		assertEquals(Service.class, arith.getSuperclass());
		// getDeclaredMethod throws NoSuchMethodException if the proxy lacks a method with these
		// primitive parameter types.
		arith.getDeclaredMethod("add", long.class, double.class, int.class);
		arith.getDeclaredMethod("scale", long.class, double.class);
	}

	@Test
	public void serialVersionUidComesFromTheProperty() throws Exception {
		File dir = Files.createTempDirectory("proxies").toFile();
		// The value reaches the generator as a system property of its JVM.
		Class<?> c = generate(dir, "com.ibm.jcb.Service", "com.ibm.jcb.Service", "com.ibm.jcb.Service$JCProxy", "-DCBJ_PROXY_SERIAL_VER=4242");
		assertEquals(4242L, ObjectStreamClass.lookup(c).getSerialVersionUID());
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		String out = ChildJvm.run("com.ibm.jcb.util.JCProxyGenUtility", "java.util.ArrayList");
		// A single argument makes the generator print its usage and exit with 1.
		assertTrue(out, out.startsWith("1\nusage: java com.ibm.jcb.util.JCProxyGenUtility targetClass proxyClass proxyClassPath"));
	}
}
