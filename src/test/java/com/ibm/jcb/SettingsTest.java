/*
 * Each test writes an edited copy of the project's settings file into a fresh temporary directory,
 * laid out as a class path entry, and starts a supplier in a child JVM that reads it. The tests
 * then check the supplier's behaviour from outside, through the port it reports, the kernel's
 * socket tables, proxy class files left on disk, or its standard error.
 */
package com.ibm.jcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Pattern;
import org.junit.Test;

/** Suppliers and clients in child JVMs whose settings come first on the class path. */
public class SettingsTest {

	/** A directory with the project's settings file, the given keys and values changed. */
	static File settings(String... changes) throws Exception {
		// The built copy under target/classes is the base, so the build must have run first. Keys
		// not named in the changes keep their project values.
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("target/classes/com/ibm/jcb/resources/JCB.properties")) {
			p.load(in);
		}
		// Changes come as key and value pairs, so settings("LOOPBACK", "true") sets one key. An
		// odd count throws ArrayIndexOutOfBoundsException on the last key, and no changes gives an
		// unchanged copy.
		for (int i = 0; i < changes.length; i += 2) {
			p.setProperty(changes[i], changes[i + 1]);
		}
		File dir = Files.createTempDirectory("settings").toFile();
		// The file goes under the same package path the resources have, so a class path lookup of
		// that resource finds this copy.
		File file = new File(dir, "com/ibm/jcb/resources/JCB.properties");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
		return dir;
	}

	@Test
	public void proxyClassPathLoopbackAndPorts() throws Exception {
		File proxies = Files.createTempDirectory("proxies").toFile();
		int port = ChildJvm.freePort();
		// A range of 0 with a fixed port lets the test expect exactly that port back.
		File settings = settings("PROXY_CLASS_PATH", proxies.getPath(), "LOOPBACK", "true", "JC_SUPPLIER_PORT", "" + port, "JC_SUPPLIER_PORT_RANGE", "0");
		try (ChildJvm supplier = ChildJvm.supplier(settings)) {
			assertEquals(port, supplier.port());
			// listening on 127.0.0.1, which the IPv6 table shows as ::ffff:127.0.0.1
			String tcp = new String(Files.readAllBytes(Paths.get("/proc/net/tcp"))) + new String(Files.readAllBytes(Paths.get("/proc/net/tcp6")));
			// Linux kernel tables list the local address and port in hex, so port 8080 is matched
			// as 1F90.
			assertTrue(tcp, Pattern.compile(String.format("0100007F:%04X [0-9A-F]+:0000 0A", port)).matcher(tcp).find());
			// port 0: the broker scans the ports of its settings
			assertTrue(ChildJvm.run(settings, "com.ibm.jcb.ReadmeClient", "127.0.0.1", "0").contains("\n1\n"));
			// the starter gets a remote exception, whose proxy it writes too
			ChildJvm.run(settings, "-Djcb.logfile.remote=/nonexistent/app.log", "com.ibm.jcb.util.RemoteApplicationStarter", "127.0.0.1", "" + port, "Main");
		}
		// These files exist only after the supplier has closed, and a java.util class gets a proxy
		// under a leading "$" directory.
		assertTrue(new File(proxies, "$java/util/List$JCProxy.class").isFile());
		assertTrue(new File(proxies, "com/ibm/jcb/RuntimeJCBException$JCProxy.class").isFile());
	}

	@Test
	public void windowFallsBackToStandardErrorWithoutDisplay() throws Exception {
		// With no display available, window messages should fall back to standard error without an
		// exception.
		try (ChildJvm supplier = ChildJvm.supplier(settings("WINDOW_MESSAGES", "true"), "-Djava.awt.headless=true")) {
			assertTrue(ChildJvm.run("com.ibm.jcb.ReadmeClient", "127.0.0.1", "" + supplier.port()).contains("\n1\n"));
			assertFalse(supplier.output(), supplier.output().contains("Exception"));
		}
	}

	@Test
	public void windowUnderDisplay() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null);
		int port = ChildJvm.freePort();
		File settings = settings("WINDOW_MESSAGES", "true", "JC_SUPPLIER_PORT", "" + port, "JC_SUPPLIER_PORT_RANGE", "0");
		// Built directly because the port is shown in a window, so it is fixed in the settings
		// beforehand.
		try (ChildJvm supplier = new ChildJvm(ChildJvm.classPath(settings), "com.ibm.jcb.JCSupplier")) {
			String client = "";
			// The client is retried up to 60 times at half-second steps, about 30 seconds, until
			// it prints 1.
			for (int i = 0; i < 60 && !client.contains("\n1\n"); i++) {
				Thread.sleep(500);
				client = ChildJvm.run("com.ibm.jcb.ReadmeClient", "127.0.0.1", "" + port);
			}
			assertTrue(client, client.contains("\n1\n"));
			assertTrue(supplier.process.isAlive());
			// the port is shown in the window, not on standard error
			assertFalse(supplier.output(), supplier.output().contains("Exception") || supplier.output().contains("available on port"));
		}
	}
}
