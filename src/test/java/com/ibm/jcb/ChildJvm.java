package com.ibm.jcb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a program of the project in a child JVM, as a user starts it from the command line. */
public final class ChildJvm {
	static final String CLASS_PATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
		+ new File("target/test-classes").getAbsolutePath();

	/** Starts java with the project's class path, after settingsDir when that is not null. */
	public static Process start(File settingsDir, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(settingsDir == null ? CLASS_PATH : settingsDir + File.pathSeparator + CLASS_PATH);
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** Runs to the end, at most a minute, and returns the exit code followed by the output. */
	public static String run(String... args) throws Exception {
		Process p = start(null, args);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = copy(p.getInputStream(), out);
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		reader.join(5000);
		return p.exitValue() + "\n" + out;
	}

	static Thread copy(InputStream in, ByteArrayOutputStream out) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				for (int n; (n = in.read(b)) != -1; ) {
					synchronized (out) {
						out.write(b, 0, n);
					}
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
