/*
 * Static helpers, meant to be called from JSP expressions, that build display strings such as the
 * current group name, the page title, process and activity instance names and the previous
 * activity's label. Each one reads what it needs from the PageContext: the RTX manager comes from
 * a servlet context attribute, while the locale and the page and session context maps come from
 * page attributes. groupName and previousActivityName open their own Hibernate session and close
 * it in a finally block. pageName calls activityName, and processName and activityName pass their
 * work to the ProcessInstanceName and ActivityInstanceName output classes.
 */
package com.cyderex.units.bpm.el;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.localization.I18NUtils;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.outputs.ActivityInstanceName;
import com.cyderex.units.bpm.outputs.ProcessInstanceName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Utility functions for computing
 * <ul>
 * <li>Group name</li>
 * <li>Page name</li>
 * <li>Process and activity instance names</li>
 * <li>Previous activity name</li>
 * </ul>
 * The values are extracted from a page context, so they can be used multiple
 * times in a JSP page.
 */
public class ELFunctions {
	/**
	 * JSTL's fmt locale attribute name. PageContext.getAttribute(name) searches only page scope,
	 * so a locale set in request or session scope is not seen here.
	 */
	private static final String LOCALE_CONTEXT_KEY = "javax.servlet.jsp.jstl.fmt.locale";
	private static final Logger logger = new Logger(
			LogFactory.getLog(ELFunctions.class));

	/**
	 * Get the RTX manager
	 * 
	 * @param pageContext
	 *            page context
	 * @return the RTX manager stored in the servlet context
	 */
	private static RTXManager getManager(PageContext pageContext) {
		// If this servlet context attribute is missing, the result is null and every caller fails
		// on its first use of the manager.
		return (RTXManager) pageContext.getServletContext().getAttribute(
				"com.cyderex.struts.RTX");
	}

	/**
	 * Returns the BP Manager for the main RTX manager
	 * 
	 * @param pageContext
	 *            page context
	 */
	private static BPManager getBPMManager(PageContext pageContext) throws RTXException {
		// The BPM service is registered on the RTX manager under the name "_bpm"; the cast fails
		// if another service type is stored there.
		return (BPManager) getManager(pageContext).getService("_bpm");
	}

	/**
	 * Takes the group oid from the session context, loads that group and localizes its "groupName"
	 * attribute. A blank oid or any error gives the localized defaultName instead, so this method
	 * only ever throws if building that fallback fails.
	 */
	public static String groupName(String defaultName, PageContext pageContext)
			throws ServletException {
		RTXManager rtx = getManager(pageContext);
		Locale locale = (Locale) pageContext.getAttribute(LOCALE_CONTEXT_KEY);
		Map localContext = (Map) pageContext
				.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		Map sessionContext = (Map) pageContext
				.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
		HibernateService hbService = null;
		Session session = null;
		String groupOid = null;
		try {
			BPManager bpmManager = getBPMManager(pageContext);
			BPHelper bpHelper = new BPHelper(bpmManager);
			groupOid = bpHelper.getGroupOid(sessionContext);
			// Returning here happens before a session is opened, so the finally block sees a null
			// session and closes nothing.
			if (StringUtils.isBlank(groupOid)) {
				return I18NUtils.localize(defaultName, locale, rtx);
			}
			hbService = bpmManager.getHibernateService();
			session = hbService.openSession(localContext, sessionContext);

			Object group = bpHelper.getGroupByOid(groupOid, session);
			String groupName = BeanHelper.asString(bpHelper.getAttributeValue(
					group, "groupName"));
			return I18NUtils.localize(groupName, locale, rtx);
		} catch (Throwable e) {
			logger.error(
					new StringBuffer(
							"An error occurred computing the current group name for group #")
							.append(groupOid).toString(), e);
		} finally {
			// Both values are checked because an exception may occur before either one is
			// assigned.
			if (hbService != null && session != null)
				hbService.close(session, localContext);
		}
		return I18NUtils.localize(defaultName, locale, rtx);
	}

