/*
 * Runs business process transitions, messages and signals, and deletes or reassigns process data.
 * Most entry points build a ProcessCommand and call execute in a loop, each call returning the
 * next command, until the result is null or cannot execute; results and signals are then read from
 * the last command. The private nested commands each open a TXSession over localContext, build an
 * ExecutionContext, call a process, activity or rollback handler, and finish through the
 * controller's shared commitTransactions or rollbackTransactions. The delete and assign methods
 * use the same session and commit pattern without a command. For interactive sessions,
 * handleProcessTransition then chooses a user activity to forward to or a home page.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.Logger;
import com.cyderex.units.bpm.core.handlers.ActivityHandler;
import com.cyderex.units.bpm.core.handlers.ExecutionContext;
import com.cyderex.units.bpm.core.handlers.ProcessHandler;
import com.cyderex.units.bpm.core.handlers.StatusHandler;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The constructor is private, so instances come only from createNew; every field is final and set
 * once there.
 */
public final class ProcessController implements IProcessController {

	/**
	 * Passed into every ExecutionContext and SignalBroadcaster that this controller or its nested
	 * commands create.
	 */
	private final RTXService service;
	private final RTXManager rtx;
	/**
	 * Looked up under "_bpm" and cast, so construction fails with ClassCastException if that
	 * service is of another type; it supplies models, the Hibernate service, queries, the notifier
	 * and mode flags.
	 */
	private final BPManager bpManager;
	/**
	 * Shared by the nested commands through their controller reference, for example to turn an
	 * activity type into its OID.
	 */
	private final BPHelper bpHelper;
	private final Logger logger;

	/**
	 * Each call returns a new controller bound to the given service; lookup failures in the
	 * constructor surface here as RTXException.
	 */
	public static IProcessController createNew(RTXService service) throws RTXException {
		return new ProcessController(service);
	}

	private ProcessController(RTXService service) throws RTXException {
		this.service = service;
		this.rtx = service.getManager();
		this.bpManager = (BPManager) rtx.getService("_bpm");
		this.bpHelper = new BPHelper(service);
		this.logger = new Logger(LogFactory.getLog(getClass()));
	}

