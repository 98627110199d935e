package com.cyderex.struts;

import com.cyderex.rtx.core.ContextFactory;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the runtime host's request helper, kept in the servlet context under
 * "com.cyderex.struts.HTTP_REQUEST_HELPER": the absolute URL of the application of a request, and
 * the session context of a request, kept in its HTTP session under
 * "com.cyderex.struts.SESSION_CONTEXT".
 */
public class HttpRequestHelper {

	/** The scheme, host, port and context path of the request, e.g. "http://localhost:8080/app". */
	public String getAbsoluteURLContext(ServletContext servletContext, HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath();
	}

	/** The session context of the request's HTTP session, made (with the session) when there is none. */
	public Map locateSessionContext(HttpServletRequest request) {
		HttpSession session = request.getSession();
		synchronized (session) {
			Map sessionContext = (Map) session.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			if (sessionContext == null) {
				sessionContext = ContextFactory.createNewSessionContext();
				session.setAttribute("com.cyderex.struts.SESSION_CONTEXT", sessionContext);
			}
			return sessionContext;
		}
	}
}
