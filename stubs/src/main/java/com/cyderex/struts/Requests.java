package com.cyderex.struts;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the runtime host's request helper: request attributes, and whether a request came
 * over a secure channel (HTTPS).
 */
public final class Requests {

	private Requests() {
	}

	/** Sets the attributes on the request, when there is one. */
	public static void setAttributes(HttpServletRequest request, Map attributes) {
		if (request == null || attributes == null) {
			return;
		}
		for (Iterator iter = attributes.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			request.setAttribute((String) entry.getKey(), entry.getValue());
		}
	}

	/** True when the request came over a secure channel (HTTPS). */
	public static boolean isSecure(HttpServletRequest request) {
		return request.isSecure();
	}
}