	/**
	 * Tries three sources in order: the activity name for "task.oid", then the name of the page
	 * service for the page id, then a plain "Activity #oid" label.
	 */
	public static String pageName(PageContext pageContext)
			throws ServletException {
		RTXManager rtx = getManager(pageContext);
		Map localContext = (Map) pageContext
				.getAttribute("com.cyderex.struts.PAGE_CONTEXT");

		// If a task is in the page context, I can try to compute the activity
		// name
		String taskOid = BeanHelper.asString(localContext
				.get("task.oid"));
		if (!StringUtils.isBlank(taskOid)) {
			try {
				ModelService ms = rtx.getModelService();
				// The task oid string is converted to the model's Java type for
				// activityInstanceOid; for example "42" becomes a Long if that attribute is
				// declared as Long.
				Object activityInstanceOid = ConvertUtils.convert(taskOid, ms
						.getAttributeJavaType("activityInstanceOid"));
				String name = ELFunctions
						.activityName(activityInstanceOid, null, pageContext);
				// A blank activity name is not final; the code goes on to the page lookup.
				if (!StringUtils.isBlank(name)) {
					return name;
				}
			} catch (Throwable e) {
				logger.error(
						new StringBuffer(
								"An error occurred computing the activity page name (taskOid:")
								.append(taskOid).append(")").toString(), e);
			}
		}

		String pageId = BeanHelper.asString(localContext
				.get("com.cyderex.rtx.PAGE"));
		if (!StringUtils.isBlank(pageId)) {
			try {
				RTXPageService ps = rtx.getPageService(pageId);
				Map sessionContext = (Map) pageContext
						.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
				// The locale here comes from the session context through the localization service,
				// not from the JSTL page attribute that the other methods use.
				return I18NUtils.localize(ps.getName(), I18NUtils.getLocale(
						sessionContext, rtx.getLocalizationService()), rtx);
			} catch (Throwable e) {
				logger.error(
						new StringBuffer(
								"An error occurred computing the page name (pageId:")
								.append(pageId).append(")").toString(), e);
				// When the page service lookup fails, the raw page id is shown instead of a name.
				return pageId;
			}
		}
		// For example, taskOid "42" with no page id gives "Activity #42"; if both are blank the
		// result is "".
		return StringUtils.isBlank(taskOid) ? "" : new StringBuffer(
				"Activity #").append(taskOid).toString();
	}

	/**
	 * A non-blank defaultName is returned as it is, without reading anything from pageContext; a
	 * null or empty oid returns null rather than "".
	 */
	public static String processName(Object instanceOid, String defaultName,
			boolean isProcessInstanceOid, PageContext pageContext)
			throws ServletException {
		try {
			if (!StringUtils.isBlank(defaultName)) {
				return defaultName;
			}
			if (BeanHelper.isNullOrEmptyString(instanceOid)) {
				return null;
			}
			Locale locale = (Locale) pageContext
					.getAttribute(LOCALE_CONTEXT_KEY);
			Map localContext = (Map) pageContext
					.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			Map sessionContext = (Map) pageContext
					.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			RTXManager rtx = getManager(pageContext);

			return ProcessInstanceName.computeValue(instanceOid, defaultName,
					locale, isProcessInstanceOid, localContext, sessionContext,
					null, rtx);
		} catch (Exception e) {
			// Every Exception, checked or runtime, reaches the JSP as a ServletException. This
			// differs from groupName, which swallows errors.
			throw new ServletException(e);
		}
	}

