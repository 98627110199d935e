package com.cyderex.struts.actions;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the runtime host's redirect action, of which the units use the redirect
 * information: a registered jump from a unit ("model.unit") to a unit of another project, with
 * the parameters that cross over and what the origin request held.
 */
public class RedirectAction {

	public static final String REDIRECT_INFO = "com.cyderex.rtx.REDIRECT_INFO";

	public static class RedirectInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private String id;

		private String from;

		private String to;

		private Map crossContextParameters;

		private final Map originLocalContext;

		private final Map originRequestAttributes = new HashMap();

		private final Map requestAttributes = new HashMap();

		public RedirectInfo(String from, String to, Map crossContextParameters, Map originLocalContext) {
			this.from = from;
			this.to = to;
			this.crossContextParameters = crossContextParameters;
			this.originLocalContext = new HashMap(originLocalContext);
			this.originLocalContext.remove("HTTP_SERVLET_REQUEST");
			this.originLocalContext.remove("HTTP_SERVLET_RESPONSE");
			HttpServletRequest request = (HttpServletRequest) originLocalContext.get("HTTP_SERVLET_REQUEST");
			if (request != null) {
				for (Enumeration e = request.getAttributeNames(); e.hasMoreElements();) {
					String name = (String) e.nextElement();
					originRequestAttributes.put(name, request.getAttribute(name));
				}
			}
		}

		/** Keeps this redirect in the session under a new id and marks the context as redirected by it. */
		public void register(Map localContext, Map sessionContext) {
			int n = 1;
			while (sessionContext.containsKey("ri" + n)) {
				n++;
			}
			id = "ri" + n;
			sessionContext.put(id, this);
			localContext.put(REDIRECT_INFO, this);
		}

		/** Turns this redirect back to where it came from, now coming from newFrom with other parameters. */
		public void jumpBack(String newFrom, Map parameters) {
			this.to = this.from;
			this.from = newFrom;
			this.crossContextParameters = parameters;
		}

		public String getId() {
			return id;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		public Map getCrossContextParameters() {
			return crossContextParameters;
		}

		public Map getOriginLocalContext() {
			return originLocalContext;
		}

		public Map getOriginRequestAttributes() {
			return originRequestAttributes;
		}

		public Map getRequestAttributes() {
			return requestAttributes;
		}
	}
}
