package com.cyderex.struts;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the runtime host's request helper, kept in the servlet context under
 * "com.cyderex.struts.HTTP_REQUEST_HELPER": the absolute URL of the application of a request.
 */
public class HttpRequestHelper {

	/** The scheme, host, port and context path of the request, e.g. "http://localhost:8080/app". */
	public String getAbsoluteURLContext(ServletContext servletContext, HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
				+ request.getContextPath();
	}
}
