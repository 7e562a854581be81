package com.ibm.jcbimpl;

import com.ibm.jcb.JCApplicationListener;
import com.ibm.jcb.RemoteSourceException;
import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcbimpl.transport.JCBRemoteCall;
import com.ibm.jcbimpl.transport.JCSupplierImpl;
import com.ibm.jcbimpl.transport.RemoteInvoker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Manages some of the CBJ exceptions.
 */

public final class ErrHandler
{
	/**
	 * The listener is notified on a separate thread, so it cannot hold up the disconnecting
	 * caller.
	 */
	public static final void displayDisconnectedMessage(String ip, int port)
	{
		System.err.println(JCBParameters.NLS.getString("%") + ' ' + ip + ':' + port); // Disconnected from
		JCApplicationListener jcAppl = JCApplicationListener.getJCApplicationListener();
		if (jcAppl != null) {
			new ApplicationMessangerThread(jcAppl, 1, ip, port).start();
		}
	}

/**
 * Returns a String representation of the error.
 *
 * @param targetException The remote called thread's target exception.
 *
 * @return a String representation of the error
 */
	public static final String getStackTrace(Throwable targetException)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Throwable mostNestedException;
		// One wrapper level and then one InvocationTargetException are removed, so the trace
		// printed is the one thrown by the invoked code.
		if (targetException instanceof InternalJCBException) {
			mostNestedException = ((InternalJCBException)targetException).getSourceException();
		} else if (targetException instanceof RemoteSourceException) {
			mostNestedException = ((RemoteSourceException)targetException).getSourceException();
		} else {
			mostNestedException = targetException;
		}
		if (mostNestedException instanceof InvocationTargetException) {
			mostNestedException = ((InvocationTargetException)mostNestedException).getTargetException();
		}
		mostNestedException.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

/**
 * Handle an exception which has been caught by the remote method handler.
 *
 * @param invoker the remote invoker or null if there is no such call
 * @param ex the target exception that has been produced
 * @param methodName name of the method that was invoked
 * @param remote true if the call is remote
 *
 * @return The repackaged nested exception to be returned to the remote 
 * client. If there was no remote client, repackage the exception just to 
 * find out which it is.
 */
	public static final Throwable handleException(RemoteInvoker invoker, Throwable ex, String methodName, boolean remote)
	{
		RuntimeJCBException jcEx;
		// Non-JCB exceptions are wrapped only for remote calls. Local ones are returned unchanged.
		if (ex instanceof InternalJCBException) {
			jcEx = repack((InternalJCBException)ex);
		} else if (ex instanceof RuntimeJCBException) {
			jcEx = (RuntimeJCBException) ex;
		} else if (remote) {
			jcEx = new RemoteSourceException(ex, JCBParameters.NLS.getString("1")); // Target Exception during a remote invocation of method:
		} else {
			return ex;
		}
		if (remote && invoker != null) {
			// The remote trace and its prefix are set before the exception is sent, so the caller
			// can show where it failed on this side.
			jcEx.remoteStackTrace = getStackTrace(jcEx);
			jcEx.tracePrefix = JCBParameters.NLS.getString("3") + ' ' + JCSupplierImpl.ipAddr + JCBParameters.NLS.getString("4"); // [Remote trace from IPADDR]==>
			// A failure while handling an "E" call is not forwarded as another "E" call.
			if (!"E".equals(methodName)) {
				Object[] args = new Object[] {jcEx};
				Class[] params = new Class[] {jcEx.getClass()};
				JCBRemoteCall remCall = null;
				try {
					remCall  = new JCBRemoteCall(null, (byte)3, -1, 0L, 
						-1, "E", null, params, args, null);
				} catch (Throwable e2) {
					System.err.println(JCBParameters.NLS.getString("!") + "=>" + JCBParameters.nl + '\t' + "JCB ERROR in ErrHandler.handleError"); // Unexpected Exception/Error
					e2.printStackTrace();
				}
				try {
					invoker.remoteInvoke(remCall);
				} catch (Throwable e) {
					// If forwarding fails, the failure is thrown to the local caller instead.
					throw new RemoteSourceException(e, JCBParameters.NLS.getString("^")); // Cannot delegate the exception to the remote caller
				}
			}
		} else {
			// For local calls the original exception is returned, with one
			// InvocationTargetException removed.
			if (jcEx instanceof RemoteSourceException) {
				Throwable targetEx = ((RemoteSourceException)jcEx).getSourceException();
				if (targetEx instanceof InvocationTargetException) {
					return ((InvocationTargetException)targetEx).getTargetException();
				} else {
					return targetEx;
				}
			}
		}	
		return jcEx;
	}

/**
 * Get the end exception object from the remote site and convert it to an exception proxy.
 *
 * @param ex the repackaged exception originated from the remote supplier
 * @param invoker the remote invoker
 */
	public static final InternalJCBException handleRemoteException(RuntimeJCBException ex, RemoteInvoker invoker) {
		Throwable targetEx = null;
		if (ex instanceof RemoteSourceException) {
			Throwable remoteEx = ((RemoteSourceException)ex).getSourceException();
			if (remoteEx instanceof InvocationTargetException) {
				targetEx = ((InvocationTargetException)remoteEx).getTargetException();
			} else {
				targetEx = remoteEx;
			}
		} else {
			targetEx = ex;
		}
		// If no proxy or matching constructor is available, the original remote exception is kept.
		// Either result is wrapped with type 3.
		try {
			String exClassName = targetEx.getClass().getName();
			Class exProxy = JCSupplierImpl.getExceptionProxy(invoker, exClassName);
			// The exception proxy is expected to have the following constructor.
			Constructor con = exProxy.getConstructor(new Class[] 
				{String.class, String.class, Integer.TYPE, String.class, String.class});
			// Get a local stack trace to complete the one inherited by the remote site.
			String traces = getStackTrace(new Throwable());
			// Drops the first line, the "java.lang.Throwable" header, so only the local frames
			// remain. With no newline, the local part is empty.
			int ind = traces.indexOf(JCBParameters.nl);
			if (ind != -1) {
				traces = traces.substring(ind + JCBParameters.nl.length());
			} else {
				traces = "";
			}
			targetEx = (Throwable)con.newInstance(new Object[] {targetEx.getMessage(), 
				invoker.remoteHost, new Integer(invoker.remotePort), ex.remoteStackTrace, traces});
		} catch (Throwable e) {
			// keep the original exception if no exception proxy can be made
		}

		return new InternalJCBException(3, targetEx, null);
	}

/**
 * Unpack all the nested InternalJCBExceptions.
 *
 * @param ex the exception to unpack
 */
	public static final RuntimeJCBException repack(InternalJCBException ex) {
		InternalJCBException cause = ex;
		Throwable targetException = ex;
		// This walks to the innermost InternalJCBException. targetException ends as its source,
		// which is either null or not an InternalJCBException.
		while (targetException instanceof InternalJCBException) {
			cause = (InternalJCBException)targetException;
			targetException = ((InternalJCBException)targetException).getSourceException();
		}
		// Type 0 keeps only the message text, while type 1 keeps the source exception. Any other
		// type also prints a debugging trace.
		if (cause.type == 0) {
			return new RuntimeJCBException(cause.getMessage());
		} else if (cause.type == 1) {
			if (targetException != null) {
				return new RemoteSourceException(targetException, cause.getLastMessage());	
			} else {
				return new RuntimeJCBException(cause.getLastMessage());
			}
		} else {
			System.err.println(JCBParameters.NLS.getString("5") + JCBParameters.nl); // Debugging trace:
			cause.printStackTrace();
			return new RuntimeJCBException(cause.getMessage());
		}
	}

}