	/**
	 * Runs one transition to its end and returns where the caller should go next. The null check
	 * sits outside the try, so that InvalidParameterException reaches the caller unwrapped. Inside
	 * the try, a BPPermissionException is rethrown, or turned into RTXPermissionException for
	 * wrong credentials outside server mode, and any other exception is wrapped in RTXException
	 * naming the transition.
	 */
	public ProcessBean handleProcessTransition(ProcessTransition transition, Map localContext, Map sessionContext)
			throws RTXException, RTXPermissionException {
		if (transition == null) {
			throw new InvalidParameterException("Invalid null transition parameter");
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Executing process transition:'").append(transition).append("'").toString());
		}
		try {
			// An unsupported transition type throws RTXException here, which the generic catch
			// below wraps a second time.
			ProcessCommand command = createProcessCommand(transition, localContext, sessionContext);
			// Insertion-ordered sets drop duplicates but keep order; computeProcessBean later
			// checks for exactly one user activity and takes the first one.
			Set userActivities = new LinkedHashSet();
			Set processInstanceOids = new LinkedHashSet();
			if (command != null) {
				// Each execute hands back the next command to run, which can be null or one that
				// cannot execute; the loop stops on either, and the results below are read from
				// the command it stopped on.
				while (command != null && command.canExecute()) {
					command = command.execute(localContext, sessionContext, this);
				}
				userActivities.addAll(command.getUserActivities());
				processInstanceOids.addAll(command.getProcessInstanceOids());
				// broadcast signal
				if (!command.getProcessSignals().isEmpty()) {
					// run is called directly, so broadcasting happens on the calling thread and
					// only after the whole command chain has finished.
					SignalBroadcaster broadcaster = new SignalBroadcaster(command.getProcessSignals(), service);
					broadcaster.run();
				}
			}
			ProcessBean processBean = null;
			// Service sessions and emulator runs get a bean holding just the collected OIDs and
			// activities; no forward target or home page is computed and no further transaction is
			// opened.
			if (bpHelper.isServiceSession(sessionContext) || bpManager.getEmulator() != null) {
				processBean = new ProcessBean(processInstanceOids, userActivities);
			} else {
				// compute the next ready user activity or a home page
				processBean = computeProcessBean(userActivities, processInstanceOids, transition.getType(), localContext, sessionContext);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer("Result process bean: ").append(processBean).toString());
			}
			return processBean;
		} catch (BPPermissionException e) {
			// Only the "WRONG_CREDENTIALS" error type is converted, and only outside server mode.
			// The activity module id, or null when the exception carries no activity model, is
			// passed as both module arguments of the RTXPermissionException.
			if (!bpManager.isServerMode() && "WRONG_CREDENTIALS".equals(e.getErrorType())) {
				String moduleId = e.getActivityModel() != null ? e.getActivityModel().getActivityModuleId() : null;
				throw new RTXPermissionException(e.getMessage(), moduleId, moduleId);
			} else {
				throw e;
			}
		} catch (Exception e) {
			// Every other failure, checked or unchecked, ends up as one RTXException whose cause
			// is the original exception.
			throw new RTXException(new StringBuffer("Unable to perform process transition '").append(transition).append(
					"'").toString(), e);
		}
	}

	/**
	 * Starts a process from a model start event through the ordinary transition path. Only events
	 * of type "startevent" pass the check; "startmessage" and "startsignal" starts go through
	 * handleProcessMessage and handleProcessSignal instead.
	 */
	public ProcessBean startProcess(Activity startEvent, Map parameters, Map localContext, Map sessionContext)
			throws RTXException, RTXPermissionException {
		if (startEvent == null) {
			throw new InvalidParameterException("Invalid null startEvent parameter");
		}
		if (!"startevent".equals(startEvent.getType())) {
			throw new InvalidParameterException(new StringBuffer("Invalid start event type: ").append(startEvent)
					.toString());
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Start new process instance: ").append(startEvent).toString());
			logger.debug(new StringBuffer("Process parameters: ").append(parameters).toString());
		}
		ProcessTransition transition = ProcessTransition.createStartProcessTransition(startEvent, parameters);
		// Reusing handleProcessTransition gives process starts the same exception mapping, signal
		// broadcast and forward computation as every other transition.
		return handleProcessTransition(transition, localContext, sessionContext);
	}

	/**
	 * Delivers a message to its recipient event and returns a bean with the affected process
	 * instance OIDs and no user activities. Unlike handleProcessTransition, it has no try block,
	 * so exceptions from the commands reach the caller as thrown.
	 */
	public ProcessBean handleProcessMessage(ProcessMessage processMessage, Map localContext, Map sessionContext)
			throws RTXException {
		if (processMessage == null) {
			throw new InvalidParameterException("Invalid null processMessage parameter");
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Handle process message: ").append(processMessage).toString());
		}
		// Flags in the local context that a message for this recipient event is being handled,
		// keyed by the event UUID; for example, UUID "ev7" gives
		// "com.cyderex.bpm.MESSAGE_TO_ev7".
		localContext.put(
				new StringBuffer("com.cyderex.bpm.MESSAGE_TO_").append(processMessage.getRecipientEvent().getUUID())
						.toString(), Boolean.TRUE);
		// handle the process message
		ProcessCommand command = new MessageFlowCommand(this, processMessage, localContext, sessionContext, bpManager);
		// The same execute loop as in handleProcessTransition, seeded with a MessageFlowCommand.
		while (command != null && command.canExecute()) {
			command = command.execute(localContext, sessionContext, this);
		}
		// broadcast signal
		if (!command.getProcessSignals().isEmpty()) {
			SignalBroadcaster broadcaster = new SignalBroadcaster(command.getProcessSignals(), service);
			broadcaster.run();
		}
		// No next activity or home page is computed for messages, whatever the session type.
		ProcessBean processBean = new ProcessBean(command.getProcessInstanceOids(), null);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Result process bean: ").append(processBean).toString());
		}
		return processBean;
	}

	/**
	 * Returns null, not an empty bean, when the signal UUID is unknown to the model or the signal
	 * has no recipient activities, so callers must handle a null result.
	 */
	public ProcessBean handleProcessSignal(ProcessSignal processSignal, Map localContext, Map sessionContext)
			throws RTXException {
		if (processSignal == null) {
			throw new InvalidParameterException("Invalid null processSignal parameter");
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Handle process signal: ").append(processSignal).toString());
		}
		// retrieve the signal model
		Signal signal = bpManager.getBPModel().getSignalByUUID(processSignal.getUUID());
		if (signal == null || signal.getRecipientActivities().isEmpty()) {
			// unable to retrieve signal model or no recipients
			return null;
		}
		// handle the process signal
		ProcessCommand command = new SignalFlowCommand(this, processSignal, localContext, sessionContext, bpManager);
		while (command != null && command.canExecute()) {
			command = command.execute(localContext, sessionContext, this);
		}
		// broadcast signal
		if (!command.getProcessSignals().isEmpty()) {
			SignalBroadcaster broadcaster = new SignalBroadcaster(command.getProcessSignals(), service);
			broadcaster.run();
		}
		// same behaviour as process message
		ProcessBean processBean = new ProcessBean(command.getProcessInstanceOids(), null);
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Result process bean: ").append(processBean).toString());
		}
		return processBean;
	}

	/**
	 * The result bean of the transition is discarded; only the OID is validated here, while reason
	 * and exception are carried on the abort transition.
	 */
	public void abortProcessInstance(String processInstanceOid, String reason, Exception exception, Map localContext,
			Map sessionContext) throws RTXException, RTXPermissionException {
		if (processInstanceOid == null) {
			throw new InvalidParameterException("Invalid null processInstanceOid parameter");
		}
		handleProcessTransition(ProcessTransition.createAbortTransition(processInstanceOid, reason, exception),
				localContext, sessionContext);
	}

	/**
	 * Like abortProcessInstance, only the OID is checked before the transition runs, and the
	 * returned bean is ignored.
	 */
	public void cancelProcessInstance(String processInstanceOid, Map localContext, Map sessionContext)
			throws RTXException, RTXPermissionException {
		if (processInstanceOid == null) {
			throw new InvalidParameterException("Invalid null processInstanceOid parameter");
		}
		handleProcessTransition(ProcessTransition.createCancelTransition(processInstanceOid), localContext,
				sessionContext);
	}

	/**
	 * Deletes whole processes in one transaction session. For each process, only alive instances
	 * get their scheduled jobs cancelled and their notifiable users collected, then every listed
	 * process is deleted in one disposer call and the notifier is updated before the commit. A
	 * null array fails inside the try and surfaces as RTXException after the rollback.
	 */
	public void deleteProcesses(String[] processOids, Map localContext, Map sessionContext) throws RTXException {
		TXSession txSession = null;
		try {
			txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
			Session session = txSession.session;
			ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
			// A HashSet, so a user reached through several activity instances or processes is
			// handed to the notifier only once.
			Set usersToNotify = new HashSet();
			for (int i = 0; i < processOids.length; i++) {
				Object process = executionCtx.getHelper().getProcessByOid(processOids[i], session);
				Iterator iterator = executionCtx.getHelper().getConnectedObjects(process,
						"process2ProcessInstances").iterator();
				while (iterator.hasNext()) {
					Object processInstance = iterator.next();
					// Instances whose status is not alive have no jobs to cancel and nobody to
					// notify; they are still removed together with their process below.
					if (!StatusHandler.isAliveStatus(BeanHelper.asString(bpHelper.getAttributeValue(processInstance,
							"processInstanceStatus")))) {
						continue;
					}
					executionCtx.getScheduler().cancelProcessJobs(processInstance);
					Iterator ai = bpHelper.getConnectedObjects(processInstance,
							"processInstance2ActivityInstances").iterator();
					while (ai.hasNext()) {
						Object activityInstance = ai.next();
						// Activity instances without an activity type have no model to resolve, so
						// they add no users.
						if (bpHelper.getActivityType(activityInstance) != null) {
							Activity activityModel = bpManager.getActivityTypeModel(bpHelper
									.getActivityType(activityInstance));
							usersToNotify.addAll(bpManager.getUserNotifier().getUsersToNotify(activityModel,
									activityInstance));
						}
					}
				}
			}
			// Runs after the loop because the users are gathered by walking each instance's
			// activity instances, which this call removes.
			executionCtx.getProcessObjectsDisposer().deleteProcessesByOids(Arrays.asList(processOids));
			bpManager.getUserNotifier().addUsersToNotify(usersToNotify);
			// Commits only if this session owns the transaction; otherwise the caller's original
			// DB transaction is put back.
			commitTransactions(txSession, localContext);
		} catch (BPPermissionException e) {
			rollbackTransactions(txSession, localContext);
			throw e;
		} catch (Throwable e) {
			rollbackTransactions(txSession, localContext);
			throw new RTXException(
					new StringBuffer("Unable to delete the processes:").append(ArrayUtils.toString(processOids))
							.toString(), e);
		}
	}

	/**
	 * Deletes process instances in one transaction session. An alive instance that is a subprocess
	 * may be deleted only if its parent process instance is listed too: deleting {"12"}, where 12
	 * is a live child of 7, throws, while {"7","12"} passes. That RTXException is itself caught by
	 * the Throwable catch, so the whole batch rolls back and the error comes back wrapped.
	 */
	public void deleteProcessInstances(String[] processInstanceOids, Map localContext, Map sessionContext)
			throws RTXException {
		TXSession txSession = null;
		try {
			txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
			Session session = txSession.session;
			ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
			Set usersToNotify = new HashSet();
			for (int i = 0; i < processInstanceOids.length; i++) {
				Object processInstance = executionCtx.getHelper().getProcessInstanceByOid(processInstanceOids[i],
						session);
				// get status
				if (StatusHandler.isAliveStatus(BeanHelper.asString(bpHelper.getAttributeValue(processInstance,
						"processInstanceStatus")))) {
					// if a sub process
					Object parentSubProcessActivityInstance = executionCtx.getLinkedProcessHandler()
							.getParentSubprocessActivityInstance(processInstance);
					// Only instances started by a parent subprocess activity have a parent;
					// top-level instances skip the check.
					if (parentSubProcessActivityInstance != null) {
						// check if parent process instance is in the process instances
						Object parentProcessInstance = executionCtx.getHelper().getProcessInstance(
								parentSubProcessActivityInstance);
						Object parentProcessInstanceOid = executionCtx.getHelper().getProcessInstanceOid(
								parentProcessInstance);
						// The parent OID is compared in string form because the requested OIDs are
						// strings.
						if (!ArrayUtils.contains(processInstanceOids, BeanHelper.asString(parentProcessInstanceOid))) {
							// cannot delete because the parent is not in the process instances
							com.cyderex.units.bpm.model.Process processModel = bpManager.getProcessModel(executionCtx
									.getHelper().getProcessByProcessInstance(processInstance));
							com.cyderex.units.bpm.model.Process parentProcessModel = bpManager
									.getProcessModel(executionCtx.getHelper().getProcessByProcessInstance(
											parentProcessInstance));
							throw new RTXException(
									new StringBuffer("The process instance '").append(processModel).append("[#").append(
											processInstanceOids[i]).append(
											"]' cannot be deleted without deleting before the parent process level '")
											.append(parentProcessModel).append("[#").append(parentProcessInstanceOid)
											.append("]'").toString());
						}
					}
					// cancel the scheduled jobs
					executionCtx.getScheduler().cancelProcessJobs(processInstance);
					// Users are collected only from alive instances, the same as in
					// deleteProcesses.
					Iterator iterator = bpHelper.getConnectedObjects(processInstance,
							"processInstance2ActivityInstances").iterator();
					while (iterator.hasNext()) {
						Object activityInstance = iterator.next();
						// skip activity instances without an activity type
						if (bpHelper.getActivityType(activityInstance) != null) {
							Activity activityModel = bpManager.getActivityTypeModel(bpHelper
									.getActivityType(activityInstance));
							usersToNotify.addAll(bpManager.getUserNotifier().getUsersToNotify(activityModel,
									activityInstance));
						}
					}
				}
			}
			// All listed instances, alive or not, go to the disposer in one call after the checks,
			// so a failed check stops any deletion.
			executionCtx.getProcessObjectsDisposer().deleteProcessInstancesByOids(
					Arrays.asList(processInstanceOids));
			// notify
			bpManager.getUserNotifier().addUsersToNotify(usersToNotify);
			commitTransactions(txSession, localContext);
		} catch (BPPermissionException e) {
			rollbackTransactions(txSession, localContext);
			throw e;
		} catch (Throwable e) {
			rollbackTransactions(txSession, localContext);
			throw new RTXException(new StringBuffer("Unable to delete the process instances: ").append(
					ArrayUtils.toString(processInstanceOids)).toString(), e);
		}
	}

	/**
	 * Goes through handleProcessTransition, so the rollback is locked, committed and mapped like
	 * any other transition; the result bean is discarded.
	 */
	public void rollbackActivityInstance(String activityInstanceOid, Map localContext, Map sessionContext)
			throws RTXException, RTXPermissionException {
		if (activityInstanceOid == null) {
			throw new InvalidParameterException("Invalid null activityInstanceOid parameter");
		}
		ProcessTransition transition = ProcessTransition.createRollbackActivityTransition(activityInstanceOid);
		handleProcessTransition(transition, localContext, sessionContext);
	}

	/**
	 * Sets or clears the group and user links of a user activity instance. A blank group OID
	 * removes the group link and a blank user OID removes the user link. A user outside the given
	 * group is dropped, so group "g1" with a user not in g1 leaves the instance assigned to g1
	 * with no user. The notifier is told of the change before the commit.
	 */
	public void assignActivity(String activityInstanceOid, String groupOid, String userOid, Map localContext,
			Map sessionContext) throws RTXException {
		// Declared outside the try so the catch message can name the activity; it is still null if
		// the failure happened before the model lookup.
		Activity activity = null;
		TXSession txSession = null;
		try {
			txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
			Session session = txSession.session;
			ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
			Object activityInstance = executionCtx.getHelper()
					.getActivityInstanceByOid(activityInstanceOid, session);
			activity = bpManager.getActivityTypeModel(executionCtx.getHelper().getActivityType(activityInstance));
			// Non-user activities are rejected inside the try, so this RTXException is rolled back
			// and wrapped by the Throwable catch.
			if (!activity.isUserExecution()) {
				throw new RTXException(new StringBuffer("The activity '").append(
						BPHelper.getLogName(activity, activityInstanceOid)).append(
						"' is not of type user and cannot be assigned").toString());
			}
			Object group = !StringUtils.isBlank(groupOid) ? executionCtx.getHelper().getGroupByOid(groupOid, session)
					: null;
			Object user = !StringUtils.isBlank(userOid) ? executionCtx.getHelper().getUserByOid(userOid, session) : null;
			// Membership is checked only when both a user and a group were resolved; a user given
			// without a group is kept.
			if (user != null && group != null && !executionCtx.getHelper().getUserGroups(user).contains(group)) {
				// the user does not belong to the group
				user = null;
			}
			// update the activity instance
			if (group == null) {
				executionCtx.getHelper().disconnect(activityInstance,
						"activityInstance2Group");
			} else {
				executionCtx.getHelper().connect(activityInstance, group,
						"activityInstance2Group");
			}
			if (user == null) {
				executionCtx.getHelper().disconnect(activityInstance,
						"activityInstance2User");
			} else {
				executionCtx.getHelper().connect(activityInstance, user,
						"activityInstance2User");
			}
			// notify
			bpManager.getUserNotifier().activityInstanceChanged(activity, activityInstance);
			commitTransactions(txSession, localContext);
		} catch (BPPermissionException e) {
			rollbackTransactions(txSession, localContext);
			throw e;
		} catch (Throwable e) {
			rollbackTransactions(txSession, localContext);
			throw new RTXException(new StringBuffer("Unable to assign activity:").append(
					BPHelper.getLogName(activity, activityInstanceOid)).toString(), e);
		}
	}

	// process command factory

	protected ProcessCommand createProcessCommand(ProcessTransition transition, Map localContext, Map sessionContext)
			throws RTXException {
		if (logger.isDebugEnabled()) {
			logger.debug(new StringBuffer("Creating process command for transition: ").append(transition).toString());
		}
		// Maps each transition type string to a new command; "saveActivity" and "leaveActivity"
		// share LeaveActivityCommand and differ only in its save flag, and any other type throws.
		String type = transition.getType();
		if ("startProcess".equals(type)) {
			// A start event OID, when present, wins over the start event model; the model is
			// turned into an OID later inside the command's transaction.
			if (transition.getStartEventOid() != null) {
				return new StartProcessCommand(this, transition.getStartEventOid(),
						transition.getParameters(), localContext, sessionContext, bpManager);
			} else {
				return new StartProcessCommand(this, transition.getStartEventModel(), transition.getParameters(),
						localContext, sessionContext, bpManager);
			}
		} else if ("normalFlow".equals(type)) {
			return new NormalFlowCommand(this, transition.getActivityInstanceOid(), transition.getActivityTypeOids(),
					transition.getParameters(), localContext, sessionContext, bpManager);
		} else if ("boundaryEventFlow".equals(type)) {
			return new BoundaryEventFlowCommand(this, transition.getActivityInstanceOid(), transition.getEventId(),
					transition.getParameters(), localContext, sessionContext, bpManager);
		} else if ("resumeActivity".equals(type)) {
			return new StartOrResumeActivityCommand(this, transition.getActivityInstanceOid(),
					transition.getParameters(), localContext, sessionContext, bpManager);
		} else if ("saveActivity".equals(type)) {
			return new LeaveActivityCommand(this, transition.getActivityInstanceOid(), true, localContext,
					sessionContext, bpManager);
		} else if ("leaveActivity".equals(type)) {
			return new LeaveActivityCommand(this, transition.getActivityInstanceOid(), false, localContext,
					sessionContext, bpManager);
		} else if ("error".equals(type)) {
			return new ErrorCommand(this, transition.getActivityInstanceOid(), transition.getErrorMessage(),
					transition.getException(), localContext, sessionContext, bpManager);
		} else if ("abort".equals(type)) {
			return new AbortProcessCommand(this, transition.getProcessInstanceOid(), transition.getErrorMessage(),
					transition.getException(), localContext, sessionContext, bpManager);
		} else if ("cancel".equals(type)) {
			return new CancelProcessCommand(this, transition.getProcessInstanceOid(), localContext, sessionContext,
					bpManager);
		} else if ("rollback".equals(type)) {
			return new RollbackActivityCommand(this, transition.getActivityInstanceOid(), localContext, sessionContext,
					bpManager);
		}
		throw new RTXException(new StringBuffer("Unsupported process transition '").append(transition).append("'")
				.toString());
	}

	/**
	 * Starts a new process instance from a start activity type given either as an OID or as a
	 * model.
	 */
	private static class StartProcessCommand extends ProcessCommand {
		private Activity startActivityModel;
		private Object startActivityTypeOid;
		private ProcessParameters parameters;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public StartProcessCommand(ProcessController controller, Activity startActivityModel,
				ProcessParameters parameters, Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.startActivityModel = startActivityModel;
			this.parameters = parameters;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public StartProcessCommand(ProcessController controller, Object startActivityTypeOid,
				ProcessParameters parameters, Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.startActivityTypeOid = startActivityTypeOid;
			this.parameters = parameters;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		/**
		 * Returns null rather than a process lock name, because the process instance this command
		 * creates does not exist yet.
		 */
		public String getLockName() throws RTXException {
			return null;
		}

		public void computeOperations() throws RTXException {
			// Both constructors accept null, so the missing start is detected only here, before
			// any session is opened.
			if (startActivityTypeOid == null && startActivityModel == null) {
				throw new RTXException("Unable to start process, missing start activity type oid or model");
			}
			TXSession txSession = null;
			try {
				// Opens or joins a session through localContext; commitTransactions and
				// rollbackTransactions then act only if this session owns the transaction.
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				// The resolved OID is stored in the field, so the error message below shows it
				// whenever the lookup succeeded before a later failure.
				if (startActivityTypeOid == null) {
					Object activityType = bpManager.getActivityType(startActivityModel, session);
					startActivityTypeOid = controller.bpHelper.getActivityTypeOid(activityType);
				}
				// The command itself is passed, the object whose user activities, process instance
				// OIDs and signals the controller reads after the execute loop.
				helper.startProcess(startActivityTypeOid, null, parameters, this);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				// Permission failures pass through unwrapped so that handleProcessTransition can
				// map wrong credentials to RTXPermissionException.
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(new StringBuffer("Unable to start process (startEventOid:").append(
						startActivityTypeOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Completes an activity instance and continues along the normal flow, with the chosen target
	 * activity type OIDs and parameters handed to the process handler.
	 */
	private static class NormalFlowCommand extends ProcessCommand {
		private Object activityInstanceOid;
		private Object[] activityTypeOids;
		private Map localContext;
		private Map sessionContext;
		private ProcessParameters parameters;
		private final ProcessController controller;

		public NormalFlowCommand(ProcessController controller, Object activityInstanceOid, Object[] activityTypeOids,
				ProcessParameters parameters, Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.activityInstanceOid = activityInstanceOid;
			this.activityTypeOids = activityTypeOids;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
			this.parameters = parameters;
		}

		public String getLockName() throws RTXException {
			// The lock name comes from the activity instance OID through getProcessLockName, which
			// also receives localContext.
			return getProcessLockName(activityInstanceOid, localContext);
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				helper.normalFlow(activityInstanceOid, null, activityTypeOids, parameters, this);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to complete the activity instance (activityInstanceOid=").append(
								activityInstanceOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Completes an activity instance by leaving through the boundary event named eventId, with the
	 * given parameters.
	 */
	private static class BoundaryEventFlowCommand extends ProcessCommand {
		private Object activityInstanceOid;
		private String eventId;
		private ProcessParameters parameters;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public BoundaryEventFlowCommand(ProcessController controller, Object activityInstanceOid, String eventId,
				ProcessParameters parameters, Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.activityInstanceOid = activityInstanceOid;
			this.eventId = eventId;
			this.parameters = parameters;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public String getLockName() throws RTXException {
			return getProcessLockName(activityInstanceOid, localContext);
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				// Same handler call that ErrorCommand and SignalFlowCommand use for boundary
				// events.
				helper.boundaryEventFlow(activityInstanceOid, eventId, parameters, this);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to complete the activity instance (activityInstanceOid=").append(
								activityInstanceOid).append(") catching the event '").append(eventId).append("'")
								.toString(), e);
			}
		}
	}

	/**
	 * Starts or resumes one activity instance; this is the command behind "resumeActivity"
	 * transitions.
	 */
	private static class StartOrResumeActivityCommand extends ProcessCommand {
		private Object activityInstanceOid;
		private ProcessParameters parameters;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public StartOrResumeActivityCommand(ProcessController controller, Object activityInstanceOid,
				ProcessParameters parameters, Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.activityInstanceOid = activityInstanceOid;
			this.parameters = parameters;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public String getLockName() throws RTXException {
			return getProcessLockName(activityInstanceOid, localContext);
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				helper.startOrResumeActivity(activityInstanceOid, parameters, this);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to resume activity instance (activityInstanceOid=").append(
								activityInstanceOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Leaves an activity instance; save is true for "saveActivity" and false for "leaveActivity",
	 * and is passed straight to the activity handler.
	 */
	private static class LeaveActivityCommand extends ProcessCommand {
		private Object activityInstanceOid;
		private boolean save;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public LeaveActivityCommand(ProcessController controller, Object activityInstanceOid, boolean save,
				Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.activityInstanceOid = activityInstanceOid;
			this.save = save;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public String getLockName() throws RTXException {
			return getProcessLockName(activityInstanceOid, localContext);
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				ExecutionContext exeCtx = new ExecutionContext(localContext, sessionContext, txSession.session,
						controller.service);
				ActivityHandler activityHandler = exeCtx.getActivityHandler();
				// The activity handler loads the instance in the same session it later updates.
				Object activityInstance = activityHandler.getActivityInstanceByOid(activityInstanceOid,
						txSession.session);
				activityHandler.leaveActivityInstance(activityInstance, save);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to release the activity instance (activityInstanceOid=").append(
								activityInstanceOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Handles an error raised in an activity instance. If the activity model has a boundary error
	 * event, the flow leaves through that event with null parameters; otherwise the instance is
	 * aborted with the message and exception.
	 */
	private static class ErrorCommand extends ProcessCommand {
		private Object activityInstanceOid;
		private String errorMessage;
		private Throwable exception;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public ErrorCommand(ProcessController controller, Object activityInstanceOid, String errorMessage,
				Throwable exception, Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.activityInstanceOid = activityInstanceOid;
			this.errorMessage = errorMessage;
			this.exception = exception;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public String getLockName() throws RTXException {
			return getProcessLockName(activityInstanceOid, localContext);
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ActivityHandler activityHandler = executionCtx.getActivityHandler();
				Object activityInstance = activityHandler.getActivityInstanceByOid(activityInstanceOid, session);
				Object activityType = activityHandler.getActivityType(activityInstance);
				Activity activityModel = bpManager.getActivityTypeModel(activityType);
				// Looked up on the model of the instance's activity type, so the choice between
				// boundary flow and abort is made per activity type.
				BoundaryEvent errorEventModel = activityModel.getBoundaryErrorEvent();
				if (errorEventModel != null) {
					ProcessHandler helper = executionCtx.getProcessHandler();
					// Given the OID rather than the loaded instance, the same entry point
					// BoundaryEventFlowCommand uses.
					helper.boundaryEventFlow(activityInstanceOid, errorEventModel.getId(), null, this);
				} else {
					activityHandler.abortActivityInstance(activityInstance, errorMessage, exception);
				}
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to abort the activity instance (activityInstanceOid=").append(
								activityInstanceOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Aborts a whole process instance with an error message and exception.
	 */
	private static class AbortProcessCommand extends ProcessCommand {
		private Object processInstanceOid;
		private String errorMessage;
		private Throwable exception;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public AbortProcessCommand(ProcessController controller, Object processInstanceOid, String errorMessage,
				Throwable exception, Map localContext, Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.processInstanceOid = processInstanceOid;
			this.errorMessage = errorMessage;
			this.exception = exception;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public String getLockName() throws RTXException {
			// Built from the process instance OID, "PROCESS_42" for OID 42, the same form
			// SignalFlowCommand adds with addLock for each instance it touches.
			return new StringBuffer("PROCESS_").append(processInstanceOid).toString();
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				helper.abortProcessInstance(processInstanceOid, errorMessage, exception);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to abort the process instance (processInstanceOid=").append(
								processInstanceOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Cancels a whole process instance under the same "PROCESS_" lock name as abort.
	 */
	private static class CancelProcessCommand extends ProcessCommand {
		private Object processInstanceOid;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public CancelProcessCommand(ProcessController controller, Object processInstanceOid, Map localContext,
				Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.processInstanceOid = processInstanceOid;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public String getLockName() throws RTXException {
			return new StringBuffer("PROCESS_").append(processInstanceOid).toString();
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				// Receives the command so that results from the cancel can be recorded on it, as
				// in the other handler calls.
				helper.cancelProcessInstance(processInstanceOid, this);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to cancel the process instance (processInstanceOid=").append(
								processInstanceOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Delivers a process message: a "startmessage" recipient starts a new process, while a
	 * "catchmessage" recipient wakes the recipient process instances listed in the message.
	 * Recipients of any other type lead to no handler call before the commit.
	 */
	private static class MessageFlowCommand extends ProcessCommand {
		private ProcessMessage processMessage;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public MessageFlowCommand(ProcessController controller, ProcessMessage processMessage, Map localContext,
				Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.processMessage = processMessage;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		// the lock is bound to the recipient event, not to a process instance
		public String getLockName() throws RTXException {
			return new StringBuffer("MESSAGE_").append(processMessage.getRecipientEvent().getUUID()).toString();
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				Activity recipientActivity = processMessage.getRecipientEvent();
				if ("startmessage".equals(recipientActivity.getType())) {
					Object activityType = bpManager.getActivityType(recipientActivity, session);
					Object startActivityTypeOid = controller.bpHelper.getActivityTypeOid(activityType);
					helper.startProcess(startActivityTypeOid, null, processMessage.getParameters(), this);
				} else if ("catchmessage".equals(recipientActivity.getType())) {
					Object recipientActivityType = null;
					// For a boundary event the activity type is taken from the activity the event
					// is attached to, whose instances carry it; other catch events use their own
					// type.
					if (recipientActivity instanceof BoundaryEvent) {
						BoundaryEvent event = (BoundaryEvent) recipientActivity;
						recipientActivityType = bpManager.getActivityType(event.getActivity(), session);
					} else {
						recipientActivityType = bpManager.getActivityType(recipientActivity, session);
					}
					// Only the process instance OIDs named in the message are passed to the
					// handler.
					helper.wakeUpProcesses(recipientActivity, recipientActivityType, null, processMessage
							.getRecipientProcessInstanceOids(), processMessage.getParameters(), this);
				}
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to handle the process message '").append(processMessage).append("'")
								.toString(), e);
			}
		}
	}

	/**
	 * Delivers a signal to each of its recipient activities within one transaction: "startsignal"
	 * recipients start new processes, and "catchsignal" recipients continue their ready or active
	 * activity instances.
	 */
	private static class SignalFlowCommand extends ProcessCommand {
		private ProcessSignal processSignal;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public SignalFlowCommand(ProcessController controller, ProcessSignal processSignal, Map localContext,
				Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.processSignal = processSignal;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		// signal events can continue the flow of more processes
		public String getLockName() throws RTXException {
			return new StringBuffer("SIGNAL_").append(processSignal.getUUID()).toString();
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				// Looked up again inside this command; handleProcessSignal has already filtered
				// unknown signals and signals without recipients.
				Signal signal = bpManager.getBPModel().getSignalByUUID(processSignal.getUUID());
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				ProcessHandler helper = executionCtx.getProcessHandler();
				Set processUUIDs = bpManager.getBPModel().getProcessUUIDs();
				for (Iterator i = signal.getRecipientActivities().iterator(); i.hasNext();) {
					Activity activityModel = (Activity) i.next();
					// check if the signal recipient is a process deployed
					if (!processUUIDs.contains(activityModel.getProcess().getUUID())) {
						continue;
					}
					// Parameters are computed per recipient activity, so each recipient can
					// receive different values from the same signal.
					ProcessParameters parameters = processSignal.getProcessParameters(activityModel);
					if ("startsignal".equals(activityModel.getType())) {
						// start a new process
						Object activityType = bpManager.getActivityType(activityModel, session);
						helper.startProcess(controller.bpHelper.getActivityTypeOid(activityType), null,
								parameters, this);
					} else if ("catchsignal".equals(activityModel.getType())) {
						// intermediate or boundary event
						String[] uuids = { activityModel.getUUID() };
						if (activityModel instanceof BoundaryEvent) {
							uuids[0] = ((BoundaryEvent) activityModel).getActivity().getUUID();
						}
						// Both waiting states are queried, so instances that were already
						// activated are continued as well as those still waiting.
						String[] statuses = { "ready", "active" };
						Query query = bpManager.getActivityInstancesQuery(session, uuids, statuses);
						for (Iterator ai = query.iterate(); ai.hasNext();) {
							Object activityInstance = ai.next();
							Object activityInstanceOid = controller.bpHelper.getActivityInstanceOid(activityInstance);
							// lock the process instance of the activity instance
							addLock(new StringBuffer("PROCESS_").append(
									helper.getProcessInstanceOid(controller.bpHelper
											.getProcessInstance(activityInstance))).toString());
							// Boundary recipients leave the host activity through the event's id;
							// intermediate recipients resume their own instance.
							if (activityModel instanceof BoundaryEvent) {
								helper.boundaryEventFlow(activityInstanceOid, activityModel.getId(), parameters,
										this);
							} else {
								helper.startOrResumeActivity(activityInstanceOid, parameters, this);
							}
						}
					}
				}
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to handle the broadcast process signal '").append(processSignal)
								.append("'").toString(), e);
			}
		}
	}

	/**
	 * Rolls back one activity instance through the rollback handler of the execution context.
	 */
	private static class RollbackActivityCommand extends ProcessCommand {
		private Object activityInstanceOid;
		private Map localContext;
		private Map sessionContext;
		private final ProcessController controller;

		public RollbackActivityCommand(ProcessController controller, Object activityInstanceOid, Map localContext,
				Map sessionContext, BPManager bpManager) {
			super(bpManager);
			this.controller = controller;
			this.activityInstanceOid = activityInstanceOid;
			this.localContext = localContext;
			this.sessionContext = sessionContext;
		}

		public String getLockName() throws RTXException {
			return getProcessLockName(activityInstanceOid, localContext);
		}

		public void computeOperations() throws RTXException {
			TXSession txSession = null;
			try {
				txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
				Session session = txSession.session;
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session,
						controller.service);
				executionCtx.getRollbackHandler().rollbackActivityInstance(activityInstanceOid, this);
				controller.commitTransactions(txSession, localContext);
			} catch (BPPermissionException e) {
				controller.rollbackTransactions(txSession, localContext);
				throw e;
			} catch (Throwable e) {
				controller.rollbackTransactions(txSession, localContext);
				throw new RTXException(
						new StringBuffer("Unable to rollback the activity instance (activityInstanceOid=").append(
								activityInstanceOid).append(")").toString(), e);
			}
		}
	}

	/**
	 * Chooses what the user sees after a transition. "leaveActivity", "saveActivity" and
	 * "rollback" never forward to an activity. Otherwise a next user activity gives a bean with
	 * its module id and OID; failing that, server mode returns an empty target and other modes the
	 * user's home page, flagged true.
	 */
	private ProcessBean computeProcessBean(Set userActivities, Set processInstanceOids, String transitionType,
			Map localContext, Map sessionContext) throws RTXException {
		boolean exitActivity = "leaveActivity".equals(transitionType)
				|| "saveActivity".equals(transitionType)
				|| "rollback".equals(transitionType);
		if (!exitActivity) {
			// if it exists get a user activity ready for an assignment to the current user
			Pair userActivity = getNextUserActivity(userActivities, processInstanceOids, transitionType, localContext,
					sessionContext);
			if (userActivity != null) {
				Activity activityModel = (Activity) userActivity.first;
				Object activityInstanceOid = userActivity.second;
				ProcessBean processBean = new ProcessBean(activityModel.getActivityModuleId(), BeanHelper
						.asString(activityInstanceOid), false, processInstanceOids);
				logger.debug(new StringBuffer("Forward to the activity: ").append(processBean).toString());
				return processBean;
			}
		}
		// In server mode no home page is looked up, so no user or group data is read.
		if (bpManager.isServerMode()) {
			// server mode case
			return new ProcessBean(null, null, false, processInstanceOids);
		} else {
			// compute a user home page
			String userHomePageId = getUserHomePageId(localContext, sessionContext);
			// The home page id can be null, for example for an anonymous user.
			return new ProcessBean(userHomePageId, null, true, processInstanceOids);
		}
	}

	/**
	 * Returns the model and OID of the one user activity to forward to, or null. Blank or "0" user
	 * or group values in the session give null without opening a session. One collected user
	 * activity is used if isValidActivityInstance accepts it. Zero or several are handled only
	 * when forwarding to parallel branches is enabled, by a query for ready instances assigned to
	 * the user or the user's groups.
	 */
	private Pair getNextUserActivity(Set userActivities, Set processInstanceOids, String transitionType,
			Map localContext, Map sessionContext) throws RTXException {
		String userOidStr = BeanHelper.asString(sessionContext.get("UserCtxParam"));
		String groupOidStr = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
		if (StringUtils.isBlank(userOidStr) || "0".equals(userOidStr)) {
			// null user or anonymous
			return null;
		}
		if (StringUtils.isBlank(groupOidStr) || "0".equals(groupOidStr)) {
			// null group
			return null;
		}
		TXSession txSession = null;
		try {
			txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
			Session session = txSession.session;
			// find an activity instance ready for the current user
			String[] status = { "ready" };
			// Converted to the model's Java type for the user OID attribute, as the assignment
			// query needs.
			Object userOid = ConvertUtils.convert(userOidStr, rtx.getModelService().getAttributeJavaType(
					"userOID"));
			Object user = bpHelper.getUser(sessionContext, session);
			// get the groups of the user
			Set groupOids = new HashSet();
			// The group OIDs of every group of the session user feed the assignment query.
			for (Iterator iterator = bpHelper.getUserGroups(user).iterator(); iterator.hasNext();) {
				groupOids.add(bpHelper.getAttributeValue(iterator.next(),
						"groupOID"));
			}
			// Stays false if an exception escapes the inner try, so the finally skips the commit
			// and the outer catch rolls back instead.
			boolean completed = false;
			try {
				// if there is a single user activity forward to it else in case of concurrent user activities
				// the user is forwarded to a parallel branch only if specified so
				Activity activityModel = null;
				Object activityInstance = null;
				// Exactly one user activity from the transition is checked directly; the query
				// path is used only for zero or several.
				if (userActivities.size() == 1) {
					Pair activityPair = (Pair) userActivities.iterator().next();
					activityModel = (Activity) activityPair.first;
					activityInstance = bpHelper.getActivityInstanceByOid(activityPair.second, session);
					if (!isValidActivityInstance(user, activityInstance, transitionType)) {
						completed = true;
						return null;
					}
				} else {
					if (!bpManager.forwardUserToParallelBranch()) {
						completed = true;
						return null;
					}
					// The query covers every managed process, not only the processes touched by
					// this transition.
					Object[] processOids = bpManager.getManagedProcessOIDs(session);
					Query query = bpManager.getUserAssignedActivityInstancesQuery(session, userOid, processOids,
							groupOids.toArray(), status);
					List activityInstances = new ArrayList(query.list());
					// keep only the activity instances of the current process instances
					if (!processInstanceOids.isEmpty() && activityInstances.size() > 1) {
						for (Iterator iterator = activityInstances.iterator(); iterator.hasNext();) {
							Object processInstance = bpHelper.getProcessInstance(iterator.next());
							if (!processInstanceOids.contains(bpHelper.getProcessInstanceOid(processInstance))) {
								iterator.remove();
							}
						}
					}
					if (activityInstances.size() == 1) {
						// get an assigned activity
						activityInstance = activityInstances.iterator().next();
						Object activityType = bpHelper.getActivityType(activityInstance);
						activityModel = bpManager.getActivityTypeModel(activityType);
					} else {
						// more then one activity ready or unable to find an activity ready
						completed = true;
						return null;
					}
				}
				ExecutionContext executionCtx = new ExecutionContext(localContext, sessionContext, session, service);
				// the activity instance is not activated when resuming an activity
				if (!"resumeActivity".equals(transitionType)) {
					// Activation happens only when the activity has a module id to forward to.
					if (!StringUtils.isBlank(activityModel.getActivityModuleId())) {
						executionCtx.getActivityHandler().activateActivityInstance(activityInstance);
					}
				}
				Pair result = new Pair(activityModel, bpHelper.getActivityInstanceOid(activityInstance));
				completed = true;
				return result;
			} finally {
				// The commit runs in finally once a result is reached, so the early null returns
				// also release the transaction session.
				if (completed) {
					commitTransactions(txSession, localContext);
				}
			}
		} catch (BPPermissionException e) {
			rollbackTransactions(txSession, localContext);
			throw e;
		} catch (Throwable e) {
			rollbackTransactions(txSession, localContext);
			throw new RTXException("Unable to compute the next user activity", e);
		}
	}

	/**
	 * Decides whether the single user activity may be opened by this user: yes when the user is
	 * assigned, when there are no candidate users, or when the user is the only candidate.
	 * Otherwise only a "startProcess" transition passes; two candidates including the user give
	 * false for any other type. An unassigned instance returns null for the user link, which
	 * equals no user, so the candidate checks follow.
	 */
	private boolean isValidActivityInstance(Object user, Object activityInstance, String transitionType)
			throws RTXException {
		if (user.equals(bpHelper.getConnectedObject(activityInstance, "activityInstance2User"))) {
			// the user is assigned => OK
			return true;
		}
		Collection candidateUsers = bpHelper.getConnectedObjects(activityInstance,
				"activityInstance2CandidateUsers");
		if (candidateUsers.isEmpty()) {
			return true;
		}
		if (candidateUsers.size() == 1 && user.equals(candidateUsers.iterator().next())) {
			return true;
		}
		return "startProcess".equals(transitionType);
	}

	/**
	 * Finds the page a user lands on. Anonymous or blank users get null. The default control view
	 * id wins if the access service finds a valid group for its protected module; otherwise the
	 * user's default group leads to its default module. A site view id becomes that view's home
	 * page, a missing module becomes the global home page, and a sub-model module gets its model
	 * id as prefix.
	 */
	private String getUserHomePageId(Map localContext, Map sessionContext) throws RTXException {
		String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
		if (StringUtils.isBlank(userOid) || "0".equals(userOid)) {
			// null user or anonymous
			return null;
		}
		// convert the oid
		ModelService ms = rtx.getModelService();
		Class clazz = ms.getAttributeJavaType("userOID");
		Object typedValue = ConvertUtils.convert(userOid, clazz);
		// A user OID that converts to null or an empty string is rejected before any session is
		// opened.
		if (BeanHelper.isNullOrEmptyString(typedValue)) {
			throw new RTXException(new StringBuffer("Invalid user OID '").append(userOid).append("' > '").append(
					typedValue).append("'").toString());
		}
		// default protected page id
		String defCtrlViewId = bpManager.getDefaultControlViewId();
		if (defCtrlViewId != null) {
			// Only a dot after the first character splits the id: "app.view" gives "view" and
			// "a.b.c" gives "b.c", while ".view" is kept whole.
			String protectedModuleId = (defCtrlViewId.indexOf(".") > 0) ? StringUtils.substringAfter(defCtrlViewId, ".")
					: defCtrlViewId;
			if (rtx.getAccessService().getValidGroupOid(userOid, protectedModuleId, localContext, sessionContext) != null) {
				return defCtrlViewId;
			}
		}
		TXSession txSession = null;
		try {
			txSession = TXSession.createNew(bpManager.getHibernateService(), localContext);
			Session session = txSession.session;
			Object user = bpHelper.getUserByOid(typedValue, session);
			// A user that cannot be found, or has no default group, leaves moduleId null and so
			// falls through to the global home page.
			Object defGroup = user != null ? bpHelper.getConnectedObject(user,
					"User2DefaultGroup") : null;
			String moduleId = null;
			String modelId = null;
			if (defGroup != null) {
				Object defModule = bpHelper.getConnectedObject(defGroup,
						"Group2DefaultModule");
				if (defModule != null) {
					moduleId = BeanHelper.asString(bpHelper.getAttributeValue(defModule,
							"moduleID"));
					if (rtx.getModelService().isSubModel()) {
						modelId = BeanHelper.asString(bpHelper.getAttributeValue(defModule,
								"moduleDomainName"));
						// The domain name read from the module is turned into a model id by the
						// application, and that id becomes the prefix added below.
						modelId = rtx.getApplication().getModelId(modelId);
					}
				}
			}
			// Site view ids are checked first, so a site view module is never given a model
			// prefix.
			if (ms.getSiteViewIds().contains(moduleId)) {
				moduleId = ms.getHomePageBySiteView(moduleId);
			} else if (StringUtils.isBlank(moduleId)) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("No default module found for user '").append(user).append("'")
							.toString());
				}
				moduleId = ms.getHomePage();
			} else if (!StringUtils.isBlank(modelId)) {
				// Model "m1" and module "mod" give "m1.mod"; a blank model id leaves the module id
				// alone.
				moduleId = new StringBuffer(String.valueOf(modelId)).append('.').append(moduleId).toString();
			}
			commitTransactions(txSession, localContext);
			return moduleId;
		} catch (BPPermissionException e) {
			rollbackTransactions(txSession, localContext);
			throw e;
		} catch (Throwable e) {
			rollbackTransactions(txSession, localContext);
			throw new RTXException("Unable to compute the user home page", e);
		}
	}

	/**
	 * Finishes a session after success. Only the owner of the transaction commits; a joined
	 * session only restores the caller's original DB transaction and leaves every transaction open
	 * for the owner. A null session, as when createNew itself failed, is ignored.
	 */
	private void commitTransactions(TXSession txSession, Map localContext) {
		if (txSession != null) {
			if (txSession.txOwner) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("Releasing transaction session '").append(txSession).append("'")
							.toString());
				}
				try {
					// Every RTXTransaction in the local context is committed. A failing commit is
					// logged, rolled back and rethrown, leaving the others to the caller's rollback.
					for (Iterator i = localContext.entrySet().iterator(); i.hasNext();) {
						Map.Entry entry = (Map.Entry) i.next();
						// Entries that are not RTXTransaction objects stay in localContext
						// untouched.
						if (entry.getValue() instanceof RTXTransaction) {
							RTXTransaction tx = (RTXTransaction) entry.getValue();
							try {
								tx.commit();
								logger.debug(new StringBuffer("Committed transaction '").append(entry.getValue())
										.append("'").toString());
							} catch (Throwable e) {
								logger.error(new StringBuffer("An exception occurred committing the transaction ")
										.append(tx).toString(), e);
								tx.rollback();
								throw new RuntimeException(new StringBuffer(
										"An exception occurred committing the transaction ").append(tx).toString(), e);
							} finally {
								// Dispose and removal happen in finally, so each transaction
								// reached leaves localContext whether its commit worked or not,
								// and a later rollback does not see it again.
								tx.dispose();
								i.remove();
							}
						}
					}
				} finally {
					// The in-transaction marker is removed even if a commit failed, so a following
					// TXSession does not see a stale transaction.
					localContext.remove("com.cyderex.rtx.IN_TRANSACTION");
				}
			} else {
				// Non-owners leave the commit to whoever opened the transaction.
				txSession.restoreOriginalDBTransaction(localContext);
			}
		}
	}

	/**
	 * Undoes a session after a failure, with the same ownership rule as commitTransactions.
	 * Rollback errors are logged at debug and ignored, so every transaction is attempted and
	 * nothing thrown here hides the exception the caller's catch is handling.
	 */
	private void rollbackTransactions(TXSession txSession, Map localContext) {
		if (txSession != null) {
			if (txSession.txOwner) {
				if (logger.isDebugEnabled()) {
					logger.debug(new StringBuffer("Rollback transaction session '").append(txSession).append("'")
							.toString());
				}
				try {
					for (Iterator i = localContext.entrySet().iterator(); i.hasNext();) {
						Map.Entry entry = (Map.Entry) i.next();
						if (entry.getValue() instanceof RTXTransaction) {
							RTXTransaction tx = (RTXTransaction) entry.getValue();
							try {
								tx.rollback();
								logger.debug(new StringBuffer("Rolled back transaction '").append(entry.getValue())
										.append("'").toString());
							} catch (Throwable e) {
								logger.debug(
										new StringBuffer("Ignoring exception occurred during roll back of transaction ")
												.append(entry.getValue()).toString(), e);
							} finally {
								// Each transaction is disposed and removed from localContext even
								// when its rollback failed.
								tx.dispose();
								i.remove();
							}
						}
					}
				} finally {
					// Removed in finally, as on the commit path, so the marker never outlives the
					// session that owned it.
					localContext.remove("com.cyderex.rtx.IN_TRANSACTION");
				}
			} else {
				// A joined session only puts the caller's original DB transaction back and leaves
				// rollback of the shared transactions to the owner.
				txSession.restoreOriginalDBTransaction(localContext);
			}
		}
	}

}
