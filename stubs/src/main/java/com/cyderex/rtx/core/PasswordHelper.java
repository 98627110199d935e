package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the runtime host's password decryption of descriptor passwords. The host's own
 * cipher is not available: this stand-in reads a crypted password as the Base64 form of its
 * UTF-8 text.
 */
public final class PasswordHelper {

	private PasswordHelper() {
	}

	public static String decrypt(String password, RTXService service) throws RTXException {
		try {
			return new String(Base64.getDecoder().decode(password.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new RTXException("Cannot decrypt the password of " + service.getId(), e);
		}
	}
}
