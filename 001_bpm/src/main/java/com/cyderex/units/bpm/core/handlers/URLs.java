/*
 * Builds the URL of an activity instance's control view from the absolute application context URL,
 * a slash, a module path and ".do". The group is the instance's own group if it has one, otherwise
 * the first group linked to its activity type; the module is that group's default module. A null
 * base URL gives "", a missing group or module gives the bare base URL, and any exception is
 * logged and turned into "".
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.units.bpm.core.BPHelper;

import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class URLs {
	public static String getControlViewURL(
        Object activityInstance, 
        Map localContext,
        RTXService service
    ) throws RTXException {
        BPHelper bpHelper = new BPHelper(service);
        try {
	        RTXManager rtx = service.getManager();
	        String baseURL = computeBaseURL(localContext, rtx);
	        if (baseURL == null) {
	            return "";
	        }
	        // Fallback group: the first element of the activity type's group collection, so which
	        // one is chosen depends on that collection's iteration order.
	        Object group = bpHelper.getConnectedObject(activityInstance, "activityInstance2Group");
	        if (group == null) {
	            Object activityType = bpHelper.getActivityType(activityInstance);
                Collection groups = bpHelper.getConnectedObjects(activityType, "activityType2Groups");
                if (!groups.isEmpty()) {
                    group = groups.iterator().next();
                }
	        }
	        if (group == null) {
	            return baseURL;
	        }
	        Object module = bpHelper.getConnectedObject(group, "Group2DefaultModule");
	        if (module == null) {
	            return baseURL;
	        }
	        String moduleId = BeanHelper.asString(bpHelper.getAttributeValue(module, "moduleID"));
	        // A blank URL name falls back to the module id. Example: module id "orders" with no
	        // URL name gives baseURL + "/orders.do".
	        String modulePath = StringUtils.defaultIfEmpty(bpHelper.ms.getURLName(moduleId), moduleId);
	        return new StringBuffer(baseURL
	        ).append("/"
	        ).append(modulePath
	        ).append(".do").toString();
        } catch (Exception e) {
            bpHelper.logError(
                new StringBuffer(
                    "Unable to compute control view URL for the activity instance '"
                ).append(activityInstance
                ).append("'"
                ).toString()
            , e);
            return "";
        }
    }
	
    /**
     * Looks up the servlet context in the application context and the request helper in its
     * attributes, and takes the current request from the local context. A missing entry causes a
     * NullPointerException, which getControlViewURL catches and turns into "".
     */
    private static String computeBaseURL(Map localContext, RTXManager rtx) throws RTXException {
        Map applicationcontext = rtx.getApplicationContext();
        ServletContext servletContext = (ServletContext) applicationcontext.get("SERVLET_CONTEXT");
        HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
        HttpServletRequest request = (HttpServletRequest) localContext.get("HTTP_SERVLET_REQUEST");
        return requestHelper.getAbsoluteURLContext(servletContext, request);
    }
}
