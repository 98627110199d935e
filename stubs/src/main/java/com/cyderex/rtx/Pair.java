package com.cyderex.rtx;

import org.apache.commons.lang.ObjectUtils;

/**
 * Stand-in for the runtime host's pair of values. Pairs of equal values are equal (either value
 * may be null).
 */
public class Pair<A, B> {

	public A first;

	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public boolean equals(Object o) {
		return o instanceof Pair && ObjectUtils.equals(first, ((Pair) o).first) && ObjectUtils.equals(second, ((Pair) o).second);
	}

	public int hashCode() {
		return ObjectUtils.hashCode(first) * 31 + ObjectUtils.hashCode(second);
	}

	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
