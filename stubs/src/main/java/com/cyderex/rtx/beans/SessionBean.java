package com.cyderex.rtx.beans;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the runtime host's session bean: a map that keeps itself in the session context
 * under its key, for as long as its duration says: a request's (removed when the request ends) or
 * a page's (kept for the next request, the page shown after it, and removed when that ends).
 */
public class SessionBean extends HashMap {

	private static final long serialVersionUID = 1L;

	private boolean requestDuration;

	private boolean pageDuration;

	private boolean shown;

	public SessionBean(String key, Map sessionContext) {
		sessionContext.put(key, this);
	}

	public void setRequestDuration(boolean requestDuration) {
		this.requestDuration = requestDuration;
	}

	public void setPageDuration(boolean pageDuration) {
		this.pageDuration = pageDuration;
	}

	/** Called by the host when a request ends: removes the session beans whose duration is over. */
	public static void requestEnded(Map sessionContext) {
		for (Iterator iter = sessionContext.values().iterator(); iter.hasNext();) {
			Object value = iter.next();
			if (value instanceof SessionBean) {
				SessionBean bean = (SessionBean) value;
				if (bean.requestDuration || bean.pageDuration && bean.shown) {
					iter.remove();
				}
				bean.shown = true;
			}
		}
	}
}
