package com.cyderex.struts;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the runtime host's authorization codes: the code of a user name and password, as
 * sent in a SOAP request's Authorization header (the Base64 form of "user:password").
 */
public final class AuthorizationHelper {

	private AuthorizationHelper() {
	}

	public static String computeAuthorization(String username, String password) {
		String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);
		return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}
}
