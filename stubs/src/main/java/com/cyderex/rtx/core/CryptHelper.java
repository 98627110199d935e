package com.cyderex.rtx.core;

import com.cyderex.rtx.CryptAlgorithm;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the runtime host's encryption helper: the algorithms are the JDK's message
 * digests (e.g. SHA-256), giving the hex digest of a value's UTF-8 bytes.
 */
public final class CryptHelper {

	private CryptHelper() {
	}

	/** The algorithm of this name, or null when the JDK has no such digest. */
	public static CryptAlgorithm getCryptAlgorithm(final String name) {
		try {
			MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return new CryptAlgorithm() {
			public String encrypt(String value) {
				try {
					byte[] digest = MessageDigest.getInstance(name).digest(value.getBytes("UTF-8"));
					return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
				} catch (NoSuchAlgorithmException e) {
					throw new IllegalStateException(e);
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}
}
