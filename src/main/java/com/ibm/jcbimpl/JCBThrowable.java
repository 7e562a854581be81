/*
 * Wraps an exception raised on a remote host so that printing its stack trace shows the remote
 * host and port, then the remote trace text, then the local trace text, each part set off by
 * strings from the JCBParameters.NLS bundle.
 */
package com.ibm.jcbimpl;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Throwable carrying the stack trace of an exception raised on a remote
 * host, together with the host, its port and the local stack trace.
 */
public class JCBThrowable extends Throwable {
  private final String remoteHost;
  private final int remotePort;
  private final String remoteStackTrace;
  private final String localStackTrace;

  public JCBThrowable(String message, String remoteHostname, int port,
		      String remoteSt, String localSt) {
    super(message);
    remoteHost = remoteHostname;
    remotePort = port;
    remoteStackTrace = remoteSt;
    localStackTrace = localSt;
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintStream stream) {
    // Holding the stream's monitor keeps the header and both traces together when other threads
    // print to the same stream; the PrintWriter overload does the same with the writer.
    synchronized (stream) {
      stream.print(JCBParameters.NLS.getString("3"));
      stream.print(' ');
      stream.print(remoteHost);
      stream.print(':');
      stream.print(remotePort);
      stream.println(JCBParameters.NLS.getString("4"));
      
      // The remote trace is written with print, not println, so any line break at its end must
      // already be part of the string.
      stream.print(remoteStackTrace);

      stream.println(JCBParameters.NLS.getString("2"));
      stream.print(localStackTrace);
    }
  }

  public void printStackTrace(PrintWriter writer) {
    synchronized (writer) {
      writer.print(JCBParameters.NLS.getString("3"));
      writer.print(' ');
      writer.print(remoteHost);
      writer.print(':');
      writer.print(remotePort);
      writer.println(JCBParameters.NLS.getString("4"));
      
      writer.print(remoteStackTrace);

      writer.println(JCBParameters.NLS.getString("2"));
      writer.print(localStackTrace);
    }
  }
}
