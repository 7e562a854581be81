/*
 * Runs a supplier that has the main classes and a directory of freshly compiled classes but not
 * the test classes. Any class one side lacks must therefore come over the connection. The tests
 * create Service, which only the client has, on the supplier. They load pkg.RemoteOnly from the
 * supplier into the client through a JCClassLoader. They also check that a client-side Controller
 * refusing class loading, or a parent class loader, changes where pkg.Refused comes from.
 */
package com.ibm.jcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.function.Supplier;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Classes crossing the wire: the supplier runs without the test classes, with classes of its own. */
public class ClassLoadingTest {
	static File remoteClasses;
	static ChildJvm supplier;
	static JCBroker broker;

	/** Compiles pkg.RemoteOnly, which reads its resource pkg/note.txt, and pkg.Refused into a new directory. */
	static File compileRemoteClasses() throws Exception {
		// Each call makes a new temporary directory, so AccessTest and this class do not share
		// files.
		File dir = Files.createTempDirectory("remote").toFile();
		File pkg = new File(dir, "pkg");
		pkg.mkdir();
		Files.write(new File(pkg, "note.txt").toPath(), "remote note".getBytes());
		Files.write(new File(pkg, "Refused.java").toPath(), "package pkg; public class Refused {}".getBytes());
		Files.write(new File(pkg, "RemoteOnly.java").toPath(), ("package pkg; public class RemoteOnly implements java.util.function.Supplier<String> {"
			+ " public String get() { try {"
			+ "  java.io.InputStream in = getClass().getResourceAsStream(\"note.txt\"); java.net.URL url = getClass().getResource(\"note.txt\");"
			+ "  return new java.util.Scanner(in).nextLine() + '|' + url.getProtocol() + '|' + new java.util.Scanner(url.openStream()).nextLine();"
			+ " } catch (java.io.IOException e) { throw new RuntimeException(e); } } }").getBytes());
		// A result of 0 means both sources compiled; with no output directory given, the class
		// files land next to the sources in pkg.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8",
			new File(pkg, "Refused.java").getPath(), new File(pkg, "RemoteOnly.java").getPath()));
		return dir;
	}

	@BeforeClass
	public static void connect() throws Exception {
		remoteClasses = compileRemoteClasses();
		// target/test-classes is left out, so Service is absent on the supplier.
		supplier = new ChildJvm(remoteClasses + File.pathSeparator + new File("target/classes").getAbsolutePath(), "com.ibm.jcb.JCSupplier");
		broker = JCBroker.getJCBroker("127.0.0.1", supplier.port());
	}

	@AfterClass
	public static void disconnect() {
		broker.remove();
		supplier.close();
	}

	@Test
	public void classOnlyTheClientHasIsCreatedOnTheSupplier() {
		// This works only if the supplier gets Service from the client, since its class path lacks
		// it.
		Service s = (Service) broker.create("com.ibm.jcb.Service", "com.ibm.jcb.Service", null, null, null);
		assertEquals("none", s.name());
	}

	@Test
	public void classOnlyTheSupplierHasWorksInTheClient() throws Exception {
		Class<?> c = broker.loadClass("pkg.RemoteOnly");
		assertTrue(c.getClassLoader() instanceof com.ibm.jcbimpl.transport.JCClassLoader);
		Object local = c.getDeclaredConstructor().newInstance();
		// "jcbresource" as the protocol shows the resource URL comes from the JCClassLoader, and
		// both the stream and the URL still read the note.
		assertEquals("remote note|jcbresource|remote note", ((Supplier<?>) local).get());
		assertTrue(JCSupplier.getJCProxy("pkg.RemoteOnly", local, null) instanceof JCProxy);
	}

	@Test
	public void clientControllerAndParentLoader() throws Exception {
		// This Controller refuses all class loading, so loadClass fails with a
		// ClassNotFoundException carrying the class name; the finally restores free access.
		broker.setJCAccessController(new Controller(null));
		try {
			broker.loadClass("pkg.Refused");
			fail("loaded from the supplier");
		} catch (ClassNotFoundException e) {
			assertEquals("pkg.Refused", e.getMessage());
		} finally {
			broker.setJCAccessController(JCSupplier.FREE_ACCESS);
		}
		// With a parent loader over the same directory, the class comes from that parent, checked
		// by its loader; the finally clears it for the other tests.
		ClassLoader parent = new URLClassLoader(new URL[] {remoteClasses.toURI().toURL()});
		broker.setParentClassLoader(parent);
		try {
			assertEquals(parent, broker.loadClass("pkg.Refused").getClassLoader());
		} finally {
			broker.setParentClassLoader(null);
		}
	}
}
