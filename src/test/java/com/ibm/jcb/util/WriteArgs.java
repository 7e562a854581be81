package com.ibm.jcb.util;

import java.io.FileWriter;
import java.io.IOException;

/** An application for the starters: writes its other args to the file named first, and says so. */
public class WriteArgs {
	public static void main(String[] args) throws IOException {
		try (FileWriter out = new FileWriter(args[0] + ".tmp")) {
			out.write(String.join(" ", args).substring(args[0].length()).trim());
		}
		new java.io.File(args[0] + ".tmp").renameTo(new java.io.File(args[0]));
		System.out.println("WriteArgs wrote " + args[0]);
	}
}
