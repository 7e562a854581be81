package com.ibm.jcb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A program of the project in a child JVM, started as a user starts it from the command line. */
public final class ChildJvm implements AutoCloseable {
	static final String CLASS_PATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
		+ new File("target/test-classes").getAbsolutePath();

	final Process process;
	private final Thread reader;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Starts java with the class path given, or the project's when that is null. */
	public ChildJvm(String classPath, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(classPath == null ? CLASS_PATH : classPath);
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
		reader = new Thread(() -> {
			byte[] b = new byte[4096];
			try (InputStream in = process.getInputStream()) {
				for (int n; (n = in.read(b)) != -1; ) {
					synchronized (out) {
						out.write(b, 0, n);
					}
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/** The project's class path, after settingsDir when that is not null. */
	public static String classPath(File settingsDir) {
		return settingsDir == null ? CLASS_PATH : settingsDir + File.pathSeparator + CLASS_PATH;
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static String run(String... args) throws Exception {
		return run(null, args);
	}

	/** Runs a program to its end, at most a minute, and returns the exit code followed by the output. */
	public static String run(File settingsDir, String... args) throws Exception {
		try (ChildJvm jvm = new ChildJvm(classPath(settingsDir), args)) {
			jvm.process.waitFor(60, TimeUnit.SECONDS);
			jvm.reader.join(5000);
			return jvm.process.exitValue() + "\n" + jvm.output();
		}
	}

	/** Starts the supplier daemon as the README says, its settings in settingsDir when that is not null. */
	public static ChildJvm supplier(File settingsDir, String... options) throws Exception {
		String[] args = Arrays.copyOf(options, options.length + 1);
		args[options.length] = "com.ibm.jcb.JCSupplier";
		ChildJvm jvm = new ChildJvm(classPath(settingsDir), args);
		jvm.await("CBJ Supplier is now available on port \\d+");
		return jvm;
	}

	/** The port the supplier listens on. */
	public int port() throws Exception {
		Matcher m = await("available on port (\\d+)");
		return Integer.parseInt(m.group(1));
	}

	public String output() {
		synchronized (out) {
			return out.toString();
		}
	}

	/** Waits at most 30 seconds for the output to show the pattern. */
	public Matcher await(String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Matcher m = p.matcher(output());
			if (m.find()) {
				return m;
			}
		}
		throw new AssertionError("no " + regex + " in:\n" + output());
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
