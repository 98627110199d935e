package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's pair of values.
 */
public class Pair {

	public Object first;

	public Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}
}
