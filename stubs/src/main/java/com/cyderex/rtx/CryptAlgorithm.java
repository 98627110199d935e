package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's one-way encryption of password attributes.
 */
public interface CryptAlgorithm {

	String encrypt(String value);
}
