package com.cyderex.struts.servlets;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;

import java.util.Collection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's base of its servlets. The web application keeps the manager in
 * the servlet context under "com.cyderex.struts.RTX" and the request helper under
 * "com.cyderex.struts.HTTP_REQUEST_HELPER"; servletMapping is the path at which the servlet is
 * mapped, without slashes and wildcard ("/bpm/*" gives "bpm").
 */
public abstract class AbstractWRServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(AbstractWRServlet.class);

	protected String servletMapping;

	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
		ServletRegistration registration = getServletContext().getServletRegistration(getServletName());
		Collection mappings = registration == null ? null : registration.getMappings();
		if (mappings != null && !mappings.isEmpty()) {
			servletMapping = StringUtils.strip((String) mappings.iterator().next(), "/*");
		}
	}

	public RTXManager getRTXManager() {
		return (RTXManager) getServletContext().getAttribute("com.cyderex.struts.RTX");
	}

	public HttpRequestHelper getHttpRequestHelper() {
		return (HttpRequestHelper) getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
	}

	/** Asks clients and proxies to keep no copy of the answer. */
	protected void setNoCacheHeaders(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	protected void logError(String message, Throwable t) {
		log.error(message, t);
	}
}
