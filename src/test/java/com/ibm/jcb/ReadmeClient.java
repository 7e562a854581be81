package com.ibm.jcb;

/** The README's client example, run as a program: java com.ibm.jcb.ReadmeClient host port. */
public class ReadmeClient {
	public static void main(String[] args) {
		JCBroker broker = JCBroker.getJCBroker(args[0], Integer.parseInt(args[1]));
		java.util.List list = (java.util.List) broker.create("java.util.List", "java.util.ArrayList", null, null, null);
		list.add("hello");
		System.out.println(list.size());
		broker.remove();
	}
}
