/*
 * Operation unit that turns its configured Mode into a ProcessTransition and hands it to a process
 * controller. The constructor reads Mode, OnFailRemoveTaskOid, an optional StartEvent UUID and the
 * ProcessParameter mappings from the descriptor. createUnitBean first records a final forward in
 * the session, then builds the transition for the mode. Inside a service activity module it
 * returns the transition itself; otherwise the controller runs it and the result code, next task
 * oid and subcontexts are updated. isAccessible limits units with a start event to users whose
 * current group, or one of whose groups, is linked to that event.
 */
package com.cyderex.units.bpm.services;

import com.cyderex.rtx.RTXAccessAware;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.beans.SessionBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.core.ProcessBean;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class ProcessUnitService extends AbstractBPUnitService implements
		RTXAccessAware {
	/**
	 * Mode after normalisation, so completeActivity is stored as normalFlow.
	 */
	private final String mode;
	/**
	 * When true, handleError clears the task oid on failure.
	 */
	private final boolean onFailRemoveTaskOid;
	/**
	 * UUID of the start event node. When blank, startProcess reads the start activity type oid
	 * from the request, and isAccessible grants access.
	 */
	private String startEventUUID;
	/**
	 * Maps a local context key (the parameter's id attribute) to a process parameter name (the
	 * element text).
	 */
	private Map processParameters;

	public ProcessUnitService(String id, RTXManager manager, Element descr)
			throws RTXException {
		super(id, manager, descr);
		String tempMode = DescriptorHelper.getChildValue(descr, "Mode", true,
				this);

		// completeActivity is treated as an alias of normalFlow.
		if (tempMode.equals("completeActivity")) {
			tempMode = "normalFlow";
		}

		this.mode = tempMode;
		// Only the exact text "true" enables removal of the task oid.
		this.onFailRemoveTaskOid = "true".equals(DescriptorHelper
				.getChildValue(descr, "OnFailRemoveTaskOid", true, this));
		this.startEventUUID = DescriptorHelper.getChildValue(descr,
				"StartEvent", false, this);

		// ### PROCESS PARAMETERS
		this.processParameters = new HashMap();

		// Each ProcessParameter child adds one entry, and a repeated id keeps the last text.
		List parametersList = descr.selectNodes("ProcessParameter");
		Element parameter = null;

		for (Iterator iterator = parametersList.iterator(); iterator.hasNext();) {
			parameter = (Element) iterator.next();

			this.processParameters.put(parameter.valueOf("@id"),
					parameter.getText());
		}
	}

	public Object createUnitBean(Map localContext, Map sessionContext)
			throws RTXException {
		// Runs before the transition is built, so FINAL_FORWARD is already in the session when
		// goToHome is handled further down.
		setUserFinalForward(localContext, sessionContext);

		ProcessTransition transition = null;
		// In startProcess and resumeActivity, failures while preparing the transition become error
		// beans rather than exceptions.
		if ("startProcess".equals(this.mode)) {
			try {
				Object startActivityTypeOid = getStartEventOid(localContext,
						sessionContext);
				Map parameters = getInitParameters(localContext, sessionContext);
				transition = ProcessTransition.createStartProcessTransition(
						startActivityTypeOid, parameters);
			} catch (Exception e) {
				return handleError(new ExtendedOperationUnitBean(),
						localContext, sessionContext, e);
			}
		} else if ("normalFlow".equals(this.mode)) {
			// The task oid and the activity type oids are converted to typed values by bpHelper
			// before the transition is built.
			Object activityInstanceOid = getTaskOid(localContext, false);
			Object[] activityTypeOids = BeanHelper.asStringArray(localContext.get(getId()
					+ ".activityTypesOids"));

			activityInstanceOid = this.bpHelper.getTypedValue(
					activityInstanceOid, "activityInstanceOid");
			activityTypeOids = (Object[]) this.bpHelper.getTypedValue(
					activityTypeOids, "activityTypeOid");
			transition = ProcessTransition.createNormalFlowTransition(
					activityInstanceOid, activityTypeOids);
		} else if ("resumeActivity".equals(this.mode)) {
			try {
				Map parameters = getInitParameters(localContext, sessionContext);
				// resumeActivity takes the instance from the unit-prefixed activityInstanceOid key
				// rather than from the task oid.
				Object activityInstanceOid = BeanHelper.asString(localContext.get(getId()
						+ ".activityInstanceOid"));

				activityInstanceOid = this.bpHelper.getTypedValue(
						activityInstanceOid, "activityInstanceOid");
				transition = ProcessTransition
						.createResumeActivityTransition(activityInstanceOid,
								parameters);
			} catch (Exception e) {
				return handleError(new ExtendedOperationUnitBean(),
						localContext, sessionContext, e);
			}
		} else if ("saveActivity".equals(this.mode)) {
			Object activityInstanceOid = getTaskOid(localContext, false);

			activityInstanceOid = this.bpHelper.getTypedValue(
					activityInstanceOid, "activityInstanceOid");
			transition = ProcessTransition.createSaveActivityTransition(
					activityInstanceOid);
		} else if ("leaveActivity".equals(this.mode)) {
			Object activityInstanceOid = getTaskOid(localContext, false);

			activityInstanceOid = this.bpHelper.getTypedValue(
					activityInstanceOid, "activityInstanceOid");
			transition = ProcessTransition.createLeaveActivityTransition(
					activityInstanceOid);
		} else {
			// The constructor accepts any Mode text, so unknown modes are rejected only here, on
			// each call.
			if (!"error".equals(this.mode))
				throw new RTXException("Unsupported mode '" + this.mode + "'");

			// Outside an operation, error mode acts as a content unit. It copies the entries of
			// the error SessionBean whose name comes from the unit-prefixed errorInfo key, and
			// returns an empty bean if that entry is absent.
			if (!Boolean.TRUE.equals(localContext
					.get("com.cyderex.rtx.IN_OPERATION"))) {
				ExtendedContentUnitBean unitBean = new ExtendedContentUnitBean();
				String errorInfoId = BeanHelper.asString(localContext.get(getId()
						+ ".errorInfo"));
				SessionBean errorInfo = (SessionBean) sessionContext
						.get(errorInfoId);
				if (errorInfo != null) {
					unitBean.putAll(errorInfo);
				}

				return unitBean;
			}

			Object activityInstanceOid = getTaskOid(localContext, false);

			activityInstanceOid = this.bpHelper.getTypedValue(
					activityInstanceOid, "activityInstanceOid");
			// Inside an operation, error mode builds an error transition for the current task.
			transition = ProcessTransition.createErrorTransition(
					activityInstanceOid, null, null);
		}

		// Every transition starts with the result code success.
		transition.setResultCode("success");

		if (getLog().isDebugEnabled())
			logDebug("Next process transition:'" + transition + "'");


		// In a service activity module the transition is returned without calling the controller
		// or building a bean.
		if(Boolean.TRUE.equals(localContext.get("com.cyderex.bpm.IN_SERVICE_ACTIVITY_MODULE"))){
			return transition;
		}
		
		// ### HANDLE PROCESS TRANSITION
		ExtendedOperationUnitBean unitBean = new ExtendedOperationUnitBean();
		try {
			IProcessController controller = this.bpManager
					.createProcessController(this);
			ProcessBean processBean = controller.handleProcessTransition(
					transition, localContext, sessionContext);

			// An empty controller result code falls back to success.
			unitBean.setResultCode(StringUtils.defaultIfEmpty(
					processBean.resultCode, "success"));
			// On goToHome, the final forward is removed from the session. If it is non-blank, the
			// code becomes "forward." plus the target; otherwise the code is reset to success when
			// a primary success link exists. In any other case the controller's code stays.
			if (processBean.goToHome) {
				String finalForward = BeanHelper.asString(sessionContext
						.remove("com.cyderex.bpm.FINAL_FORWARD"));
				if (!StringUtils.isBlank(finalForward)) {
					unitBean.setResultCode("forward." + finalForward);
				} else if (!StringUtils.isBlank(getManager()
						.getOperationContextService(getId()).getPrimaryOutgoingLink("success"))) {
					unitBean.setResultCode("success");
				}
			}

			// For normalFlow and saveActivity, a request-scoped previousActivity bean records the
			// instance and the result code. Its status is active after a save and completed after
			// a normal flow.
			if (("normalFlow".equals(this.mode)) || ("saveActivity".equals(this.mode))) {
				SessionBean prevActInfo = new SessionBean("previousActivity",
						sessionContext);
				prevActInfo.setRequestDuration(true);
				prevActInfo.put("activityInstanceOid",
						transition.getActivityInstanceOid());
				prevActInfo.put("resultCode", processBean.resultCode);
				prevActInfo.put("status", 
						"saveActivity".equals(this.mode) ? "active" : "completed");
			}

			// task.oid is removed when the controller reports no next instance; otherwise it is
			// set to that instance as a string.
			if ((processBean != null) && (processBean.nextActivityInstanceOid == null))
				localContext.remove("task.oid");
			else {
				localContext.put("task.oid", BeanHelper.asString(processBean.nextActivityInstanceOid));
			}

			// After a transition the module context is reset and all subcontexts are discarded.
			localContext.put("mc", ModuleContext.provideEmpty());
			((SubContextManagerService) getManager().getService(
					"_subContextManager", SubContextManagerService.class))
					.discardAllSubContexts(localContext, sessionContext);
			unitBean.put("managedProcessOids",
					getManagedProcessOIDs(localContext, sessionContext));
			unitBean.put("managedProcessUUIDs", getManagedProcessUUIDs());
		} catch (RTXPermissionException e) {
			throw new RTXException(e);
		} catch (Exception e) {
			logError("An error occurred", e);

			return handleError(unitBean, localContext, sessionContext, e);
		}

		return unitBean;
	}

	/**
	 * Same error bean as elsewhere: result code error and a page-scoped SessionBean under
	 * errorInfo. It also clears the task oid when OnFailRemoveTaskOid is true.
	 */
	private Object handleError(ExtendedOperationUnitBean bean, Map localContext,
			Map sessionContext, Exception error) {
		bean.setResultCode("error");
		SessionBean session = new SessionBean("error"
				+ System.currentTimeMillis(), sessionContext);
		session.setPageDuration(true);
		session.put("errorMessage", error.getMessage());
		session.put("exception", error);
		if (error instanceof BPPermissionException) {
			session.putAll(((BPPermissionException) error).getProperties());
		}

		bean.put("errorInfo", session);
		if (this.onFailRemoveTaskOid) {
			setTaskOid(null, localContext);
		}
		return bean;
	}

	/**
	 * Acts only inside an operation module. It resolves the primary success link, evaluates it
	 * against the start page, and stores the link's target id as FINAL_FORWARD for createUnitBean.
	 */
	private void setUserFinalForward(Map localContext, Map sessionContext)
			throws RTXException {
		if (Boolean.TRUE.equals(localContext
				.get("com.cyderex.rtx.IN_OPERATION_MODULE"))) {
			String okLinkId = getManager().getOperationContextService(getId()).getPrimaryOutgoingLink("success");
			if (!StringUtils.isBlank(okLinkId)) {
				RTXLinkService linkService = getManager().getLinkService(okLinkId);
				// PAGE_SERVICE must be in the local context before getLinkInfo is called. It may
				// be null when the sp value is blank or invalid.
				localContext.put("com.cyderex.rtx.PAGE_SERVICE",
						getStartPageService(localContext));
				RTXLinkInfo linkInfo = linkService.getLinkInfo(localContext);
				if (linkInfo != null)
					sessionContext.put("com.cyderex.bpm.FINAL_FORWARD",
							linkInfo.getTargetId());
			}
		}
	}

	/**
	 * Returns the page service named by the sp value, or null when that value is blank or the
	 * lookup fails; a failure is logged.
	 */
	private RTXPageService getStartPageService(Map localContext) {
		String startPage = BeanHelper.asString(localContext.get("sp"));

		try {
			if (StringUtils.isBlank(startPage)) {
				return null;
			}
			return getManager().getPageService(startPage);
		} catch (Exception e) {
			logError("Invalid service for '" + startPage + "'", e);
		}
		return null;
	}

	/**
	 * Without a StartEvent, the start activity type oid is read from the unit-prefixed request key
	 * and typed by bpHelper. With one, the event node is found in the BP model, the persistent
	 * process and activity type are loaded, and the activity type's oid is returned. A missing
	 * node, process or activity type raises RTXException.
	 */
	private Object getStartEventOid(Map localContext, Map sessionContext)
			throws RTXException {
		Object startActivityTypeOid = null;
		if (StringUtils.isBlank(this.startEventUUID)) {
			startActivityTypeOid = BeanHelper.asString(localContext.get(getId()
					+ ".startActivityTypeOid"));
			startActivityTypeOid = this.bpHelper.getTypedValue(
					startActivityTypeOid, "activityTypeOid");
			return startActivityTypeOid;
		}

		Activity startEventModel = (Activity) this.bpManager.getBPModel()
				.getBPMNode(this.startEventUUID);
		if (startEventModel == null) {
			throw new RTXException(
					"Unable to locate the start event model for uuid '"
							+ this.startEventUUID + "'");
		}

		boolean inTransaction = false;
		Session session = null;
		try {
			try {
				// Reuses the transaction session when there is one. Otherwise a new session is
				// opened, and commitAndClose commits and closes it because its flag is true.
				session = locateTransactionSession(this.hbService, localContext);
				if (session != null)
					inTransaction = true;
				else {
					session = openSession(this.hbService, localContext,
							sessionContext);
				}
				com.cyderex.units.bpm.model.Process processModel = startEventModel
						.getProcess();
				Object process = this.bpManager.getProcess(processModel, session);
				if (process == null) {
					throw new RTXException(
							"Unable to locate the process persistent object for '"
									+ processModel + "'");
				}
				Object activityType = this.bpManager.getActivityType(
						startEventModel, session);
				if (activityType == null) {
					throw new RTXException(
							"Unable to locate the start event persistent object for '"
									+ startEventModel + "'");
				}
				startActivityTypeOid = this.bpHelper
						.getActivityTypeOid(activityType);
			} finally {
				commitAndClose(session, !inTransaction);
			}
		} catch (Throwable e) {
			throw new RTXException(e);
		}
		return startActivityTypeOid;
	}

	/**
	 * Builds a map from parameter name to the value found in the local context under the parameter
	 * id; a missing key maps to null. It returns null when no parameters are configured. Example:
	 * id "x", text "amount" and local context x=5 give {amount=5}.
	 */
	private Map getInitParameters(Map localContext, Map sessionContext) {
		if ((this.processParameters != null) && (!this.processParameters.isEmpty())) {
			Map parameters = new HashMap();
			for (Iterator iterator = this.processParameters.entrySet()
					.iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Object value = localContext.get(entry.getKey());
				parameters.put(entry.getValue(), value);
			}
			return parameters;
		}
		return null;
	}

	/**
	 * Grants access when no start event is configured or the event is a service execution, and
	 * denies it when the event node is missing. Otherwise the current group, then the user's
	 * groups, are checked against the groups linked to the event's activity type.
	 */
	public boolean isAccessible(Map localContext, Map sessionContext)
			throws RTXException {
		if (StringUtils.isBlank(this.startEventUUID))
			return true;

		Activity startEventModel = (Activity) this.bpManager.getBPModel()
				.getBPMNode(this.startEventUUID);
		if (startEventModel == null) {
			return false;
		}

		if (startEventModel.isServiceExecution()) {
			return true;
		}
		// A blank current group or the value "0" means no usable group, so access is denied.
		String currentGroupOid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
		if ((StringUtils.isBlank(currentGroupOid))
				|| ("0".equals(currentGroupOid))) {
			return false;
		}

		boolean inTransaction = false;
		Session session = null;
		try {
			try {
				session = locateTransactionSession(this.hbService, localContext);
				if (session != null)
					inTransaction = true;
				else {
					session = openSession(this.hbService, localContext,
							sessionContext);
				}
				Object activityType = this.bpManager.getActivityType(
						startEventModel, session);
				Collection groups = this.bpHelper.getConnectedObjects(activityType,
						"activityType2Groups");
				for (Iterator i = groups.iterator(); i.hasNext();) {
					Object group = i.next();
					// First check: the current group oid equals the oid of one of the linked
					// groups.
					if (currentGroupOid
							.equals(BeanHelper.asString(this.bpHelper.getAttributeValue(group,
									"groupOID")))) {
						return true;
					}
				}

				// Second check: the user's group objects are compared with the linked groups
				// through contains, so it relies on the equality of those objects.
				String currentUserOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
				Set userGroups = this.bpHelper.getUserGroups(this.bpHelper
						.getUserByOid(currentUserOid, session));
				for (Iterator i = userGroups.iterator(); i.hasNext();) {
					if (groups.contains(i.next()))
						return true;
				}
				return false;
			} finally {
				// The session is committed and closed only if it was opened here.
				commitAndClose(session, !inTransaction);
			}
		} catch (Throwable e) {
			throw new RTXException(e);
		}
	}
}