	/**
	 * Follows the same short-circuit rules as processName, but has no flag for the kind of oid
	 * passed in.
	 */
	public static String activityName(Object instanceOid, String defaultName,
			PageContext pageContext) throws ServletException {
		try {
			if (!StringUtils.isBlank(defaultName)) {
				return defaultName;
			}
			if (BeanHelper.isNullOrEmptyString(instanceOid)) {
				return null;
			}
			Locale locale = (Locale) pageContext
					.getAttribute(LOCALE_CONTEXT_KEY);
			Map localContext = (Map) pageContext
					.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
			Map sessionContext = (Map) pageContext
					.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
			RTXManager rtx = getManager(pageContext);

			return ActivityInstanceName.computeValue(instanceOid, defaultName,
					locale, localContext, sessionContext, rtx);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Builds "group - activity - connector" for the single activity instance that came before the
	 * current task. Empty or localized-blank parts are dropped, and "" is returned when there is
	 * no single predecessor or when the current activity is a start event.
	 */
	public static String previousActivityName(PageContext pageContext)
			throws ServletException {
		Map localContext = (Map) pageContext
				.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		Map sessionContext = (Map) pageContext
				.getAttribute("com.cyderex.struts.SESSION_CONTEXT");
		String taskOid = BeanHelper.asString(localContext
				.get("task.oid"));
		HibernateService hbService = null;
		Session session = null;
		try {
			BPManager bpManager = getBPMManager(pageContext);
			ModelService ms = bpManager.getManager().getModelService();
			Object activityInstanceOid = ConvertUtils.convert(taskOid, ms
					.getAttributeJavaType("activityInstanceOid"));

			hbService = bpManager.getHibernateService();
			session = hbService.openSession(localContext, sessionContext);
			BPHelper bpHelper = new BPHelper(bpManager);
			Object activityInstance = bpHelper.getActivityInstanceByOid(
					activityInstanceOid, session);
			Collection previousInstances = bpHelper
					.getConnectedObjects(
							activityInstance,
							"nextActivityInstance2PreviousActivityInstances");
			// The two tests together mean exactly one predecessor. Zero or several predecessors
			// both give "".
			if (!previousInstances.isEmpty()
					&& previousInstances.size() <= 1) {
				Activity activityModel = bpManager
						.getActivityTypeModel(bpHelper.getActivityType(activityInstance));
				// This test uses the current activity's model, not the previous one.
				if (activityModel.isStartEvent()) {
					return "";
				}

				Object previousActivityInstance = previousInstances
						.iterator().next();
				Object previousActivityType = bpHelper.getActivityType(previousActivityInstance);
				Activity previousActivityModel = bpManager.getActivityTypeModel(previousActivityType);
				// The group is optional; with no group, tokens[0] stays null and is later dropped.
				Object group = bpHelper
						.getConnectedObject(
								previousActivityInstance,
								"activityInstance2Group");
				// Compute previous activity name: [groupName] -
				// [activityName] - [flowConnectorName]
				String[] tokens = new String[3];
				if (group != null) {
					tokens[0] = BeanHelper
							.asString(bpHelper
									.getAttributeValue(
											group,
											"groupName"));
				}
				tokens[1] = previousActivityModel.getName();
				String sourceId = previousActivityModel.getId();
				ActivityInstanceContext ctx = new ActivityInstanceContext(
						activityInstance, bpManager);
				// Each boundary event id stored under "BES" is tried as the middle argument of the
				// connector lookup from the previous activity to the current one. The first
				// connector whose name is non-blank and differs, ignoring case, from the current
				// activity's name is used.
				List boundaryEvents = ctx
						.getListValue("BES");
				for (Iterator iterator = boundaryEvents.iterator(); iterator
						.hasNext();) {
					String eventId = (String) iterator.next();
					FlowConnector fc = activityModel.getProcess()
							.getFlowConnector(sourceId, eventId,
									activityModel.getId());
					if (fc != null && !StringUtils.isBlank(fc.getName())
							&& !activityModel.getName().equalsIgnoreCase(
									fc.getName())) {
						tokens[2] = fc.getName();
						break;
					}
				}
				RTXManager rtx = getManager(pageContext);
				Locale locale = (Locale) pageContext.getAttribute(LOCALE_CONTEXT_KEY);
				List result = new ArrayList();
				// For example, tokens {"Sales", "Review", null} localize to two non-blank parts
				// and join as "Sales - Review".
				for (int i = 0; i < tokens.length; i++) {
					tokens[i] = I18NUtils.localize(tokens[i], locale, rtx);
					if (!StringUtils.isBlank(tokens[i])) {
						result.add(tokens[i]);
					}
				}

				return StringUtils.join(result, " - ");
			}
			return "";
		} catch (Throwable e) {
			// Unlike groupName, any failure here, including a null taskOid that cannot be
			// converted, is raised to the page.
			throw new ServletException(
					new StringBuffer(
							"Unable to compute the previous activity name for activity instance '")
							.append(taskOid).append("'").toString(), e);
		} finally {
			if (hbService != null && session != null)
				hbService.close(session, localContext);
		}
	}
}
