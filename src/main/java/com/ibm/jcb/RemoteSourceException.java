package com.ibm.jcb;

import com.ibm.jcbimpl.ErrHandler;
import com.ibm.jcbimpl.JCBParameters;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Contains an exception thrown by a remote method.
 * <p>
 * The source exception is included in the message and is shown by the
 * <code>printStackTrace</code> methods.
 * @see com.ibm.jcb.RuntimeJCBException
 */
public class RemoteSourceException extends RuntimeJCBException implements Serializable {
	private Throwable source;

	/**
	 * An empty RemoteSourceException constructor.
	 * @see com.ibm.jcb.RuntimeJCBException
	 */
	protected RemoteSourceException() {
	}

	/**
	 * Basic RemoteSourceException constructor.
	 * @param exception the source exception.
	 * @see com.ibm.jcb.RuntimeJCBException
	 */
	public RemoteSourceException(Throwable exception) {
		source = exception;
	}

	/**
	 * Constructs an exception with a message of its own and a source exception.
	 * @param  messageOnSelf  The message available via the method <code>getLastMessage()</code>.
	 * @param  exception      The source exception.
	 * @see com.ibm.jcb.RuntimeJCBException
	 * @see #getLastMessage()
	 */
	public RemoteSourceException(Throwable exception, String messageOnSelf) {
		super( messageOnSelf );
		source = exception;
	}

	/**
	 * Returns the message of this exception itself, without the source exception.
	 * @return The own message.
	 * @see com.ibm.jcb.RuntimeJCBException
	 */
	public String getLastMessage() {
		return super.getMessage();
	}

	public String getMessage() {
		if ( source == null ) return super.getMessage();

		String msg = super.getMessage() + "; " + JCBParameters.NLS.getString( "M" ) + JCBParameters.nl + '\t' + source.toString();
		if ( source instanceof InvocationTargetException ) msg += "; " + JCBParameters.NLS.getString( "N" ) + JCBParameters.nl + '\t' + ((InvocationTargetException) source).getTargetException().toString();
		return msg;
	}

	/**
	 * Returns the source exception.
	 */
	public Throwable getSourceException() {
		return source;
	}

	/**
	 * Returns the stack trace of the target of the source exception.
	 * @see com.ibm.jcb.RuntimeJCBException
	 */
	private String getSourceStack() {
		return ErrHandler.getStackTrace( ((InvocationTargetException) source).getTargetException() );
	}

	/**
	 * Prints the stack trace of the source exception.
	 * @see com.ibm.jcb.RuntimeJCBException
	 */
	public void printStackTrace() {
		if ( source == null ) super.printStackTrace();
		else                  source.printStackTrace();
	}

	/**
	 * Prints the stack trace of the source exception.
	 * @see com.ibm.jcb.RuntimeJCBException
	 */
	public void printStackTrace(PrintStream destination) {
		if ( source == null ) super.printStackTrace(destination);
		else                  source.printStackTrace(destination);
	}

	/**
	 * Prints the stack trace of the source exception.
	 * @see com.ibm.jcb.RuntimeJCBException
	 */
	public void printStackTrace(PrintWriter destination) {
		if ( source == null ) super.printStackTrace(destination);
		else                  source.printStackTrace(destination);
	}
}
