package com.ibm.jcb;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * An exception thrown by JCB.
 * <p>
 * If <code>tracePrefix</code> is set, the stack trace methods print it followed by
 * <code>remoteStackTrace</code> instead of the local stack trace.
 */
public class RuntimeJCBException extends RuntimeException implements Serializable {
	public String tracePrefix;
	public String remoteStackTrace;

	/**
	 * An empty RuntimeJCBException constructor.
	 */
	public RuntimeJCBException() {
	}

	/**
	 * A basic RuntimeJCBException constructor.
	 */
	public RuntimeJCBException(String messageOnSelf) {
		super(messageOnSelf);
	}

	/**
	 * Prints the stack trace for this object to the standard error output stream.
	 */
	public void printStackTrace() {
		if ( tracePrefix == null )				super.printStackTrace();
		else if ( remoteStackTrace != null ) {	System.err.println( tracePrefix );
												System.err.print( remoteStackTrace ); }
	}

	/**
	 * Prints the stack trace for this object to the specified print stream.
	 * @see #printStackTrace()
	 */
	public void printStackTrace(PrintStream s) {
		if ( tracePrefix == null )				super.printStackTrace(s);
		else if ( remoteStackTrace != null ) {	s.println( tracePrefix );
												s.print( remoteStackTrace ); }
	}

	/**
	 * Prints the stack trace for this object to the specified print writer.
	 * @see #printStackTrace()
	 */
	public void printStackTrace(PrintWriter s) {
		if ( tracePrefix == null )				super.printStackTrace(s);
		else if ( remoteStackTrace != null ) {	s.println( tracePrefix );
												s.print( remoteStackTrace ); }
	}
}
