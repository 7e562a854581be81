package com.ibm.jcb.util;

import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcbimpl.JCBParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Starts a java application in a new JVM on this host, the JCSupplier host side of
 * com.ibm.jcb.util.RemoteApplicationStarter.
 */

public final class LocalApplicationStarter
{
	private LocalApplicationStarter()
	{
	}

/**
 * Start the java application with this JVM's Java application launcher and class path.
 *
 * @param applClass name of the java application class
 * @param args the args of the java application class
 * @param logFile the file, in LOG_PATH when that is set, that receives the application's
 * output; null leaves the output where this JVM's goes
 */

	public static final void exec(String applClass, String[] args, String logFile)
	{
		File launcher = new File(System.getProperty("java.home"), "bin" + File.separator + "java");
		if (!launcher.isFile())  launcher = new File(launcher.getPath() + ".exe");
		if (!launcher.isFile()) {
			throw new RuntimeJCBException(JCBParameters.NLS.getString("c")); // Cannot find a path to the Java application launcher
		}
		Vector command = new Vector();
		command.addElement(launcher.getPath());
		command.addElement("-cp");
		command.addElement(System.getProperty("java.class.path"));
		command.addElement(applClass);
		for (int i = 0; args != null && i < args.length; i++) {
			command.addElement(args[i]);
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		if (logFile == null) {
			builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
		} else {
			File log = JCBParameters.LOG_PATH == null ? new File(logFile) : new File(JCBParameters.LOG_PATH, logFile);
			try {
				new FileOutputStream(log).close();
			} catch (IOException e) {
				throw new RuntimeJCBException(JCBParameters.NLS.getString("e") + ' ' + log.getPath()); // Log File not writable:
			}
			builder.redirectErrorStream(true).redirectOutput(log);
		}
		try {
			builder.start();
		} catch (IOException e) {
			throw new RuntimeJCBException(JCBParameters.NLS.getString("(") + ' ' + applClass); // Cannot start Java application
		}
	}
}
