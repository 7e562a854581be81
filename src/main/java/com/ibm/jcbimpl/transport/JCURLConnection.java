/*
 * Serves the jcbresource protocol by fetching resources from a remote invoker. JCClassLoader
 * builds these URLs with toInternalURL, which puts the loader index in the port and the remote
 * URL's text in the path. The handler installed by setFactory opens a JCURLConnection, whose
 * constructor looks up the invoker by that port. getContent and getInputStream send the path
 * without its leading slash in a remote call and wrap byte array results in streams.
 */
package com.ibm.jcbimpl.transport;

import com.ibm.jcbimpl.JCBParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Permission;

public class JCURLConnection extends URLConnection {
    private RemoteInvoker rinvoker;

    protected JCURLConnection(URL url) {
        super(url);
        // the port of an internal URL holds the loader index
        rinvoker = JCClassLoader.getRemoteInvoker(url.getPort());
        // Marked connected at construction because each read is its own remote call, which is why
        // connect does nothing.
        connected = true;
    }

    public void connect() {
    }

    public Object getContent() throws IOException {
        Object obj = null;
        try {
            JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                           (byte) 3,
                                          -1, 0L, -1, "C", 
                                          url.getFile().substring(1), null, null, null);
            obj = rinvoker.remoteInvoke(remoteCall);
            if (obj != null) {
                if (obj instanceof byte [])
                    return new ByteArrayInputStream((byte [])obj);
                return obj;
            }
        } catch (Throwable t) {}
        // A null result or any failure of the remote call ends in this IOException.
        throw new IOException(JCBParameters.NLS.getString("`"));
    }

    public String getContentType() {
	return guessContentTypeFromName(url.getFile());
    }

    public InputStream getInputStream() throws IOException {
        Object obj = null;
        try {
            JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                           (byte) 3,
                                          -1, 0L, -1, "O", 
                                          url.getFile().substring(1), null, null, null);
            obj = rinvoker.remoteInvoke(remoteCall); 
            if (obj != null) {
                // A non-byte-array result throws ClassCastException, which is caught and turned
                // into the IOException below.
                return new ByteArrayInputStream((byte [])obj);
            }
        } catch (Throwable t) {}
        throw new IOException(JCBParameters.NLS.getString("`"));
    }

    public Permission getPermission() {
        return new SocketPermission(rinvoker.remoteHost 
                                + ":" + rinvoker.remotePort, "connect");
    }

    protected static void setFactory() {
        // setting the factory can fail, e.g. when one is already set;
        // such failures are silently ignored.
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Returning null for other protocols leaves them to the JVM's built-in
                    // handlers.
                    if (protocol.equals("jcbresource"))
                        return new JCBURLStreamHandler();
                    else
                        return null;
                }
            });
        } catch (Throwable t) {}
    }

    static URL toInternalURL(URL u, int index) throws MalformedURLException {
        return new URL("jcbresource", "+", index, "/" + u.toExternalForm());
    }

    // opens connections for the jcbresource protocol
    private static class JCBURLStreamHandler extends URLStreamHandler {
        protected URLConnection openConnection(URL u) {
            return new JCURLConnection(u);
        }
    }
}
