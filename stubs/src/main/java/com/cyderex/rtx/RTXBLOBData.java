package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's BLOB value: a named piece of binary content.
 */
public interface RTXBLOBData {

	String getName();

	long getLength();
}
