/*
 * Defines classes and finds resources for remote connections, whose bytes come from the local
 * class path or are fetched from the remote side of a RemoteInvoker. A static master loader is
 * built when the class initializes, and each connection gets its own loader whose invoker is
 * stored in a static vector at the loader's index. loadClass tries, in order, classes already
 * loaded or shared, then the parent or system loader, then this loader's own remote side, then the
 * remote sides that share its classes. getResource and getResourceAsStream follow the same order.
 * When SHARED_CLASSES is on, every class defined here is recorded in a static table. Any loader
 * that picks up such a class adds its invoker to the defining loader's sharingInvokers, so that
 * the defining loader can later ask that remote as well.
 */
package com.ibm.jcbimpl.transport;

import com.ibm.jcb.RuntimeJCBException;
import com.ibm.jcbimpl.ClassFile;
import com.ibm.jcbimpl.JCBParameters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JCClassLoader extends ClassLoader {

    static {
        // Static initializers run in text order, so the jcbresource handler is registered before
        // the master loader below is constructed.
        JCURLConnection.setFactory();
    }
    /**
     * The master loader; connection loaders reuse its byte table when sharing is on, and fall back
     * to its loaded classes when sharing is off.
     */
    static final JCClassLoader loader = new JCClassLoader();

    private ClassLoader parent;
    /**
     * Class bytes keyed by class name; defineClass fills it only while sharing is on, and
     * connection loaders then use the master's table itself.
     */
    private Hashtable definedClassBytes;
    /**
     * Invoker of this loader's connection; it is null for the master and after disconnect, which
     * disables the remote lookups.
     */
    private RemoteInvoker rinvoker;
    /**
     * Position of this loader's invoker in rinvokers; it also becomes the port of internal
     * jcbresource URLs, and -1 marks the master or a disconnected loader.
     */
    private int index = -1;

    /**
     * Being static, it is created only when the master constructor runs with SHARED_CLASSES set,
     * and whether it is null is what switches every sharing path in this class on or off.
     */
    private static Hashtable sharedClasses; // not set for reconstructed loader
    /**
     * Invokers of other connections that have used a class defined by this loader, stored as both
     * key and value; it is null when sharing is off.
     */
    private Hashtable sharingInvokers;


    // remote invokers by loader index
    private static Vector rinvokers = new Vector();

    /**
     * Caches one ProtectionDomain per invoker, so repeated defineClass calls for the same remote
     * reuse the same domain and policy lookup.
     */
    private static Hashtable protectionDomains = new Hashtable();


    // construct the master loader
    private JCClassLoader() {
	definedClassBytes = new Hashtable(); 
	if (JCBParameters.SHARED_CLASSES) {
	    sharedClasses = new Hashtable();
	    sharingInvokers = new Hashtable();
	}
    }

    // construct a reconstructed loader
    JCClassLoader(RemoteInvoker rinvoker, String rinvokerId) {
	// The master is built during static initialization, so by the time any connection loader is
	// constructed, it is settled whether the sharing table exists.
	if (sharedClasses != null) {
	    // share the master's class bytes
	    definedClassBytes = loader.definedClassBytes; 
	    sharingInvokers = new Hashtable();
	} else {
	    definedClassBytes = new Hashtable();
	}
        // rinvokerId must parse as a decimal int, and insertElementAt needs the index to lie
        // between 0 and the vector's current size, otherwise it throws.
        index = Integer.parseInt(rinvokerId);
        rinvokers.insertElementAt(rinvoker, index); 
	this.rinvoker = rinvoker;
    }


    /**
     * Builds the domain from an http URL at the remote host and port with path "/" and no
     * certificates, granting whatever the installed Policy gives that code source; a null invoker
     * leaves the domain null.
     */
    public Class defineClass (byte[] b, RemoteInvoker rinvoker) throws MalformedURLException
    {
	ProtectionDomain pd = null;
	if (rinvoker != null) {
            pd = (ProtectionDomain)protectionDomains.get(rinvoker);
            if (pd == null) {
                CodeSource cx = new CodeSource(new URL("http", 
                                                       rinvoker.remoteHost, 
                                                       rinvoker.remotePort, 
                                                       "/"),
                                               (Certificate[])null);
                PermissionCollection perms = Policy.getPolicy().getPermissions(cx);
                pd = new ProtectionDomain(cx, perms);
                protectionDomains.put(rinvoker, pd);
            }
        }
	// Passing null as the name makes the JVM take the name from the class bytes, which getName
	// then returns for the sharing tables.
	Class cl = defineClass(null, b, 0, b.length, pd);
        String name = cl.getName();
	if (sharedClasses != null) {
	    sharedClasses.put(name, cl);
	    definedClassBytes.put(name, b);
        }
	return cl;
    }
    
    // stop using this remote loader
    void disconnect() {
	// Every shared class was defined by defineClass here, so its loader is a JCClassLoader and the
	// cast holds; the invoker is dropped from each such loader's sharing set.
	if (sharedClasses != null) {
            // remove rinvoker from all sharedclasses where used
            Enumeration e = sharedClasses.elements();
            while (e.hasMoreElements()) {
                ClassLoader l = ((Class)e.nextElement()).getClassLoader();
                ((JCClassLoader)l).sharingInvokers.remove(rinvoker);
            }
	}
	rinvoker = null;
	index = -1;
    }

    /**
     * Sizes the first buffer from available(), or 2048 bytes when that is zero, and grows it when
     * full. For example, with avail 100 and 110 bytes in the stream, the first read fills 100
     * bytes and a 16-byte probe gets 10 more. That gives a 220-byte buffer and avail set to 0, so
     * later fills just double it.
     */
    public static byte[] getBytesFromInputStream(InputStream is)
        throws IOException {
        int avail = is.available();
        byte content[];
        if (avail > 0) {
            content = new byte[avail];
        } else {
            content = new byte[2048];
        }
        int nread = 0;
        while (true) {
            int cur = is.read(content, nread, content.length - nread);
            if (cur == -1) {
                break;
            }
            nread += cur;
            if (nread == content.length) {
                // might be more to read
                if (avail > 0) {
                    // if we thought there was more, read another block
                    byte content2[] = new byte[16];
                    int cur2 = is.read(content2, 0, content2.length);
                    if (cur2 == -1) {
                        break;
                    }
                    nread += cur2;
                    byte content3[] = new byte[nread * 2];
                    System.arraycopy(content, 0, content3, 0, content.length);
                    System.arraycopy(content2, 0, content3, content.length, cur2);
                    content = content3;
                    avail = 0;
                } else {
                    byte content3[] = new byte[nread * 2];
                    System.arraycopy(content, 0, content3, 0, nread);
                    content = content3;
                }
            }
        }
        // Trims to exactly nread bytes; an empty stream yields a zero-length array, and a buffer
        // filled exactly is returned as is.
        if (nread != content.length) {
            byte content2[] = new byte[nread];
            System.arraycopy(content, 0, content2, 0, nread);
            content = content2;
        }
        return content;
    }

    /**
     * Bytes recorded by an earlier defineClass, possibly from another loader sharing the master's
     * table, are preferred over reading the class path.
     */
    public byte[] getClassBytes(String name)
        throws IOException, ClassNotFoundException {

        // the class may be available as it was defined earlier
        // through a loader sharing this table
        byte [] bytes = (byte [])definedClassBytes.get(name);

        if (bytes != null) {
            return bytes;
        } else {
            InputStream instream = ClassFile.findClassInPath(name);
            // The stream is closed even when reading it throws.
            try {
                bytes = getBytesFromInputStream(instream);
            } finally {
                instream.close();
            }
        }
        return bytes;
    }

    /**
     * The JCURLConnection constructor calls this with a URL's port; an index outside the vector
     * throws ArrayIndexOutOfBoundsException.
     */
    static RemoteInvoker getRemoteInvoker(int index) {
        return (RemoteInvoker)rinvokers.elementAt(index); 
    }

    public URL getResource(String res) {
        URL url = null;

        if (parent == null) {
            url = ClassLoader.getSystemResource(res);
        } else {
            url = parent.getResource(res);
        }
        if (url != null) {
            return url;
        }

        // skip applets
        if (rinvoker != null && !rinvoker.remoteIsApplet) {
            // Only a MalformedURLException escapes, as a RuntimeJCBException naming the resource;
            // any other failure is swallowed so the sharing invokers are still tried.
            try {
                JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                 (byte) 3,
                                -1, 0L, -1, "G", res, 
                                null, null, null);
                url = (URL)rinvoker.remoteInvoke(remoteCall, "JCBLoader");
                if (url != null) {
                    // Rewrites the remote URL into a jcbresource URL carrying this loader's index,
                    // so opening it reaches this loader's invoker.
                    return JCURLConnection.toInternalURL(url, index);
                }
            } catch (MalformedURLException e) {
                throw new RuntimeJCBException(JCBParameters.NLS.getString("a") + " " + res);
            } catch (Throwable e) {
            }
        }

        // now try all other remote servers with which we are sharing
        if (sharingInvokers == null || sharingInvokers.isEmpty()) {
            return null;
        }

        Enumeration e = sharingInvokers.keys();
        while (e.hasMoreElements()) {
            url = null;
            RemoteInvoker rinvoker2 = (RemoteInvoker)e.nextElement();

            // skip applets
            if (rinvoker2.remoteIsApplet) {
                continue;
            }

            try {
                JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                               (byte) 3,
                                              -1, 0L, -1, "G", res, 
                                              null, null, null);
                url = (URL)rinvoker2.remoteInvoke(remoteCall, "JCBLoader");
                if (url != null) {
                    JCClassLoader loader = (JCClassLoader)rinvoker2.loader;
                    // Uses the index of the loader belonging to the sharing invoker that answered,
                    // so the URL is served by that remote.
                    return JCURLConnection.toInternalURL(url, loader.index);
                }
            } catch (MalformedURLException ex) {
                throw new RuntimeJCBException(JCBParameters.NLS.getString("a") + " " + res);
            } catch (Throwable t) {
                url = null;
            }
        }
        return null;
    }

    /**
     * Same search order as getResource, but the remote bytes are wrapped directly in a stream, and
     * every remote failure is swallowed.
     */
    public InputStream getResourceAsStream(String res) {
        InputStream is = null;
        if (parent == null) {
            is = ClassLoader.getSystemResourceAsStream(res);
        } else {
            is = parent.getResourceAsStream(res);
        }
        if (is != null) {
            return is;
        }

        if (rinvoker != null && !rinvoker.remoteIsApplet) {
            try {
                JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                 (byte) 3,
                                -1, 0L, -1, "A", res, 
                                null, null, null);
                byte [] bytes = (byte [])rinvoker.remoteInvoke(remoteCall, "JCBLoader"); 
                if (bytes != null) {
                    is = new ByteArrayInputStream(bytes);
                    return is;
                }
            } catch (Throwable t) {
            }
        }

        // now try all other remote servers with which we are sharing
        if (sharingInvokers == null || sharingInvokers.isEmpty()) {
            return null;
        }

        Enumeration e = sharingInvokers.keys();
        while (e.hasMoreElements()) {
            is = null;
            RemoteInvoker rinvoker2 = (RemoteInvoker)e.nextElement();

            // skip applets
            if (rinvoker2.remoteIsApplet) {
                continue;
            }

            try {
                JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                               (byte) 3,
                                              -1, 0L, -1, "A", res, 
                                              null, null, null);
                byte [] bytes = (byte [])rinvoker2.remoteInvoke(remoteCall, "JCBLoader"); 
                if (bytes != null) {
                    is = new ByteArrayInputStream(bytes);
                    return is;
                }
            } catch (Throwable t) {
            }
        }
        return null;
    }


    protected Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException {


        // For an array name, counts the leading brackets and, for an object element, strips the L
        // and the semicolon and loads the element through this loader. For example, "[[Lp.Bar;"
        // gives dimCtr 2 and baseName "p.Bar", and an array with dimensions {0,0} yields the class
        // Bar[][]; primitive element arrays go to Class.forName.
        if (name.charAt(0) == '[') {
	    int dimCtr = 0;
	    do {
		dimCtr++;
	    } while (name.charAt(dimCtr) == '[');
	    if (name.charAt(dimCtr) == 'L') {
		String baseName = name.substring(dimCtr + 1, name.length() - 1);
		Class baseClass = loadClass(baseName, resolve);
		int [] dims = new int[dimCtr];
                return Array.newInstance(baseClass, dims).getClass();
	    } else {
		return Class.forName(name);
	    }
	}

        Class c = findLoadedClass(name);

        if (c == null) {
	    if (sharedClasses != null) {
		c = (Class)sharedClasses.get(name);

		// if it was there record the fact.
		if (c != null && rinvoker != null) {
		    // Records the requesting invoker in the defining loader, so that loader's later
		    // lookups also ask this connection's remote.
		    JCClassLoader loader = (JCClassLoader)(c.getClassLoader());
		    loader.sharingInvokers.put(rinvoker, rinvoker);
		}
	    } else {
                c = loader.findLoadedClass(name);
	    }
        }

        // try the parent loader, or the system loader if there is none
        if (c == null) {
            // With no parent, Class.forName uses this class's own loader. A NoClassDefFoundError
            // falls back to bytes from the table or class path, defined under this loader's
            // invoker, while a ClassNotFoundException leaves c null so the remote sides are tried.
            if (parent == null) {
                try {
                    c = Class.forName(name);
                } catch (NoClassDefFoundError ncdfe) {
                    try {
                        c = defineClass(getClassBytes(name), rinvoker);
                    } catch (IOException e2) {
                        c = null;
                    }
                } catch (ClassNotFoundException e) {
                    c = null;
                }
            } else {
                boolean errorReport = false;
                try {
                    // A parent returning null rather than throwing ends the lookup with
                    // ClassNotFoundException, without asking any remote side.
                    c = parent.loadClass(name);
		    if (c == null) errorReport = true;
                } catch (NoClassDefFoundError ncdfe) {
                    try {
                        c = defineClass(getClassBytes(name), rinvoker);
                    } catch (IOException e2) {
                        c = null;
                    }
                } catch (ClassNotFoundException e) {
                    c = null;
                }

		if (errorReport)
		    throw new ClassNotFoundException(name);
            }
        }

        // ask the own remote side for the class bytes
        if (c == null && rinvoker != null && !rinvoker.remoteIsApplet 
                && rinvoker.getJCAccessController().checkClassLoading()) {
            // This loader's own remote is asked only if it is not an applet and its access
            // controller allows class loading; failures are printed and leave c null.
            try {
                JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                               (byte) 3,
                                              -1, 0L, -1, "L", 
                                              name, null, null, "byte");
                byte [] bytes = (byte [])rinvoker.remoteInvoke(remoteCall, "JCBLoader");
                if (bytes != null) {
                    c = defineClass(bytes, rinvoker);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
	
	// The sharing invokers are tried one by one under the same applet and access checks; the loop
	// stops at the first class defined, and failures are skipped silently.
	if (c == null && sharingInvokers != null && !sharingInvokers.isEmpty()) {

            Enumeration e = sharingInvokers.keys();
            while (c == null && e.hasMoreElements()) {
                RemoteInvoker rinvoker2 = (RemoteInvoker)e.nextElement();

                if (rinvoker2.remoteIsApplet ||
		    !rinvoker2.getJCAccessController()
			      .checkClassLoading()) {
		    continue;
		}

                try {
		    JCBRemoteCall remoteCall = new JCBRemoteCall(null,
                                               (byte) 3,
                                              -1, 0L, -1, "L", 
                                              name, null, null, "byte");
                    byte [] bytes = (byte [])rinvoker2.remoteInvoke(remoteCall, "JCBLoader");
                    if (bytes != null) {
                        c = defineClass(bytes, rinvoker2);
                    }
		} catch (Throwable t) {
		}
	    }
	}

        if (c == null) {
            throw new ClassNotFoundException(name);
        }

        if (resolve) {
            resolveClass(c);
        }

        return c;
    }

    /**
     * A null parent makes lookups go through Class.forName and the system resource methods.
     */
    void setParent(ClassLoader parent) {
        this.parent = parent;
    }
}
