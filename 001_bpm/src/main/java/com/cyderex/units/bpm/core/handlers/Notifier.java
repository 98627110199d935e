/*
 * Decides which notification operations apply when a user activity instance is reached, and
 * delivers notifications to users on the web and by mail. getNotificationOperations walks
 * backwards from the instance through its predecessors. A predecessor in another lane yields an
 * operation from the connecting flow connector or the target lane's settings. Automatic or start
 * predecessors in the same lane are walked through, and subprocess activities lead either into the
 * enclosing process or into the end events of child processes. notifyUsers resolves message
 * templates through the shared MessageResolver, then writes Notification entities or sends mail
 * for each user.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.SMTPServer;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.operations.NotificationOperation;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Lane;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class Notifier extends BPHelper {

	private final ExecutionContext executionCtx;

	protected Notifier(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * Returns an empty set for automatic activities and start events. Otherwise the search starts
	 * with the instance as both the notified and the visited instance.
	 */
	public Set getNotificationOperations(Object activityInstance) throws RTXException {
		Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
		if (!activityModel.isUserExecution() || activityModel.isStartEvent()) {
			return SetUtils.EMPTY_SET;
		}
		return getLaneCrossingNotifications(activityModel, activityInstance, activityInstance);
	}

	/**
	 * Recursive backward search: notifiedActivityModel and notifiedInstance stay fixed while
	 * visitedInstance moves to earlier instances. The LinkedHashSet keeps operations in the order
	 * found.
	 */
	@SuppressWarnings("unchecked")
	private Set getLaneCrossingNotifications(Activity notifiedActivityModel, Object notifiedInstance, Object visitedInstance)
			throws RTXException {
		Set operations = new LinkedHashSet();
		Activity visitedModel = bpManager.getActivityTypeModel(getActivityType(visitedInstance));
		Lane targetLane = notifiedActivityModel.getLane();
		Collection previousInstances = getConnectedObjects(visitedInstance, "nextActivityInstance2PreviousActivityInstances");
		for (Iterator iterator = previousInstances.iterator(); iterator.hasNext();) {
			Object previousInstance = iterator.next();
			Activity previousModel = bpManager.getActivityTypeModel(getActivityType(previousInstance));
			// A subprocess activity reached from a start event is walked through into the
			// enclosing process; reached from any other activity, the processes it started are
			// searched instead.
			if ("subprocess".equals(previousModel.getType())) {
				if (visitedModel.isStartEvent()) {
					operations.addAll(getLaneCrossingNotifications(notifiedActivityModel, notifiedInstance, previousInstance));
				} else {
					operations.addAll(getProcessCrossingNotifications(notifiedActivityModel, notifiedInstance, previousInstance));
				}
			} else if (!targetLane.getName().equals(previousModel.getLane().getName())) {
				// Lanes are compared by name, so a predecessor in a differently named lane marks a
				// lane crossing.
				String sourceId = previousModel.getId();
				ActivityInstanceContext ctx = new ActivityInstanceContext(previousInstance, bpManager);
				// For each event id in the predecessor's BES list, a flow connector from the
				// predecessor through that event to the visited activity is looked up.
				List boundaryEvents = ctx.getListValue("BES");
				for (Iterator e = boundaryEvents.iterator(); e.hasNext();) {
					String eventId = (String) e.next();
					FlowConnector flowCon = visitedModel.getProcess().getFlowConnector(sourceId, eventId, visitedModel.getId());
					if (flowCon != null) {
						NotificationOperation operation = createNotificationOperation(notifiedInstance, flowCon, targetLane);
						if (operation != null) {
							operations.add(operation);
						}
						// The break stops at the first matching event connector, even when that
						// connector produced no operation.
						break;
					}
				}
				// The connector without an event is looked up separately, so one crossing can
				// yield both an event operation and a plain one.
				FlowConnector flowCon = visitedModel.getProcess().getFlowConnector(sourceId, null, visitedModel.getId());
				if (flowCon != null) {
					NotificationOperation operation = createNotificationOperation(notifiedInstance, flowCon, targetLane);
					if (operation != null) {
						operations.add(operation);
					}
				}
			} else if (!previousModel.isUserExecution() || previousModel.isStartEvent()) {
				// Same-lane automatic activities and start events are walked through. A same-lane
				// user activity ends this branch without adding anything.
				operations.addAll(getLaneCrossingNotifications(notifiedActivityModel, notifiedInstance, previousInstance));
			}
		}
		return operations;
	}

	/**
	 * Child process instances are found as next instances of the subprocess activity that belong
	 * to a different process instance than it does.
	 */
	private Set getProcessCrossingNotifications(Activity notifiedActivityModel, Object notifiedInstance, Object subprocActInstance)
			throws RTXException {
		Object currentProcessInstance = getProcessInstance(subprocActInstance);
		Collection nextActivityInstances = getConnectedObjects(subprocActInstance, "previousActivityInstance2NextActivityInstances");
		Set subprocesses = new HashSet();
		for (Iterator iterator = nextActivityInstances.iterator(); iterator.hasNext();) {
			Object activityProcess = getProcessInstance(iterator.next());
			if (!activityProcess.equals(currentProcessInstance)) {
				subprocesses.add(activityProcess);
			}
		}
		for (Iterator subprocessIterator = subprocesses.iterator(); subprocessIterator.hasNext();) {
			Object processInstance = subprocessIterator.next();
			Collection activityInstances = getConnectedObjects(processInstance, "processInstance2ActivityInstances");
			for (Iterator i = activityInstances.iterator(); i.hasNext();) {
				Object activityInstance = i.next();
				Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
				// Searches backwards from each end event and returns the first non-empty result,
				// so later children and end events are ignored once one yields operations.
				if (activityModel.isEndEvent()) {
					Set operations = getLaneCrossingNotifications(notifiedActivityModel, notifiedInstance, activityInstance);
					if (!operations.isEmpty()) {
						return operations;
					}
				}
			}
		}
		return SetUtils.EMPTY_SET;
	}

	/**
	 * The connector's settings come before the lane's. Notification is on if either enables it,
	 * and the message falls back to the lane's when the connector has none. Web and mail are each
	 * on if either enables them, and module ids come from the connector whenever one is given.
	 * Returns null when nothing would be sent.
	 */
	private NotificationOperation createNotificationOperation(Object activityInstance, FlowConnector flowCon, Lane targetLane)
			throws RTXException {
		boolean notify = flowCon != null ? flowCon.notifyUsers() : false;
		if (!notify) {
			notify = targetLane.notifyUsers();
		}
		if (!notify) {
			return null;
		}
		String msg = null;
		if (flowCon != null) {
			msg = flowCon.getNotificationMessage();
		}
		if (msg == null) {
			msg = targetLane.getNotificationMessage();
		}
		boolean web = flowCon != null && flowCon.webNotification() || targetLane.webNotification();
		boolean mail = flowCon != null && flowCon.mailNotification() || targetLane.mailNotification();
		List moduleIds = new ArrayList();
		if (flowCon != null) {
			moduleIds.addAll(flowCon.getNotificationModuleIds());
		} else {
			moduleIds.addAll(targetLane.getNotificationModuleIds());
		}
		if (!web && !mail && moduleIds.isEmpty()) {
			return null;
		}
		return new NotificationOperation(getActivityInstanceOid(activityInstance), msg, web, mail, moduleIds);
	}

	/**
	 * With a single message, it applies to every user; otherwise the i-th message is used for the
	 * i-th user. Messages are resolved with a null locale.
	 */
	public void notifyUsers(Object[] userOids, Object activityInstance, String[] notificationMessages, boolean web, boolean mail,
			Map localContext) throws RTXException {
		// Nothing is sent when there are no users, no activity instance or no messages.
		if (ArrayUtils.isEmpty(userOids) || activityInstance == null || ArrayUtils.isEmpty(notificationMessages)) {
			return;
		}
		MessageResolver messageHandler = executionCtx.getMessageResolver();
		// The mail body template is read only when mail is requested.
		String body = mail ? getMailBody() : null;
		String message = null;
		if (!ArrayUtils.isEmpty(notificationMessages) && notificationMessages.length == 1) {
			message = messageHandler.computeMessage(notificationMessages[0], activityInstance, null, localContext);
		}
		for (int i = 0; i < userOids.length; i++) {
			if (!ArrayUtils.isEmpty(notificationMessages) && notificationMessages.length > 1) {
				message = messageHandler.computeMessage(notificationMessages[i], activityInstance, null, localContext);
			}
			if (web) {
				performWebNotification(BeanHelper.asString(userOids[i]), message, activityInstance);
			}
			if (mail) {
				body = messageHandler.computeMessage(body, activityInstance, null, localContext);
				performMailNotification(BeanHelper.asString(userOids[i]), message, body);
			}
		}
	}

	/**
	 * Reads the template from the class path next to this class. A failure to read it becomes an
	 * RTXException, and the stream is closed in every case.
	 */
	private String getMailBody() throws RTXException {
		InputStream input = null;
		try {
			input = getClass().getResourceAsStream("NotificationMailBody.txt");
			return IOUtils.toString(input);
		} catch (Exception e) {
			throw new RTXException("Unable to read 'NotificationMailBody.txt'", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Creates a Notification linked to the activity instance, then loads the user after converting
	 * the oid string to the Java type of the userOID attribute. Errors are logged per user, so one
	 * failing user does not stop the others.
	 */
	private void performWebNotification(String userOid, String message, Object activityInstance) throws RTXException {
		Object user = null;
		try {
			Object notification = BeanHelper.newInstance(ms.getEntityClass("Notification"), bpManager);
			setAttributeValue(notification, "notificationMessage", message);
			connect(notification, activityInstance, "notification2ActivityInstance", false);
			executionCtx.hbSession.save(notification);
			Object typedValue = ConvertUtils.convert(userOid, ms.getAttributeJavaType("userOID"));
			user = executionCtx.hbSession.load(ms.getEntityClass("User"), (Serializable) typedValue);
			connect(user, notification, "user2Notifications", false);
			executionCtx.hbSession.update(user);
			executionCtx.hbSession.update(notification);
		} catch (Exception e) {
			logError(new StringBuffer("Unable to perform user web notification for '").append(userOid).append("'").toString(), e);
		}
	}

	private void performMailNotification(String userOid, String subject, String body) throws RTXException {
		// No mail is sent while an emulator is active.
		if (bpManager.getEmulator() != null) {
			return; // emulating, no mail notification
		}
		Object user = null;
		try {
			Object typedValue = ConvertUtils.convert(userOid, ms.getAttributeJavaType("userOID"));
			user = executionCtx.hbSession.load(ms.getEntityClass("User"), (Serializable) typedValue);
			String mailAddress = BeanHelper.asString(getAttributeValue(user, "email"));
			// Users without an email address are skipped silently, while a missing SMTP server is
			// logged.
			if (StringUtils.isBlank(mailAddress)) {
				return;
			}
			SMTPServer smtpServer = bpManager.getSMTPServer();
			if (smtpServer == null) {
				logError("Unable to perform user mail notification , the SMTP server is unspecified");
				return;
			}
			com.cyderex.rtx.core.SMTPServer.MailMessage mailMessage = smtpServer.createNewMailMessage();
			mailMessage.addTo(mailAddress);
			// The resolved notification message becomes the subject.
			mailMessage.setSubject(subject).setBody(body, new HashMap());
			mailMessage.send();
		} catch (Exception e) {
			logError(new StringBuffer("Unable to perform user mail notification for '").append(userOid).append("'").toString(), e);
		}
	}

}
