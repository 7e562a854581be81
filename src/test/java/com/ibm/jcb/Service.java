/*
 * A serializable class the tests create on the supplier and call through proxies, with methods for
 * each kind of argument, return or failure they check. Its name is set once by the constructor,
 * which lets a test tell which constructor or factory built an instance.
 */
package com.ibm.jcb;

import java.io.Serializable;

/** A master class for the tests: its methods run on the supplier. */
public class Service implements Serializable {
	private final String name;

	public Service() {
		this("none");
	}

	public Service(String name) {
		this.name = name;
	}

	public Service(int number) {
		this("int " + number);
	}

	public static Service named(String name) {
		return new Service(name);
	}

	public String name() {
		return name;
	}

	public long add(long a, double b, int c) {
		// The double is truncated toward zero before the sum, so 1, 2.5 and 3 give 6.
		return a + (long) b + c;
	}

	protected double scale(long a, double b) {
		return a * b;
	}

	public boolean not(boolean b) {
		return !b;
	}

	public char next(char c) {
		// The char is promoted to int, and the cast back gives the next one, 'a' to 'b'.
		return (char) (c + 1);
	}

	public Object echo(Object o) {
		return o;
	}

	public String[] split(String s) {
		return s.split(",");
	}

	public int[] lengths(String[] s) {
		int[] lengths = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			lengths[i] = s[i].length();
		}
		return lengths;
	}

	public int eventId(java.awt.AWTEvent e) {
		return e.getID();
	}

	public int actionId(java.awt.event.ActionEvent e) {
		return e.getID();
	}

	public int addTo(java.util.List<Object> list, Object o) {
		// When list is a proxy of a client object, add and size run back in the client.
		list.add(o);
		return list.size();
	}

	/** Lets the JCRemoteCaller's side refuse the method "fail" and load classes from dir. */
	public void restrict(JCRemoteCaller caller, String dir) throws java.io.IOException {
		// The setters act on the connection that caller belongs to.
		caller.setJCAccessController(new Controller("fail"));
		caller.setParentClassLoader(new java.net.URLClassLoader(new java.net.URL[] {new java.io.File(dir).toURI().toURL()}));
	}

	public void fail(String message) {
		throw new IllegalStateException(message);
	}
}
