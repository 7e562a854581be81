/*
 * Keeps one canonical proxy per pool id, target id and proxy class. Deserialization passes each
 * incoming proxy to checkIn, which returns the proxy already registered or registers the new one.
 * When java.lang.ref.WeakReference can be loaded reflectively, the Cache table stores values
 * through weak references, so collected proxies read as null and are skipped. checkOut takes a
 * pool's live proxies out of the table, reporting target id and weight pairs and calling remove$
 * on each when asked, then drops the pool's remaining keys. Both static methods synchronize on
 * RemoteProxies.
 */
package com.ibm.jcbimpl.transport;

import com.ibm.jcb.proxies.JCProxyExtension;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Used internally to marshall proxies from the Java virtual machine to the 
 * Java virtual machine for object graph integrity.
 */
public final class RemoteProxies {
    // holds values through weak references when java.lang.ref is available
    private static final class Cache extends Hashtable {
        /**
         * Stays null when the weak reference class or its members cannot be found, and the Cache
         * then acts as a plain Hashtable.
         */
        private static Class weakClass = null;
        private static Constructor weakConstructor;
        private static Object constructorArgs[];
        private static Method weakGet;
        private static Object getArgs[];

        static {
            try {
                weakClass = Class.forName("java.lang.ref.WeakReference");
                weakConstructor = weakClass.getConstructor(new Class [] { Object.class });
                constructorArgs = new Object [1];
                weakGet = weakClass.getMethod("get", new Class[]{});
                getArgs = new Object[] {};
            } catch (Throwable t) {
                weakClass = null;
            }
        }
        
        Cache() {
            super();
        }

        /**
         * Returns a snapshot of the live referents, leaving out references already cleared.
         */
        public Enumeration elements() {
            Enumeration e = super.elements();
            if (weakClass == null)
                return e;
            Vector v = new Vector();
            while (e.hasMoreElements()) {
                try {
                    Object o = weakGet.invoke(e.nextElement(), getArgs);
                    if (o != null)
                        v.addElement(o);
                } catch (Exception ex) {}
            }
            return v.elements();
        }

        /**
         * Unwraps the stored reference, so a collected proxy reads as null, just like a missing
         * key.
         */
        public Object get(Object key) {
            Object o = super.get(key);
            if (weakClass == null)
                return o;
            // unwrap the weak reference
            if (o == null)
                return null;
            try {
                return weakGet.invoke(o, getArgs);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Stores the value wrapped in a weak reference and returns the previous referent,
         * unwrapped, or null.
         */
        public Object put(Object key, Object value) {
            if (weakClass == null)
                return super.put(key, value);
            try {
                constructorArgs[0] = value;
                value = weakConstructor.newInstance(constructorArgs);
                constructorArgs[0] = null;
            } catch (Throwable t) {}
            Object o = super.put(key, value);
            if (o == null)
                return null;
            try {
                return weakGet.invoke(o, getArgs);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private final static class Key {
        private final long poolId;
        private final int targetId;
        private final Class proxyClass;
        private final int hashcode;

        /**
         * The hash is copied from the proxy, but equals compares only pool, target and exact
         * class, so a lookup matches only when the proxy's hashCode also agrees.
         */
        Key(JCProxyExtension proxy) {
            poolId = proxy.getPoolId$();
            targetId = proxy.getTargetId$();
            proxyClass = proxy.getClass();
            hashcode = proxy.hashCode();
        }

        public final boolean equals(Object o) {
            return ((o != null) && (o instanceof Key) 
                    && (poolId == ((Key)o).poolId
                    && targetId == ((Key)o).targetId
                    && proxyClass == ((Key)o).proxyClass));
        }

        public final int hashCode() {
            return hashcode;
        }
    }

    private final static Cache remoteProxies = new Cache();

    // returns the proxy already registered for the same pool and target,
    // registering the given one if there is none

    static synchronized final JCProxyExtension checkIn(JCProxyExtension proxy) {
        // A fresh Key is built for the lookup; only equal pool, target and class with the same
        // hash finds the registered proxy.
        JCProxyExtension memo = (JCProxyExtension)remoteProxies.get(new Key(proxy));
        if (memo != null) {
            return memo;
        }

        remoteProxies.put(new Key(proxy), proxy);
        return proxy;
    }

    // removes the proxies of a pool, returning their target ids and weights
    static final synchronized int[] checkOut(long poolId, boolean remove) {
        // Reserves two ints per entry, a target id followed by its weight, and i counts the slots
        // filled.
        int [] s = new int[2  * remoteProxies.size()];
        int i = 0;
        Enumeration e = remoteProxies.elements();
        while (e.hasMoreElements()) {
            JCProxyExtension proxy = null;

            try {
                proxy = (JCProxyExtension)e.nextElement();
            } catch (Throwable t) {
            }

            if (proxy == null) {
                continue;
            }

            // For example, pool 7 holding target 3 with weight 10 and target 5 with weight 4
            // yields {3,10,5,4}, in enumeration order.
            if (proxy.getPoolId$() == poolId) {
                s[i++] = proxy.getTargetId$();
                s[i++] = proxy.getWeight$();
                remoteProxies.remove(new Key(proxy));

                if (!remove) { // tell the table to let go, but don't tell 
                    //the remote
                    continue;
                }

                try {
                    proxy.remove$();
                } catch (Throwable t) { // any proxy failing to remove is 
                    //not a problem
                }
            }
        }

        // the proxies left of this pool were collected; drop their keys too
        for (Enumeration k = remoteProxies.keys(); k.hasMoreElements(); ) {
            Key key = (Key)k.nextElement();
            if (key.poolId == poolId)
                remoteProxies.remove(key);
        }

        // Copies only the i filled slots, so a pool with no live proxies returns an empty array.
        int [] r = new int[i];
        System.arraycopy(s, 0, r, 0, i); // trim unused slots
        return r;
    }
}
