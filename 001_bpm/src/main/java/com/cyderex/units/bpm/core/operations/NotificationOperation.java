/*
 * Sends notifications for one activity instance: a built-in web and/or mail notice through the
 * Notifier, then a notification module for each listed module id, which receives the recipients,
 * the resolved message and the instance oid through the local context. Both paths compute
 * recipients with getUsersToNotify, which falls back from the assigned user to the candidate users
 * and then to group members. Each path uses its own Hibernate session, commits on success and
 * rolls back on failure. Errors inside each path are logged rather than thrown, so a failing
 * module does not stop the following ones.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationModuleService;
import com.cyderex.rtx.RTXService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.MessageResolver;
import com.cyderex.units.bpm.core.handlers.Notifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class NotificationOperation extends AbstractProcessOperation {
	public final Object activityInstanceOid;
	public final String notificationMessage;
	public final boolean web;
	public final boolean mail;
	/**
	 * Holds String module ids, optionally written as "runtime.module". A null list means no
	 * modules run.
	 */
	public final List moduleIds;

	public NotificationOperation(Object activityInstanceOid, String notificationMessage, boolean web, boolean mail, List moduleIds) {
		this.activityInstanceOid = activityInstanceOid;
		this.notificationMessage = notificationMessage;
		this.web = web;
		this.mail = mail;
		this.moduleIds = moduleIds;
	}

	public ProcessTransition execute(Map localContext, Map sessionContext, RTXService applicationService) throws RTXException {
		// Either flag alone triggers the built-in notice. The notifier receives both flags and
		// picks the channels.
		if(web || mail){
			notifyUsers(localContext, sessionContext, applicationService);
		}
		if(moduleIds != null){
			for (Iterator iterator = moduleIds.iterator(); iterator.hasNext();) {
				executeNotificationModule((String)iterator.next(), localContext, sessionContext, applicationService);
			}
		}
		return null;
	}

	private void notifyUsers(Map localContext, Map sessionContext, RTXService applicationService) throws RTXException {
		HibernateSession hibernateSession = null;
		try {
			hibernateSession = getHibernateSession(localContext, applicationService);
			ExecutionContext executionContext = new ExecutionContext(localContext, sessionContext, hibernateSession.session, applicationService);
			Notifier notifier = executionContext.getNotifier();
			List usersToNotify = new ArrayList();
			// The set removes duplicate user objects. The list then holds their userOID values in
			// the set's iteration order.
			for (Iterator iterator = getUsersToNotify(hibernateSession.session, applicationService).iterator(); iterator.hasNext();) {
				usersToNotify.add(notifier.getAttributeValue(iterator.next(), "userOID"));
			}
			Object activityInstance = notifier.getActivityInstanceByOid(activityInstanceOid, hibernateSession.session);
			// The single message is wrapped in a one-element array.
			notifier.notifyUsers(usersToNotify.toArray(), activityInstance, new String[]{notificationMessage}, web, mail, localContext);
			hibernateSession.commit();
		} catch (Throwable e) {
			logError("Unable to notify users", e);
			if(hibernateSession != null){
				hibernateSession.rollback();
			}
		} finally {
			if(hibernateSession != null){
				hibernateSession.close();
			}
		}
	}
	
	private void executeNotificationModule(String moduleId, Map localContext, Map sessionContext, RTXService applicationService) throws RTXException {
		// When an emulator is present, modules are skipped without logging. This check sits
		// outside the try, so a lookup failure here does propagate.
		if(getBPManager(applicationService).getEmulator() != null) return;
		try {
			RTXManager manager = applicationService.getManager();
			// indexOf > 0 ignores a leading dot. For example, "crm.notify" looks up service
			// "notify" in runtime manager "crm", while ".notify" is looked up unchanged.
			if (moduleId.indexOf(".") > 0) {
				manager = manager.getApplication().getRuntimeManager(StringUtils.substringBefore(moduleId, "."));
				moduleId = StringUtils.substringAfter(moduleId, ".");
			}
			RTXOperationModuleService notificationModule = (RTXOperationModuleService)manager.getService(moduleId);
			// The module must declare all three inputs. A blank id throws, and the outer catch
			// logs it so the other modules still run.
			String userParamId = notificationModule.getInputParameterId("userOids");
			String messageParamId = notificationModule.getInputParameterId("messages");
			String activityParamId = notificationModule.getInputParameterId("activityInstanceOid");
			if (StringUtils.isBlank(userParamId)) {
				throw new RTXException("The input parameter named 'userOids' is missing for the action " + notificationModule.getName() + "[" + notificationModule.getId() + "]");
			}
			if (StringUtils.isBlank(messageParamId)) {
				throw new RTXException("The input parameter named 'messages' is missing for the action " + notificationModule.getName() + "[" + notificationModule.getId() + "]");
			}
			if (StringUtils.isBlank(activityParamId)) {
				throw new RTXException("The input parameter named 'activityInstanceOid' is missing for the action " + notificationModule.getName() + "[" + notificationModule.getId() + "]");
			}
			String message = notificationMessage;
			HibernateSession hibernateSession = null;
			List usersToNotify = new ArrayList();
			try {
				hibernateSession = getHibernateSession(localContext, applicationService);
				ExecutionContext executionContext = new ExecutionContext(localContext, sessionContext, hibernateSession.session, applicationService);
				MessageResolver messageResolver = executionContext.getMessageResolver();
				Object activityInstance = messageResolver.getActivityInstanceByOid(activityInstanceOid, hibernateSession.session);
				// The raw text is replaced by the resolved message. If resolution fails, the
				// exception skips the module, so the raw text is never sent.
				message = messageResolver.computeMessage(notificationMessage, activityInstance, null, localContext);
				for (Iterator iterator = getUsersToNotify(hibernateSession.session, applicationService).iterator(); iterator.hasNext();) {
					usersToNotify.add(messageResolver.getAttributeValue(iterator.next(), "userOID"));
				}
				hibernateSession.commit();
			} catch (Throwable throwable) {
				if (hibernateSession != null) {
					hibernateSession.rollback();
				}
				throw new RTXException("Unable to compute the notification message", throwable);
			} finally {
				if (hibernateSession != null) {
					hibernateSession.close();
				}
			}
			// The values are written into the caller's local context itself, so they remain there
			// after the module runs.
			localContext.put(userParamId, usersToNotify.toArray());
			localContext.put(messageParamId, message);
			localContext.put(activityParamId, activityInstanceOid);
			// The module runs only after the session has been committed and closed.
			notificationModule.execute(localContext, sessionContext);
		} catch (Throwable t) {
			logError("Unable to execute the notification module '" + moduleId + "'", t);
		}
	}

	/**
	 * Recipients come from tiers, and each tier is tried only if the previous one produced nobody:
	 * the assigned user, the candidate users, then members of groups. For example, with no user,
	 * no candidates, no instance group and type groups A and B, the result is the union of
	 * Group2User and DefaultGroup2User for A and B.
	 */
	private Set getUsersToNotify(Session session, RTXService applicationService) throws RTXException {
		BPHelper helper = new BPHelper(applicationService);
		Object activityInstance = helper.getActivityInstanceByOid(activityInstanceOid, session);
		Set usersToNotify = new HashSet();
		Object activityInstanceUser = helper.getConnectedObject(activityInstance, "activityInstance2User");
		if (activityInstanceUser != null) {
			usersToNotify.add(activityInstanceUser);
		}
		if (usersToNotify.isEmpty()) {
			usersToNotify.addAll(helper.getConnectedObjects(activityInstance, "activityInstance2CandidateUsers"));
		}
		if (usersToNotify.isEmpty()) {
			Set activityInstanceGroups = new HashSet();
			Object activityInstanceGroup = helper.getConnectedObject(activityInstance, "activityInstance2Group");
			if (activityInstanceGroup != null) {
				activityInstanceGroups.add(activityInstanceGroup);
			}
			// The activity type's groups are used only when the instance has no group of its own.
			if (activityInstanceGroups.isEmpty()) {
				activityInstanceGroups.addAll(helper.getConnectedObjects(helper.getActivityType(activityInstance), "activityType2Groups"));
			}
			for (Iterator iterator = activityInstanceGroups.iterator(); iterator.hasNext();) {
				Object group = iterator.next();
				usersToNotify.addAll(helper.getConnectedObjects(group, "Group2User"));
				usersToNotify.addAll(helper.getConnectedObjects(group, "DefaultGroup2User"));
			}
		}
		return usersToNotify;
	}
}
