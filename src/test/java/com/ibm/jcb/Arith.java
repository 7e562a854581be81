package com.ibm.jcb;

import java.io.Serializable;

/** A master class whose methods take and return two-slot values. */
public class Arith implements Serializable {
	public long add(long a, double b, int c) {
		return a + (long) b + c;
	}

	public double half(double d) {
		return d / 2;
	}

	protected double scale(long a, double b) {
		return a * b;
	}
}
