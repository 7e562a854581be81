package com.ibm.jcb;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A supplier started from code with no access; given a directory, a Controller refusing
 * "fail" and a parent class loader over that directory are set for the connections to come.
 */
public class ControlledSupplier {
	public static void main(String[] args) throws Exception {
		JCSupplier.startJCSupplier();
		if (args.length > 0) {
			JCSupplier.setJCAccessController(new Controller("fail"));
			JCSupplier.setParentClassLoader(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}));
		}
	}
}
