package com.ibm.jcb.util;

import com.ibm.jcb.JCBroker;
import com.ibm.jcbimpl.JCBParameters;

/**
 * Utility to start a java application on a remote JCSupplier host defined by the
 * 'ipaddr' and 'port' parameters. The application class is started through
 * com.ibm.jcb.util.LocalApplicationStarter on the remote side.
 */

public final class RemoteApplicationStarter
{
	private RemoteApplicationStarter()
	{
	}

/**
 * Start the remote java application.
 *
 * @param args Values in option positional order:
 * <ul>
 * <li> 0: ipAddr (the IP address of the JCSupplier host where the application will start)
 * <li> 1: port (the port number of the JCSupplier host where the application will start)
 * <li> 2: javaAppl (the name of the java application class)
 * <li> 3..: appl args
 * </ul>
 */

	public static final void main(String[] args)
	{
		// usage(1) exits, so args[0] to args[2] are always present below.
		if (args.length < 3) {
			usage(1);
		}
		String ipAddr = args[0];
		int port = 0;
		try {
			port = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			// A non-numeric port ends the process here; start is never reached with the default 0.
			usage(1);
		}
		String javaAppl = args[2];
		// With exactly three args this is an empty array, not null, so the remote side always gets
		// a String[].
		String[] javaApplArgs = new String[args.length - 3];
		if (args.length > 3) {
			System.arraycopy(args, 3, javaApplArgs, 0, args.length - 3);
		}
		try {
			// The log file name comes from the jcb.logfile.remote system property and is null when
			// that property is unset.
			start(ipAddr, port, javaAppl, javaApplArgs, System.getProperty("jcb.logfile.remote"));
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.err.println(JCBParameters.NLS.getString("Y")); // remote application has started
		System.exit(0);
	}

/**
 * Start the remote java application without a log file.
 *
 * @param ipAddr IP address of the JCSupplier host where the application will start
 * @param port port number of the JCSupplier host where the application will start
 * @param javaAppl name of the java application class
 * @param javaApplArgs the args of the java application class
 */

	public static final void start(String ipAddr, int port, String javaAppl, String[] javaApplArgs)
	{
		start(ipAddr, port, javaAppl, javaApplArgs, null);
	}

/**
 * Start the remote java application.
 *
 * @param ipAddr IP address of the JCSupplier host where the application will start
 * @param port port number of the JCSupplier host where the application will start
 * @param javaAppl name of the java application class
 * @param javaApplArgs the args of the java application class
 * @param logFile the log file name passed to the remote side, or null
 */

	public static final void start(String ipAddr, int port, String javaAppl, String[] javaApplArgs, String logFile)
	{
		// A null argument list becomes an empty array so the call still matches the String[]
		// parameter.
		if (javaApplArgs == null)  javaApplArgs = new String [0];
		JCBroker jcBroker = JCBroker.getJCBroker(ipAddr, port);
		Object[] params = new Object[] { javaAppl, javaApplArgs, logFile };
		// The parameter types must stay String, String[], String, in the same order as params.
		try {
			jcBroker.invokeStatic("com.ibm.jcb.util.LocalApplicationStarter", "exec", 
				new Class[] { String.class, String[].class, String.class }, params);
		} finally {
			jcBroker.remove();
		}
	}

	private static void usage(int exitCode)
	{
		System.err.println(JCBParameters.NLS.getString("X")); // usage
		if (exitCode >= 0)  System.exit(exitCode);
	}
}
