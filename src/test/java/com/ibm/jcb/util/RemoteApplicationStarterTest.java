/*
 * One supplier in a child JVM is shared by every test, and RemoteApplicationStarter runs as a
 * program against it, starting WriteArgs on the supplier's host. As the application runs on after
 * the starter returns, results are read from files it writes, which are polled for.
 */
package com.ibm.jcb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jcb.ChildJvm;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RemoteApplicationStarter run as a program against a supplier daemon in a child JVM. */
public class RemoteApplicationStarterTest {
	/**
	 * Set once before all tests and closed after them; tests must not stop it.
	 */
	static ChildJvm supplier;
	static String port;

	@BeforeClass
	public static void startSupplier() throws Exception {
		supplier = ChildJvm.supplier(null);
		port = "" + supplier.port();
	}

	@AfterClass
	public static void stopSupplier() {
		supplier.close();
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds, then reads. A file still missing makes
	 * readAllBytes throw.
	 */
	static String awaitFile(File f) throws Exception {
		for (int i = 0; i < 300 && !f.isFile(); i++) {
			Thread.sleep(100);
		}
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void startsTheApplicationOnTheSupplierHost() throws Exception {
		File args = new File(Files.createTempDirectory("app").toFile(), "args");
		// "b c" is one argument, but WriteArgs joins with spaces, so the file reads "a b c".
		String out = ChildJvm.run("com.ibm.jcb.util.RemoteApplicationStarter", "127.0.0.1", port, "com.ibm.jcb.util.WriteArgs", args.getPath(), "a", "b c");
		assertTrue(out, out.startsWith("0\n") && out.contains("Remote application has started"));
		assertEquals("a b c", awaitFile(args));
	}

	@Test
	public void applicationOutputGoesToTheLogFile() throws Exception {
		File dir = Files.createTempDirectory("app").toFile();
		File log = new File(dir, "app.log");
		File args = new File(dir, "args");
		String out = ChildJvm.run("-Djcb.logfile.remote=" + log, "com.ibm.jcb.util.RemoteApplicationStarter", "127.0.0.1", port, "com.ibm.jcb.util.WriteArgs", args.getPath());
		assertTrue(out, out.startsWith("0\n"));
		awaitFile(args);
		// The log file can exist before the application's line is written, so this polls up to 100
		// more times.
		for (int i = 0; i < 100 && !awaitFile(log).contains("WriteArgs wrote"); i++) {
			Thread.sleep(100);
		}
		assertEquals("WriteArgs wrote " + args + "\n", awaitFile(log));
	}

	@Test
	public void errorsExitWithOne() throws Exception {
		// A port that is not a number gets the usage message and exit code 1.
		String out = ChildJvm.run("com.ibm.jcb.util.RemoteApplicationStarter", "127.0.0.1", "port", "com.ibm.jcb.util.WriteArgs");
		assertTrue(out, out.startsWith("1\nusage: java com.ibm.jcb.util.RemoteApplicationStarter ipAddr port applClass"));
		// A log path in a missing directory makes the starter fail with exit code 1.
		out = ChildJvm.run("-Djcb.logfile.remote=/nonexistent/app.log", "com.ibm.jcb.util.RemoteApplicationStarter", "127.0.0.1", port, "com.ibm.jcb.util.WriteArgs", "x");
		assertTrue(out, out.startsWith("1\n") && out.contains("Log File not writable: /nonexistent/app.log"));
	}
}
