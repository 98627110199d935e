package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's authorization codes: the code of a user name and password, as
 * sent in a SOAP request's Authorization header (the Base64 form of "user:password"), and its
 * check against the users of the application that serves the request (the manager in the
 * servlet context under "com.cyderex.struts.RTX"), through the host's login.
 */
public final class AuthorizationHelper {

	private AuthorizationHelper() {
	}

	public static String computeAuthorization(String username, String password) {
		String credentials = (username == null ? "" : username) + ":" + (password == null ? "" : password);
		return Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/** Checks the request's HTTP Basic authorization (header "Authorization: Basic code"). */
	public static void checkAuthorization(HttpServletRequest request) throws RTXException, WRSecurityException {
		String header = request.getHeader("Authorization");
		checkAuthorization(StringUtils.startsWithIgnoreCase(header, "Basic ") ? header.substring(6).trim() : null, request);
	}

	/** Fails unless the code names a user of the application with its password. */
	public static void checkAuthorization(String authorization, HttpServletRequest request) throws RTXException,
			WRSecurityException {
		if (StringUtils.isBlank(authorization)) {
			throw new WRSecurityException("Missing authorization");
		}
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(authorization.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new WRSecurityException("Invalid authorization");
		}
		RTXManager rtx = (RTXManager) request.getServletContext().getAttribute("com.cyderex.struts.RTX");
		if (credentials.indexOf(':') < 0 || rtx.getAuthenticationService().performLogin(StringUtils.substringBefore(credentials,
				":"), StringUtils.substringAfter(credentials, ":"), ContextFactory.createNewLocalContext(),
				ContextFactory.createNewSessionContext()) == null) {
			throw new WRSecurityException("Invalid user name or password");
		}
	}
}
