package com.cyderex.ws.wadl;

import com.cyderex.ws.rest.Method;

/**
 * Stand-in for the host library's WADL method: the HTTP method of a resource, its URL (with
 * {name} templates), request and response.
 */
public class WadlMethod {

	private final WadlService service;

	private final Method method;

	private final String url;

	private final WadlMessage request;

	private final WadlMessage response;

	public WadlMethod(WadlService service, Method method, String url, WadlMessage request, WadlMessage response) {
		this.service = service;
		this.method = method;
		this.url = url;
		this.request = request;
		this.response = response;
	}

	public WadlService getService() {
		return service;
	}

	public Method getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public WadlMessage getRequest() {
		return request;
	}

	public WadlMessage getResponse() {
		return response;
	}
}
