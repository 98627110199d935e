/*
 * Moves process instances through their flow graph: it starts a process at a start event, moves
 * from a finished activity instance to the ones that follow, follows boundary events, wakes
 * waiting catch events, and aborts or cancels whole instances. The full normalFlow overload is the
 * hub. It completes the current instance and picks the next activity types from explicit OIDs,
 * gateway evaluation or sequence flows. It then creates or reuses their instances, links them, and
 * handles each by type, calling normalFlow again for steps that run at once. Every helper handler
 * and the Hibernate session come from one shared ExecutionContext, and the session is flushed at
 * several points so that later lookups see new links and statuses. Work done outside this class,
 * such as service activities, signals, notifications, locks and the next user activity, is
 * recorded on the ProcessCommand passed through every call.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.ActivityInstanceContext;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessCommand;
import com.cyderex.units.bpm.core.ProcessParameters;
import com.cyderex.units.bpm.core.ProcessSignal;
import com.cyderex.units.bpm.core.operations.NotificationOperation;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Coupling;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * Gets bpManager, ms and the object-graph helpers it calls (getActivityType, getConnectedObjects,
 * connect, getAttributeValue and others) from BPHelper. Each instance is bound to one
 * ExecutionContext for its whole life. The constructor is protected, so instances are created only
 * from this package or from subclasses.
 */
public class ProcessHandler extends BPHelper {
	
	/* the active execution context */
	private final ExecutionContext executionCtx; 

	/**
	 * Instantiates a new process handler.
	 * 
	 * @param ctx
	 *            the execution context
	 * @throws RTXException
	 *             the RTX exception
	 */
	protected ProcessHandler(ExecutionContext ctx) throws RTXException {
		// Only the context's service goes to the superclass; all other context state is reached
		// through executionCtx.
		super(ctx.service);
		
		executionCtx = ctx;
	}

	/**
	 * Start the process referred by the specified start activity type object.
	 * 
	 * @param startActivityTypeOid
	 *            the start activity type OID
	 * @param parentActivityInstance
	 *            the parent activity instance for a subprocess
	 * @param parameters
	 *            the process parameters
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	@SuppressWarnings("unchecked")
	public void startProcess(
			Object startActivityTypeOid, 
            Object parentActivityInstance,
			ProcessParameters parameters,
			ProcessCommand cmd) throws RTXException {

		// The start type is resolved from its OID and mapped to its model. The model decides both
		// the start condition and whether the type really is a start event.
		Object startActivityType = getActivityTypeByOid(startActivityTypeOid, executionCtx.hbSession);
		
		Activity startActivityModel = 
            bpManager.getActivityTypeModel(startActivityType);
        
		ConditionalEventEvaluator evaluator = executionCtx.getConditionalEventEvaluator();
		// If the start condition fails, the method returns quietly: no process instance is
		// created, no lock is taken and nothing is added to cmd.
		if (!evaluator.verifyStartProcessCondition(startActivityModel)) {
			return;
		}
		
		Object process = getProcessByActivityType(startActivityType);
		// The condition is checked before the start-event check, so a type that is not a start
		// event only throws when its condition passes.
		if (!startActivityModel.isStartEvent()) {
			throw new RTXException("A process can start only with a valid activity of type start");
		}

		if (logDebugEnabled()) {
            logDebug(new StringBuffer("Start process:'")
				.append(startActivityModel)
				.append("[typeOid:")
				.append(startActivityTypeOid).append("]")
				.append("'  User:'")
				.append(getUserOid(executionCtx.sessionCtx))
				.append("'  Group:'")
				.append(getGroupOid(executionCtx.sessionCtx))
				.append("'").toString());
		}
		// Without parameters the subprocess index is -1. Multi-instance subprocess starts set 0,
		// 1, 2... through setSubprocessIndex before calling here, so each child instance carries
		// its position.
		int index = parameters !=null ? parameters.getSubprocessIndex() : -1;
		Object processInstance = executionCtx.getProcessObjectsFactory().createNewProcessInstance(process, index);
		// The lock key is "PROCESS_" followed by the new instance OID, for example "PROCESS_42"
		// for OID 42.
		cmd.addLock(new StringBuffer("PROCESS_")
                .append(getProcessInstanceOid(processInstance)).toString());
		executionCtx.getStatusHandler().setProcessInstanceStatus(processInstance, "active");
		
		List<Object> activityTypes = new ArrayList<Object>();
		activityTypes.add(startActivityType);
		// The successor lookup is reused with no previous instance and no boundary event. It adds
		// one instance per type in the list, so the single start type gives exactly one instance,
		// read at index 0.
		List<Object> activityInstances = 
			(List<Object>) locateNextActivityInstances(null, null, activityTypes, processInstance);
		Object startEventInstance = activityInstances.get(0);
		// When a parent activity instance is given (subprocess or message start), it is linked to
		// the new start event, the linked-process state is set up and the two process instances
		// are connected. Without a parent, none of these links exist.
		if (parentActivityInstance != null) {
			connectActivityInstances(parentActivityInstance, startEventInstance, cmd);
			executionCtx.getLinkedProcessHandler().initLinkedProcess(parentActivityInstance, processInstance);
			connectProcessInstances(getProcessInstance(parentActivityInstance), processInstance);
		}
		
		// The start event is activated before the parameters are written, and the parameters are
		// then stored with the start event instance as their activity context.
		executionCtx.getActivityHandler().activateActivityInstance(startEventInstance);

		cmd.registerProcessInstanceOid(getProcessInstanceOid(processInstance));

		if (parameters != null) {
            executionCtx.getParametersHandler().
				setParametersValues(processInstance, parameters, startEventInstance);
		}
		Object actInstOid = getActivityInstanceOid(startEventInstance);
		// A start event with an activity module runs as a service. Without an emulator, a service
		// operation is queued on cmd and this call ends without moving further. With an emulator
		// the module runs inline and the flow goes on below.
		if (startActivityModel.getActivityModuleId() != null) {
			if (bpManager.getEmulator() == null) {
				cmd.addServiceActivityOperation(startActivityModel, actInstOid);
				return;
			} else {
				bpManager.getEmulator().
					executeActivity(startActivityModel, startEventInstance, executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession);
			}
		}
		
		// Continues from the start event along its outgoing flows, just like any other finished
		// activity.
		normalFlow(actInstOid, cmd);

	}
	
	/**
	 * Continue the process normally at the current activity instance. 
	 * The next activity instances will be automatically determined through
	 * the sequence flow connectors.
	 * 
	 * @param activityInstanceOid
	 *            the activity instance oid
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	public void normalFlow(Object activityInstanceOid, ProcessCommand cmd) throws RTXException {
		// Delegates with no boundary event, no explicit targets and no parameters, so the next
		// types come from gateway evaluation or the outgoing sequence flows.
		normalFlow(activityInstanceOid, null, null, null, cmd);
	}
	
	/**
	 * Continue the process normally at the current activity instance. The
	 * next activity instances will be determined according to the specified
	 * activity type OIDs.
	 * 
	 * @param activityInstanceOid
	 *            the activity instance oid
	 * @param nextActivityTypeOids
	 *            the next activity type OIDs
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	public void normalFlow(Object activityInstanceOid, Object[] nextActivityTypeOids, ProcessCommand cmd) throws RTXException {
		// Explicit target OIDs are checked by validateNextActivity inside the full overload, so a
		// caller cannot jump to an activity that is not a valid successor.
		normalFlow(activityInstanceOid, null, nextActivityTypeOids, null, cmd);
	}
	
	/**
	 * Continue the process normally, possibly through a boundary event. If no
	 * next activity type OIDs are given, the next activity instances will be
	 * automatically determined through the sequence flow connectors.
	 * 
	 * @param activityInstanceOid
	 *            the activity instance oid
	 * @param boundaryEvent
	 *            the boundary event model
	 * @param nextActivityTypeOids
	 *            the OIDs of the next activity types
	 * @param parameters
	 *            the process parameters
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	@SuppressWarnings("unchecked")
	public void normalFlow(Object activityInstanceOid, BoundaryEvent boundaryEvent, Object[] nextActivityTypeOids, ProcessParameters parameters, ProcessCommand cmd) throws RTXException {
		
		// Loads the instance, its type, its model and its process instance; every later step works
		// on these four.
		Object activityInstance = getActivityInstanceByOid(activityInstanceOid, executionCtx.hbSession);
		Object activityType = getActivityType(activityInstance);
        Activity activityModel = bpManager.getActivityTypeModel(activityType);
        Object processInstance = getProcessInstance(activityInstance);
        
        StatusHandler statusHandler = executionCtx.getStatusHandler();
        // Any transition from an instance whose process the status handler no longer considers
        // alive fails with an exception. Nothing has been changed at this point.
        if (!statusHandler.isProcessInstanceAlive(processInstance)) {
        	throw new RTXException(new StringBuffer("Unable to perform process transition from activity instance ")
        			.append(getLogName(activityModel, activityInstanceOid))
        			.append(" because the process instance is no more active")
        			.toString());
        }
		
		// Parameters are stored before the intermediate condition is checked. The condition can
		// read them, and they stay stored even if the condition stops the flow.
		if (parameters != null) {
            executionCtx.getParametersHandler().
				setParametersValues(processInstance, parameters, activityInstance);
		}
		
		ConditionalEventEvaluator evaluator = executionCtx.getConditionalEventEvaluator();
		// If the intermediate condition fails, the method returns with the activity instance
		// unchanged and nothing registered on cmd.
		if (!evaluator.verifyIntermediateCondition(activityModel, activityInstance)) {
			return;
		}
		
		// A catch-message instance moves on only when messageSent finds a matching message;
		// otherwise it stays in place and the call returns.
		if (activityModel.getType().equals("catchmessage")){
			if (!messageSent(activityType, activityInstance)){
				return;
			}
		}
		
        // The process instance is registered before any end-event handling, so cmd lists it even
        // when the flow ends here.
        cmd.registerProcessInstanceOid(getProcessInstanceOid(processInstance));
        
        GatewayEvaluator gatewayHandler = executionCtx.getGatewayEvaluator();
        // Intermediate events go to the event-gateway evaluation before the current instance is
        // completed and before any successor is created.
        if (activityModel.isIntermediateEvent()) {
        	gatewayHandler.evaluateEventGateway(activityInstance, activityModel,
					executionCtx.hbSession);
        }
        
		if (logDebugEnabled()) {
            logDebug(new StringBuffer("Ended activity: ")
				.append(getLogName(activityModel, activityInstanceOid)).toString());
            logDebug(new StringBuffer("Next candidate activity types: ")
				.append(ArrayUtils.toString(nextActivityTypeOids)).toString());
		}
		// End events have no successors. handleEndEvent completes the instance, sets the process
		// status and may continue a parent process; then this call returns.
		if (activityModel.isEndEvent()) {
            handleEndEvent(activityInstance, activityModel, cmd);
            return;
        }
		
		ActivityHandler activityHandler = executionCtx.getActivityHandler();
		// For a boundary event, its short id is added once to the "BES" list in the instance
		// context, and a duplicate is not stored again. The event then cancels, completes or
		// aborts the host instance. If none of the three flags is set, the host instance is left
		// as it is.
		if (boundaryEvent != null) {
			ActivityInstanceContext ctx = new ActivityInstanceContext(activityInstance, executionCtx.bpManager);
			List<String> boundaryEvents = (List<String>) ctx.getListValue("BES");
			if (!boundaryEvents.contains(boundaryEvent.getShortId())) {
				boundaryEvents.add(boundaryEvent.getShortId());
				ctx.set("BES", boundaryEvents).store();
			}
			if (boundaryEvent.cancelActivity()) {
				activityHandler.cancelActivityInstance(activityInstance);
			} else if(boundaryEvent.completeActivity() ){
				activityHandler.completeActivityInstance(activityInstance, true);
			} else if(boundaryEvent.abortActivity() ){
				activityHandler.abortActivityInstance(activityInstance);
			} 
		}
        // Flushes so that the status changes above are visible to the gateway evaluation and to
        // the queries that find the next types.
        executionCtx.hbSession.flush();
        
        List<Object> nextActivityTypes = null;
        // The next types come from the first source that applies: the explicit OIDs, then gateway
        // evaluation, then every outgoing sequence flow of the type.
        if (!ArrayUtils.isEmpty(nextActivityTypeOids)) {
        	nextActivityTypes = new ArrayList<Object>(nextActivityTypeOids.length);
        	// Targets reached through a boundary event are checked against the event model,
        	// because those flows start at the event and not at the host activity.
        	Activity sourceActivityModel = boundaryEvent != null ? boundaryEvent : activityModel;
        	for (int i = 0; i < nextActivityTypeOids.length; ++i) {
        		Object nextActivityType = getActivityTypeByOid(nextActivityTypeOids[i], executionCtx.hbSession);
        		activityHandler.validateNextActivity(activityInstance, sourceActivityModel, nextActivityType);
        		nextActivityTypes.add(nextActivityType);
        	}
		} else if (activityModel.isGateway()) {
			// Only the second element of the gateway result, the chosen next types, is used; the
			// first is ignored.
			nextActivityTypes = (List<Object>) 
				gatewayHandler.evaluate(activityInstance, null).second;
		} else {
			nextActivityTypes = (List<Object>) 
				getNextActivityTypes(activityType, false);
		}

		// The current instance is completed only when no boundary event is involved. With a
		// boundary event its status was already set above, so it is not completed a second time.
		if (boundaryEvent == null) {
			activityHandler.completeActivityInstance(activityInstance, false);
			executionCtx.hbSession.flush();
		}
        
		// Gateway choices are passed through validate after completion, and its result replaces
		// the list used to create successors.
		if (activityModel.isGateway()) {
			nextActivityTypes = gatewayHandler.validate(activityModel, activityInstance, nextActivityTypes);
        }
		
		// Creates the successor instances, or reuses an existing join-gateway instance, so that
		// several incoming branches meet at one join instance.
		List<Object> activityInstances = 
			(List<Object>) locateNextActivityInstances(activityInstance, boundaryEvent, nextActivityTypes, processInstance);
		ActivityDistributor distributionHandler = executionCtx.getActivityDistributor();
        // In the first pass every new instance is linked to the current one, which also queues its
        // notifications, and is assigned through the distributor or the emulator. All siblings are
        // linked and assigned before any of them is processed in the second pass.
        for (Object nextActivityInstance : activityInstances) {
            connectActivityInstances(activityInstance, nextActivityInstance, cmd);
            Object nextActivityType = getActivityType(nextActivityInstance);
            Activity nextActivityModel = 
                bpManager.getActivityTypeModel(nextActivityType);
            if (bpManager.getEmulator() == null) {
                distributionHandler.distributeActivity(nextActivityModel, nextActivityInstance);
            } else {
                bpManager.getEmulator().assignActivity(nextActivityModel, nextActivityInstance, executionCtx.hbSession);
            }
        }
        logDebug("Processing next activities...");
        
		// Collects user activities the current user can see. A set is used, so the same model and
		// OID pair is counted only once.
		Set<Pair<Activity, Object>> userActivities = new HashSet<Pair<Activity, Object>>();
		Scheduler scheduler = executionCtx.getScheduler();
		// In the second pass each successor is handled by type. Several branches call normalFlow
		// again, so one call can move through many automatic steps.
		for (Object nextActivityInstance : activityInstances) {
			Object nextActivityType = getActivityType(nextActivityInstance);
			Object nextInstanceOid = getActivityInstanceOid(nextActivityInstance);
			Activity nextActivityModel = 
                bpManager.getActivityTypeModel(nextActivityType);
			if (logDebugEnabled()) {
                logDebug(new StringBuffer("Process next activity: ")
					.append(nextActivityType)
					.append("[instanceOid:")
					.append(nextInstanceOid).append("]").toString());
			}
			
			String type = nextActivityModel.getType();
			// Schedule trigger commands from the scheduler are queued for every successor,
			// whatever its type.
			cmd.addScheduleOperations(scheduler.getScheduleTriggerCommands(nextActivityModel, nextActivityInstance));
			if (nextActivityModel.isEndEvent()) {
				handleEndEvent(nextActivityInstance, nextActivityModel, cmd);
			} else if ("subprocess".equals(type)) {
				// Subprocess and throw-message activities both go through linkedProcessFlow, which
				// starts a linked process or wakes waiting ones.
				linkedProcessFlow(nextActivityInstance, cmd);
			} else if ("throwmessage".equals(type)){
				
				linkedProcessFlow(nextActivityInstance, cmd);
				
			} else if ("catchtimer".equals(type) || "catchconditional".equals(type)) {
				// Timer and conditional catches are only activated and then wait. The continue
				// skips the user-activity check, which does not apply to them.
				activityHandler.activateActivityInstance(nextActivityInstance);
				continue;
			} else if (nextActivityModel.isGateway()) {
				// A gateway moves on only once its join condition holds; otherwise its instance
				// waits for the other branches. A join gateway that passes is set to "active"
				// first.
				if (gatewayHandler.checkJoinCondition(nextActivityModel, nextActivityInstance, processInstance, statusHandler)) {
					if (nextActivityModel.isJoinGateway()) {
						statusHandler.setActivityInstanceStatus(nextActivityInstance, "active");
					}
					// With an emulator, the gateway's module runs inline and its returned type
					// OIDs drive the next transition.
					if (bpManager.getEmulator() != null) {
						Object[] nextTypeOids = bpManager.getEmulator().executeActivity(nextActivityModel, nextActivityInstance, executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession);
						normalFlow(nextInstanceOid, nextTypeOids, cmd);
					} else if (nextActivityModel.getActivityModuleId() == null) {
						if (!bpManager.isServerMode() || nextActivityModel.isServiceExecution()) {
							activityHandler.activateActivityInstance(nextActivityInstance);
							normalFlow(nextInstanceOid, cmd);
						}
					} else if (nextActivityModel.isServiceExecution()) {
						cmd.addServiceActivityOperation(nextActivityModel, nextInstanceOid);
					}
				}
			} else if ("throwsignal".equals(type)) {
                // The thrown signal is recorded on cmd for delivery, and the flow moves past the
                // throw event at once.
                cmd.addProcessSignal(ProcessSignal.createNew(nextActivityModel, nextActivityInstance, executionCtx.getParametersHandler()));
                normalFlow(nextInstanceOid, cmd);						
			} else if ("catchsignal".equals(type)) {
				// A catch-signal instance is only activated; it waits until a signal moves it on.
				activityHandler.activateActivityInstance(nextActivityInstance);
			} else if (bpManager.getEmulator() != null) {
				// In emulator mode every other activity runs inline, and the emulator returns the
				// next type OIDs.
				Object[] nextTypeOids = bpManager.getEmulator().executeActivity(nextActivityModel, nextActivityInstance, executionCtx.localCtx, executionCtx.sessionCtx, executionCtx.hbSession);
				normalFlow(nextInstanceOid, nextTypeOids, cmd);
			} else if (nextActivityModel.getActivityModuleId() == null) {
				if (!bpManager.isServerMode()) {
					if (nextActivityModel.isUserExecution()) {
						logError(new StringBuffer("The activity '").append(
								getLogName(nextActivityModel, getActivityInstanceOid(nextActivityInstance)))
								.append("' has no activity module and it will be automatically executed and completed")
								.toString());
					}
					activityHandler.activateActivityInstance(nextActivityInstance);
					normalFlow(nextInstanceOid, cmd);
				}
			} else if (nextActivityModel.isServiceExecution()) {
				// Service activities with a module are queued on cmd for the caller to run.
				cmd.addServiceActivityOperation(nextActivityModel, nextInstanceOid);
			}
			// Reached by every branch except timer and conditional catches. The visibility check
			// keeps out user activities the current user cannot see.
			if (nextActivityModel.isUserExecution() && activityHandler.isVisibleByCurrentUser(nextActivityModel, nextActivityInstance)) {
				userActivities.add(new Pair<Activity, Object>(nextActivityModel, nextInstanceOid));
			}
		}
		
		RollbackHandler rollbackHandler = executionCtx.getRollbackHandler();
		// Rollback flags are updated for every process instance registered on cmd so far,
		// including those registered by nested normalFlow calls and started subprocesses.
		for (Object oid : cmd.getProcessInstanceOids()) {
			Object pi = getProcessInstanceByOid(oid,
					executionCtx.hbSession);
			rollbackHandler.updateProcessRollbackFlags(pi);
		}
		// A user activity is registered only when exactly one was collected. For example, a
		// parallel split into two visible user tasks registers none.
		if (userActivities.size() == 1) {
			Pair<Activity, Object> userActivity = userActivities.iterator().next();
			cmd.registerUserActivity(userActivity.first, userActivity.second);
		}

		// Final flush, so that the state written by this transition and its nested calls reaches
		// the session before returning.
		executionCtx.hbSession.flush();
	}

	/**
	 * Continue the process along the boundary events attached to the current activity instances.
	 * 
	 * @param activityInstanceOid
	 *            the activity instance oid
	 * @param eventId
	 *            the boundary event id
	 * @param parameters
	 *            the process parameters
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	public void boundaryEventFlow(Object activityInstanceOid, String eventId, ProcessParameters parameters, ProcessCommand cmd) throws RTXException {
		// The boundary event is looked up by id on the host activity's model, not loaded as a
		// separate activity type.
		Object activityInstance = getActivityInstanceByOid(activityInstanceOid, executionCtx.hbSession);
		Object activityType = getActivityType(activityInstance);
		Activity activityModel = bpManager.getActivityTypeModel(activityType);
		BoundaryEvent eventModel = activityModel.getBoundaryEventById(eventId);
		
		ConditionalEventEvaluator evaluator = executionCtx.getConditionalEventEvaluator();
		// The event's own intermediate condition can stop the flow before any state changes.
		if (!evaluator.verifyIntermediateCondition(eventModel, activityInstance)) {
			return;
		}
		
		List<Object> nextActivityTypeOids = new ArrayList<Object>();
		// Outgoing flows of the host whose condition is "catchevent_" plus the event id belong to
		// this event. For event id "E1" the match is "catchevent_E1", and each matching target's
		// activityTypeOid becomes an explicit next type.
		Collection<Object> seqFlows = getConnectedObjects(activityType, "previousActivityType2NextSequenceFlows");
		String condValue = new StringBuffer("catchevent_").append(eventId).toString();
		for (Object seqFlow : seqFlows) {
			if (condValue.equals(getAttributeValue(seqFlow, "sequenceFlowCondition"))) {
				Object nextActivityType = getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType");
				nextActivityTypeOids.add(getAttributeValue(nextActivityType, "activityTypeOid"));
			}
		}
		
		// Parameters are stored here and null is passed on, so normalFlow does not write them a
		// second time.
		if (parameters != null) {
            executionCtx.getParametersHandler().
				setParametersValues(getProcessInstance(activityInstance), parameters, activityInstance);
		}
		// If no flow matched, the empty array makes normalFlow fall back to gateway evaluation or
		// the host's normal sequence flows.
		normalFlow(activityInstanceOid, eventModel, nextActivityTypeOids.toArray(), null, cmd);
	}

	/**
	 * Start or resume the execution of the specified activity instance.
	 * 
	 * @param activityInstanceOid
	 *            the activity instance OID
	 * @param parameters
	 *            the parameters
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	public void startOrResumeActivity(Object activityInstanceOid, ProcessParameters parameters, ProcessCommand cmd) throws RTXException {
		
		// Resolves the instance, its type and model; the instance is activated whichever branch
		// follows.
		Object activityInstance = getActivityInstanceByOid(activityInstanceOid, executionCtx.hbSession);
		Object activityType = getActivityType(activityInstance);
		Activity activityModel = bpManager.getActivityTypeModel(activityType);
		executionCtx.getActivityHandler().activateActivityInstance(activityInstance);
		
		if (parameters != null) {
            executionCtx.getParametersHandler().
				setParametersValues(getProcessInstance(activityInstance), parameters, activityInstance);
		}
		
		// An activity with a blank module (null, empty or whitespace) outside server mode is run
		// through at once. Otherwise "service" execution is queued and "user" execution is
		// registered. Any other execution value only leaves the instance activated.
		if (StringUtils.isBlank(activityModel.getActivityModuleId()) && !bpManager.isServerMode()) {
			normalFlow(getActivityInstanceOid(activityInstance), cmd);
		} else if ("service".equals(activityModel.getExecution())) {
			cmd.addServiceActivityOperation(activityModel, activityInstanceOid);
		} else if ("user".equals(activityModel.getExecution())) {
			cmd.registerUserActivity(activityModel, activityInstanceOid);
		}
	}

	/**
	 * Wakes up a set of processes by starting an intermediate catch event or issuing one of 
	 * the related boundary events.
	 * 
	 * @param activityModel
	 *            the catch event (intermediate or boundary)
	 * @param activityType
	 *            the catch event type object
	 * @param previousActivityInstance
	 *            the previous activity instance, used if the previous and the 
	 *            current process are different (e.g. intermediate event 
	 *            after throw message) 
	 * @param processInstanceOids
	 *            the OIDs of the target process instances, or null for all
	 * @param parameters
	 *            the parameters
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	public void wakeUpProcesses(Activity activityModel, Object activityType, Object previousActivityInstance, Set<Object> processInstanceOids, ProcessParameters parameters, ProcessCommand cmd) throws RTXException {
		
		StatusHandler statusHandler = executionCtx.getStatusHandler();
		
		Query query = null;
		// Instances are matched by model UUID. For a boundary event the host activity's UUID is
		// used, because the waiting instances belong to the host.
		String[] uuids = {activityModel.getUUID()};
		if (activityModel instanceof BoundaryEvent) {
			uuids[0] = ((BoundaryEvent) activityModel).getActivity().getUUID();
		}
		// With null OIDs the query covers every process instance; otherwise only the given ones.
		// Both forms keep to ALIVE_STATUSES.
		if (processInstanceOids != null) {
			query = bpManager.getActivityInstancesQuery( executionCtx.hbSession, 
					processInstanceOids.toArray(), uuids, StatusHandler.ALIVE_STATUSES);
		} else {
			query = bpManager.getActivityInstancesQuery(executionCtx.hbSession, uuids, StatusHandler.ALIVE_STATUSES);
		}
		
		// Hibernate's iterate walks the results one at a time, while the loop body runs full
		// transitions for each match.
		Iterator<Object> iterator = query.iterate();
		while (iterator.hasNext()) {
			Object targetActivityInstance = iterator.next();
			if (!statusHandler.isActivityInstanceAlive(targetActivityInstance)) {
				continue; // must be sure to wake up only alive processes
			}
			Object targetProcessInstance = getProcessInstance(targetActivityInstance);
			// Each woken process instance gets its own "PROCESS_<oid>" lock on cmd.
			cmd.addLock(new StringBuffer("PROCESS_").append(getProcessInstanceOid(targetProcessInstance)).toString());
			
			// The cross-process link is what messageSent later finds when it checks whether a
			// catch-message instance came after a throwing one.
			if (previousActivityInstance != null) {
                connectActivityInstances(previousActivityInstance, targetActivityInstance, cmd);
			}
			if (parameters != null) {
                executionCtx.getParametersHandler().
					setParametersValues(targetProcessInstance, parameters, targetActivityInstance);
			}
			Object targetActivityInstanceOid = getActivityInstanceOid(targetActivityInstance);
			// Boundary events go through boundaryEventFlow with the event id. Other catch events
			// continue through normalFlow, where the catch-message check is applied.
			if (activityModel instanceof BoundaryEvent) {
				boundaryEventFlow(targetActivityInstanceOid, activityModel.getId(), 
						parameters, cmd);
			} else {
				normalFlow(targetActivityInstanceOid, cmd);
			}
		}
	}
	
	/**
	 * Aborts the specified process instance.
	 * 
	 * @param processInstanceOid
	 *            the process instance OID
	 * @param errorMsg
	 *            the error message
	 * @param cause
	 *            a Throwable object describing the error
	 * @throws RTXException
	 *             the RTX exception
	 */
	@SuppressWarnings("unchecked")
	public void abortProcessInstance(
			Object processInstanceOid, 
			String errorMsg, 
			Throwable cause) throws RTXException {
		 
		// Unlike cancellation, aborting takes no command, so no locks, notifications or parent
		// continuation are produced.
		Object processInstance = 
			getProcessInstanceByOid(processInstanceOid, executionCtx.hbSession);
		 
		if (logDebugEnabled()) {
			logDebug(new StringBuffer("User: ")
				.append(getUserOid(executionCtx.sessionCtx))
				.append("  [group: ")
				.append(getGroupOid(executionCtx.sessionCtx))
				.append("]").toString());
			
			logDebug(new StringBuffer("Abort process instance: ")
				.append(getProcessByProcessInstance(processInstance))
				.append("[")
				.append(getProcessInstanceOid(processInstance))
				.append("]").toString());

			// The cause is only logged at debug level; when debug is off, it is not used.
			logDebug(new StringBuffer(
				"An error has occurred and the process instance has been aborted: ")
				.append(errorMsg).toString(), cause);
		}
		
		Set<Object> linkedProcessAwareActivities = new HashSet<Object>();
		// The associated instances are copied into a new set, so the loop does not iterate the
		// live association while instances are aborted.
		Set<Object> activityInstances = new HashSet<Object>((Collection<Object>) 
				getConnectedObjects(processInstance, "processInstance2ActivityInstances"));
		StatusHandler statusHandler = executionCtx.getStatusHandler();
		for (Object activityInstance : activityInstances) {
			Object activityType = getActivityType(activityInstance);
			Activity activityModel = bpManager.getActivityTypeModel(activityType);
			// Linked-process activities are collected whatever their status, so the linked
			// processes of finished subprocess activities are passed on too.
			if (activityModel.isLinkedProcessActivity()) {
				linkedProcessAwareActivities.add(activityInstance);
			}
			// Only alive instances are aborted; finished ones keep their status.
			if (statusHandler.isActivityInstanceAlive(activityInstance)) {
				executionCtx.getActivityHandler().abortActivityInstance(activityInstance);
			}
		}
		if (!linkedProcessAwareActivities.isEmpty()) {
			executionCtx.getLinkedProcessHandler().abortLinkedProcesses(linkedProcessAwareActivities);
		}
		
		// The process status is set last, after every activity and linked process has been
		// handled.
		statusHandler.setProcessInstanceStatus(processInstance, "aborted");
	}
	
	/**
	 * Performs the cancellation of the specified process instance.
	 * 
	 * @param processInstanceOid
	 *            the process instance OID
	 * @param cmd
	 *            the response model
	 * @throws RTXException
	 *             the RTX exception
	 */
	@SuppressWarnings("unchecked")
	public void cancelProcessInstance(Object processInstanceOid, ProcessCommand cmd) throws RTXException {
		Object processInstance = getProcessInstanceByOid(processInstanceOid, executionCtx.hbSession);
		 
		if (logDebugEnabled()) {
			logDebug(new StringBuffer("User: ")
				.append(getUserOid(executionCtx.sessionCtx))
				.append("  [group: ")
				.append(getGroupOid(executionCtx.sessionCtx))
				.append("]").toString());
			
			logDebug(new StringBuffer("Cancel process instance: ")
				.append(getProcessByProcessInstance(processInstance))
				.append("[")
				.append(getProcessInstanceOid(processInstance))
				.append("]").toString());
		}
		
		Set<Object> linkedProcessActivities = new HashSet<Object>();
		// A copy of the associated instances is iterated, as in abortProcessInstance.
		Set<Object> activityInstances = new HashSet<Object>((Collection<Object>) 
				getConnectedObjects(processInstance, "processInstance2ActivityInstances"));
		StatusHandler statusHandler = executionCtx.getStatusHandler();
		for (Object activityInstance : activityInstances) {
			Object activityType = getActivityType(activityInstance);
			Activity activityModel = bpManager.getActivityTypeModel(activityType);
			if (activityModel.isLinkedProcessActivity()) {
				linkedProcessActivities.add(activityInstance);
			}
			// Cancellability, not aliveness, decides which instances are cancelled here, as judged
			// by the status handler.
			if (statusHandler.isActivityCancellable(activityInstance)) {
				executionCtx.getActivityHandler().cancelActivityInstance(activityInstance);
			}
		}
		LinkedProcessHandler linkedProcessHandler = executionCtx.getLinkedProcessHandler();
		if (!linkedProcessActivities.isEmpty()) {
			linkedProcessHandler.cancelLinkedProcesses(linkedProcessActivities);
		}
		
		statusHandler.setProcessInstanceStatus(processInstance, "cancelled");
		// If this process is a subprocess whose parent activity is still alive, the parent moves
		// on. Because cancelled children count as finished in handleSubprocessTermination, a
		// multi-instance parent can go on without them.
		Object subprocessActivityInstance = linkedProcessHandler.getParentSubprocessActivityInstance(processInstance);
        if (subprocessActivityInstance == null ||
                !statusHandler.isActivityInstanceAlive(subprocessActivityInstance)) {
            return;
        }
        handleSubprocessTermination(subprocessActivityInstance, processInstance, cmd);
	}
	
	 /**
     * Perform the operations related to the transition involving a throwing event which 
     * generates a link process, i.e. end message, intermediate throw message or 
     * subprocess.
     *
     * @param activityInstance the activity instance
     * @param cmd the response model
     * @throws RTXException the RTX exception
     */
    private void linkedProcessFlow(Object activityInstance, ProcessCommand cmd) throws RTXException {
    	Object activityType = getActivityType(activityInstance);
    	Activity activityModel = bpManager.getActivityTypeModel(activityType);
    	// Every activity that reaches here must carry a linked process model; otherwise an
    	// exception is thrown before any change.
    	LinkedProcess linkedProcessModel = activityModel.getLinkedProcessModel();
    	if (linkedProcessModel == null) {
    		throw new RTXException(
                new StringBuffer(
                    "Unable to locate the linked process model for: ")
    			.append(activityModel).toString());
    	}
    	
    	ActivityInstanceContext ctx = 
    		new ActivityInstanceContext(activityInstance, bpManager);
    	// "SE" holds the target start event id that locateNextActivityInstances stores for
    	// subprocess instances. It selects which target event of the linked process is used.
    	String eventId = ctx.getStringValue("SE");
    	LinkedProcessHandler linkedProcessHandler = executionCtx.getLinkedProcessHandler();
        Activity targetEventModel = linkedProcessModel.getTargetEvent(eventId);
        Object targetActivityOid = linkedProcessHandler.getTargetActivityOid(activityType, targetEventModel);
        
        // Subprocess and throw-message instances are activated here. End-message instances were
        // already completed by handleEndEvent and are not activated.
        if (activityModel.getType().equals("subprocess") || 
        		activityModel.getType().equals("throwmessage")) {
            executionCtx.getActivityHandler().activateActivityInstance(activityInstance);
        }

        ProcessParameters parameters = 
        		linkedProcessHandler.getInputParameters(activityModel, activityInstance);
        boolean isThrowmessage = activityModel.getType().equals("throwmessage");
        // For messages, a start-event target starts a new process linked to this instance, and a
        // catch-message target wakes the recipient instances. Any other target type throws. Only a
        // throw message then continues its own flow; an end message does not.
        if (isThrowmessage || activityModel.getType().equals("endmessage")) {
            if (targetEventModel.isStartEvent()) {
            	startProcess(targetActivityOid, activityInstance , parameters, cmd);
            } else if (targetEventModel.getType().equals("catchmessage")) {
                Object targetActivityType = getActivityTypeByOid(targetActivityOid, executionCtx.hbSession);
                Set<Object> processInstanceOids = 
                	linkedProcessHandler.computeRecipientProcessInstanceOids(activityModel, activityInstance);
                wakeUpProcesses(targetEventModel, targetActivityType, 
                		activityInstance, processInstanceOids, parameters, cmd);
            } else {
            	throw new RTXException(new StringBuffer("An intermediate throwing event " +
    					"can reference only start-message or catch-message, " +
    					"verifies the activity '")
    					.append(activityModel).append("'").toString());
            }
            if (isThrowmessage) {
                normalFlow(getActivityInstanceOid(activityInstance), cmd);
            }
        } else if (activityModel.getType().equals("subprocess")) {
            Object processInstance = getProcessInstance(activityInstance);
            // Multi-instance subprocesses use the instance count from the linked process handler.
            // A count of zero or less skips the subprocess and continues the parent flow at once.
            if (linkedProcessModel.isParallelMultiInstance() 
                    || linkedProcessModel.isSerialMultiInstance()) {
            	int instanceCount = linkedProcessHandler.getInstanceCount(
                        processInstance, activityInstance, linkedProcessModel);
                if (instanceCount > 0) {
                    // Serial mode starts only index 0, and handleSubprocessTermination starts each
                    // next index. Parallel mode starts indexes 0 to count-1 now; a count of 3
                    // gives three starts, with indexes 0, 1 and 2.
                    if (linkedProcessModel.isSerialMultiInstance()) {
                    	//start the first instance
                    	parameters.setSubprocessIndex(0);
                        startProcess(targetActivityOid, activityInstance , parameters, cmd);
                    } else {
                        for (int i = 0; i < instanceCount; i++) {
                            parameters.setSubprocessIndex(i);
                            startProcess(targetActivityOid, activityInstance , parameters, cmd);
                        }
                    }
                } else {
                    String subprocessOid = BeanHelper.asString(getActivityInstanceOid(activityInstance));
                    normalFlow(subprocessOid, cmd);
                }
            } else if (linkedProcessModel.isLoopMultiInstance()) {
            	// Loop mode starts with loop count 1. When evaluateBefore is set, executeLoop
            	// decides whether the first run happens; otherwise the first run starts
            	// unconditionally and the check is made after each run.
            	parameters.setLoopCount(1);
            	if (linkedProcessModel.evaluateBefore()) {
            		if (linkedProcessHandler.executeLoop(linkedProcessModel, parameters, activityInstance)) {
            			startProcess(targetActivityOid, activityInstance , parameters, cmd);
            		} else {
            			String subprocessOid = BeanHelper.asString(getActivityInstanceOid(activityInstance));
            			normalFlow(subprocessOid, cmd);
            		}
            	} else {
            		startProcess(targetActivityOid, activityInstance , parameters, cmd);
            	}
            } else {
                // A plain subprocess gets one child process started with the input parameters.
                startProcess(targetActivityOid, activityInstance , parameters, cmd);
            }
        } else {
        	// Any other linked-process type, such as one reached from an end event other than end
        	// message, simply starts the target.
        	startProcess(targetActivityOid, activityInstance , parameters, cmd);
        }
    }
    
    /**
     * Check whether a throw message was issued for the specified catch event instance.
     *
     * @param catchEventType the catch event type
     * @param catchEventInstance the catch event instance
     * @return true if a message was received, false otherwise
     * @throws RTXException the RTX exception
     */
    @SuppressWarnings("unchecked")
	private boolean messageSent(Object catchEventType, Object catchEventInstance ) throws RTXException{
    	
    	// A Boolean.TRUE flag in the local context, under the MESSAGE_TO_ key built from this
    	// event's UUID, counts as a received message with no graph lookup.
    	String eventUUID = (String) getAttributeValue(catchEventType, "activityTypeUUID");
    	if (Boolean.TRUE.equals(executionCtx.localCtx.get(new StringBuffer("com.cyderex.bpm.MESSAGE_TO_").append(eventUUID).toString()))) {
    	    return true;
    	}
    	
    	// Otherwise the possible sender types are collected: predecessors over incoming flows with
    	// condition "messageflow" whose type is throwmessage or endmessage.
    	Set<Object> messageSourceTypes = new HashSet<Object>();
    	Collection<Object> seqFlows = 
    		getConnectedObjects(catchEventType, "nextActivityType2PreviousSequenceFlows");
    	for (Object seqFlow : seqFlows) {
    		if ("messageflow".equals(getAttributeValue(seqFlow, "sequenceFlowCondition"))) {
    			Object previousType = 
                    getConnectedObject(seqFlow, "nextSequenceFlow2PreviousActivityType");
		    	Object type = getAttributeValue(previousType, "activityTypeType");
		    	if ("throwmessage".equals(type) || 
                        "endmessage".equals(type)) {
		    		messageSourceTypes.add(previousType);
		    	}
    		}
		}

    	// A message counts as sent when any actual previous instance of this catch instance has
    	// one of those sender types. Such links are made by connectActivityInstances, for example
    	// from wakeUpProcesses.
    	Collection<Object> previousInstances = 
    		getConnectedObjects(catchEventInstance, "nextActivityInstance2PreviousActivityInstances");
    	for (Object previousInstance : previousInstances) {
			Object previousType = getActivityType(previousInstance);
			if (messageSourceTypes.contains(previousType)) {
				return true;
			}
		}
    	
    	return false;
    }

    /**
	 * For each of the given next activity types, creates an activity instance.
	 * If the next activity is a join gateway that already has an instance, the
	 * existing instance will be used.
	 * 
	 * @param previousActivityInstance the previous activity instance
	 * @param eventModel the intermediate event boundary (if it's the case)
	 * @param nextActivityTypes the next activity types
	 * @param processInstance the process instance
	 * 
	 * @return the created activity instances
	 */
    @SuppressWarnings("unchecked")
	private List locateNextActivityInstances(Object previousActivityInstance, BoundaryEvent eventModel, List nextActivityTypes, Object processInstance) throws RTXException {
    	// The source model is the boundary event's host activity, or the previous instance's
    	// model. It stays null at process start, when no previous instance exists.
    	Activity sourceActivityModel = null;
    	if (eventModel != null) {
    		sourceActivityModel = eventModel.getActivity();
    	} else if (previousActivityInstance != null){
    	    sourceActivityModel = 
                bpManager.getActivityTypeModel(
                    getActivityType(previousActivityInstance));
    	}
    	ProcessObjectsFactory processObjectsFactory = executionCtx.getProcessObjectsFactory();
    	List<Object> nextActivityInstances = new ArrayList<Object>();
		for (Iterator iterator = nextActivityTypes.iterator(); iterator
				.hasNext();) {
			Object nextActivityType = iterator.next();
			Activity nextActivityModel = 
                bpManager.getActivityTypeModel(nextActivityType);
			// A join gateway reuses the instance found by the gateway evaluator and creates one
			// only when none exists, so branches arriving later meet at the same instance.
			if (nextActivityModel.isJoinGateway()) {
				Object joinInstance = 
					executionCtx.getGatewayEvaluator().getJoinGatewayInstance(previousActivityInstance, nextActivityModel); 
				if (joinInstance == null) {
					joinInstance = processObjectsFactory.createActivityInstance(nextActivityType, processInstance);
				}
				nextActivityInstances.add(joinInstance);
			} else {
				Object nextInstance = processObjectsFactory.createActivityInstance(nextActivityType, processInstance);
				// New user activities start as "ready"; every other type keeps the status the
				// factory gave it.
				if (nextActivityModel.isUserExecution()) {
					executionCtx.getStatusHandler().setActivityInstanceStatus(nextInstance, "ready");
				}
	            nextActivityInstances.add(nextInstance);
				// For a subprocess, the flow connector from the source (plus the boundary event's
				// short id, if any) to the subprocess names the target start event. Its id is
				// stored as "SE" for linkedProcessFlow.
				if ("subprocess".equals(nextActivityModel.getType())) {
					String sourceId = sourceActivityModel.getId();
					String eventId = eventModel != null ? eventModel.getShortId() : null;
					FlowConnector flowConnector = sourceActivityModel.getProcess() 
						.getFlowConnector(sourceId, eventId, nextActivityModel.getId());
					ActivityInstanceContext ctx = new ActivityInstanceContext(nextInstance, bpManager);
					ctx.set("SE", flowConnector.getTargetStartEvent().getId()); 
		    		ctx.store();
				}
			}
		}
		return nextActivityInstances;
	}
    
    /**
     * Handles the transition from the specified end event activity instance.
     *
     * @param endEventInstance the end event activity instance
     * @param endEventModel the end event model
     * @param cmd the response model
     * @throws RTXException the RTX exception
     */
    @SuppressWarnings("unchecked")
    private void handleEndEvent(Object endEventInstance, Activity endEventModel, ProcessCommand cmd) throws RTXException {
        // The end event's own process instance, which may itself be a subprocess, is the one whose
        // completion is decided here.
        Object subprocessInstance = getProcessInstance(endEventInstance);
		ActivityHandler activityHandler = executionCtx.getActivityHandler();
		// The end event is completed first, so the scan below does not count it as alive.
		activityHandler.completeActivityInstance(endEventInstance, false);
        boolean allCompleted = true;
        
        // Terminate, error and cancel ends close all remaining alive instances. Any other end only
        // checks whether something is still running.
        boolean terminateEvent = "endterminate".equals(endEventModel.getType());
        boolean errorEvent = "enderror".equals(endEventModel.getType());
        boolean cancelEvent = "endcancel".equals(endEventModel.getType());
        
        Set<Object> subprocessActivities = new HashSet<Object>();
        Set<Object> activityInstances = new HashSet<Object>((Collection<Object>) 
				getConnectedObjects(subprocessInstance, "processInstance2ActivityInstances"));

        StatusHandler statusHandler = executionCtx.getStatusHandler();
        // For a plain end, the first alive instance found sets allCompleted to false and stops the
        // scan. For example, if one branch ends while a parallel user task is still alive, the
        // process status is left unchanged.
        for (Object activityInstance : activityInstances) {
			if (!statusHandler.isActivityInstanceAlive(activityInstance)) {
				continue;
			}
            if (terminateEvent || errorEvent || cancelEvent) {
                if (terminateEvent) {
                	activityHandler.completeActivityInstance(activityInstance, true);
                } else if (cancelEvent) {
                	activityHandler.cancelActivityInstance(activityInstance);
                } else if (errorEvent) {
                	activityHandler.abortActivityInstance(activityInstance);
                } 
                // Closed subprocess activities are collected so their child processes can be
                // closed the same way.
                if ("subprocess".equals(
                        getType(
                            getActivityType(activityInstance)))) {
                    subprocessActivities.add(activityInstance);
                }
            } else {
                allCompleted = false;
                break;
            }
        }
        
        LinkedProcessHandler linkedProcessHandler = executionCtx.getLinkedProcessHandler();
        // Child processes of closed subprocess activities are completed, cancelled or aborted to
        // match the end type.
        if (terminateEvent) {
        	linkedProcessHandler.completeLinkedProcesses(subprocessActivities);
        } else if (cancelEvent) {
        	linkedProcessHandler.cancelLinkedProcesses(subprocessActivities);
        } else if (errorEvent) {
        	linkedProcessHandler.abortLinkedProcesses(subprocessActivities);
        }
        
        // Error sets the process to aborted and cancel sets it to cancelled. Terminate sets it to
        // completed, because allCompleted stays true for terminate.
        if (errorEvent) {
        	statusHandler.setProcessInstanceStatus(subprocessInstance, "aborted");
        } else if (cancelEvent) {
        	statusHandler.setProcessInstanceStatus(subprocessInstance, "cancelled");
        } else if (allCompleted) {
        	statusHandler.setProcessInstanceStatus(subprocessInstance, "completed");
        }
        
        // End-message and end-signal side effects happen even when other branches are still
        // running.
        if ("endmessage".equals(endEventModel.getType())) {
        	linkedProcessFlow(endEventInstance, cmd);
        } else if ("endsignal".equals(endEventModel.getType())) {
            cmd.addProcessSignal(ProcessSignal.createNew(endEventModel, endEventInstance, executionCtx.getParametersHandler()));
        }

        // The parent flow is considered only when this process has finished and has a parent
        // subprocess activity.
        if (!allCompleted) {
            return;
        }
        Object subprocActInst = linkedProcessHandler.getParentSubprocessActivityInstance(subprocessInstance);
        if (subprocActInst == null) {
            return;
        }
        
        Object subprocActType = getActivityType(subprocActInst);
        Activity subprocActModel = bpManager.getActivityTypeModel(subprocActType);
        // A cancel end triggers the parent's boundary cancel event if it has one; otherwise the
        // parent activity is cancelled if it is still alive. It never continues the parent
        // normally.
        if (cancelEvent) {
            BoundaryEvent cancelEventModel = 
                subprocActModel.getBoundaryCancelEvent();
            if (cancelEventModel != null) {
                boundaryEventFlow(getActivityInstanceOid(subprocActInst), cancelEventModel.getId(), null, cmd);
            } else if (statusHandler.isActivityInstanceAlive(subprocActInst)) {
                activityHandler.cancelActivityInstance(subprocActInst);
            }
            return;
        }
        // An error end follows the same pattern with the parent's boundary error event, or aborts
        // the parent activity.
        if (errorEvent) {
            BoundaryEvent errorEventModel = 
                subprocActModel.getBoundaryErrorEvent();
            if (errorEventModel != null) {
                boundaryEventFlow(getActivityInstanceOid(subprocActInst), errorEventModel.getId(), null, cmd);
            } else if (statusHandler.isActivityInstanceAlive(subprocActInst)) {
                activityHandler.abortActivityInstance(subprocActInst);
            }
            return;
        }
        
        // A parent activity that is no longer alive, for example one already cancelled, is not
        // continued.
        if (!statusHandler.isActivityInstanceAlive(subprocActInst)) {
            return;
        }
        
        handleSubprocessTermination(subprocActInst, subprocessInstance, cmd);
    }

    /**
     * Handles the termination of the specified subprocess. In case of multiple instances
     * check how to continue the parent flow: wait for the running instances, start a new
     * subprocess instance or sync the results and continue the parent flow.
     *
     * @param subprocActInst the subprocess activity instance
     * @param subprocessInstance the subprocess instance
     * @param cmd the response model
     * @throws RTXException the RTX exception
     */
    private void handleSubprocessTermination(Object subprocActInst,
            Object subprocessInstance, ProcessCommand cmd) throws RTXException {
        Object subprocActType = getActivityType(subprocActInst);
        Activity subprocActModel = bpManager.getActivityTypeModel(subprocActType);
        Object parentProcessInstance = getProcessInstance(subprocActInst);
        LinkedProcess linkedProcessModel = subprocActModel.getLinkedProcessModel();
        StatusHandler statusHandler = executionCtx.getStatusHandler();
        LinkedProcessHandler linkedProcessHandler = executionCtx.getLinkedProcessHandler();
        // The parent is updated before every check, including when the method returns early to
        // wait for other children.
        linkedProcessHandler.updateParentProcessInstance(subprocActInst, subprocessInstance);
        boolean isParallelOrSerial = linkedProcessModel.isParallelMultiInstance() 
        	|| linkedProcessModel.isSerialMultiInstance();
        int instanceCount = -1;
        // Multi-instance handling applies only to activities of type "subprocess"; in every other
        // case instanceCount stays -1.
        if (isParallelOrSerial && subprocActModel.getType().equals("subprocess")) {
            instanceCount =
                linkedProcessHandler.getInstanceCount(parentProcessInstance, subprocActInst, linkedProcessModel);
			if (instanceCount > 0) {
				List<Object> linkedProcessInstances = 
					linkedProcessHandler.getLinkedProcessInstances(subprocActInst);
				// wait until every linked instance is cancelled or completed
				for (Object linkedProcessInstance : linkedProcessInstances) {
					if (!(statusHandler.isProcessInstanceCancelled(linkedProcessInstance) 
						|| statusHandler.isProcessInstanceCompleted(linkedProcessInstance))) {
						return;
					}
				}
				// The counter is the number of children started so far. In serial mode with a
				// count of 3 and two children finished, 2 < 3, so the child with index 2 is
				// started and the call returns.
				int counter = linkedProcessInstances.size();
				if (counter < instanceCount) {
					if (linkedProcessModel.isSerialMultiInstance()){
						ActivityInstanceContext ctx = 
				    		new ActivityInstanceContext(subprocActInst, bpManager);
				    	String startEventId = ctx.getStringValue("SE");
				    	Activity starteventModel = linkedProcessModel.getTargetEvent(startEventId);
				    	Object startEventOid = linkedProcessHandler.getTargetActivityOid(subprocActType, starteventModel);
						ProcessParameters parameters = 
							linkedProcessHandler.getInputParameters(subprocActModel, subprocActInst);
						parameters.setSubprocessIndex(counter);
						startProcess(startEventOid, subprocActInst, parameters, cmd);
					}
					// In parallel mode, or after starting the next serial child, the parent waits;
					// the output couplings below are not applied yet.
					return;
				} 
			}
        }

        ParametersHandler parametersHandler = executionCtx.getParametersHandler();
        // Output couplings copy values into the parent process instance, one target parameter per
        // coupling.
        for (Iterator couplings = subprocActModel.getOutputCoupling()
				.iterator(); couplings.hasNext();) {
			Coupling coupling = (Coupling) couplings.next();
			Parameter sourceParam = coupling.source;
			Parameter targetParam = coupling.target;
			Object value = null;
			// For multi-instance children the value is an array ordered by each child's
			// processInstanceSubProcessIndex, not by list order. Children with indexes 1, 0, 2 in
			// the list fill slots 1, 0, 2.
			if (sourceParam != null && isParallelOrSerial
					&& instanceCount > 0) {
				List<Object> linkedProcessInstances = 
					linkedProcessHandler.getLinkedProcessInstances(subprocActInst);
				value = new Object[linkedProcessInstances.size()];
				for (int i = 0; i< linkedProcessInstances.size(); i++) {
					Object linkedProcessInstance = linkedProcessInstances.get(i);
					int index = ((Number) getAttributeValue(linkedProcessInstance, "processInstanceSubProcessIndex")).intValue();
					((Object[])value)[index] = 
						parametersHandler.getParameterValue(linkedProcessInstance, subprocActInst, sourceParam);
				}
			} else if (sourceParam != null) {
				value = 
					parametersHandler.getParameterValue(subprocessInstance, subprocActInst, sourceParam);
			} else {
				value = coupling.sourceValue;
			}
			if (logDebugEnabled()) {
                logDebug(new StringBuffer("Set process input parameter '")
					.append(targetParam.getName())
					.append("' = '")
					.append(value)
					.append("'").toString());
			}
			parametersHandler.setParameterValue(parentProcessInstance, targetParam, value, subprocActInst);
		}
        // Loop mode sets the loop count to finished runs plus one; after two children it is 3. If
        // executeLoop allows it, another child starts from the same start event with the parent's
        // parameters and the parent waits.
        if (linkedProcessModel.isLoopMultiInstance()) {
        	ProcessParameters parameters = 
            	parametersHandler.getProcessParameters(parentProcessInstance);
        	List<Object> linkedProcessInstances = 
				linkedProcessHandler.getLinkedProcessInstances(subprocActInst);
			parameters.setLoopCount(linkedProcessInstances.size()+1);
        	if (linkedProcessHandler.executeLoop(linkedProcessModel, parameters, subprocActInst)) {
        		ActivityInstanceContext ctx = 
		    		new ActivityInstanceContext(subprocActInst, bpManager);
        		String startEventId = ctx.getStringValue("SE");
		    	Activity starteventModel = linkedProcessModel.getTargetEvent(startEventId);
		    	Object startEventOid = linkedProcessHandler.getTargetActivityOid(subprocActType, starteventModel);
        		startProcess(startEventOid, subprocActInst, parameters, cmd);
        		return;
        	}
        }
        // The parent flow moves past the subprocess activity as a normal transition.
        normalFlow(getActivityInstanceOid(subprocActInst), cmd);
    }
    
	/**
	 * Connects two process instances through a subprocessInstance2ParentProcessInstance role.
	 * 
	 * @param parentProcessInstance the parent process instance
	 * @param subprocessInstance the subprocess instance
	 * @throws RTXException the RTX exception
	 */
	private void connectProcessInstances(Object parentProcessInstance, Object subprocessInstance) throws RTXException {
		// The link is made only when the meta model declares this outgoing role for
		// ProcessInstance; otherwise nothing is connected.
		if (ms.getOutgoingRoleIds("ProcessInstance").contains("subprocessInstance2ParentProcessInstance")) {
			connect(subprocessInstance, parentProcessInstance, "subprocessInstance2ParentProcessInstance", true);
			executionCtx.hbSession.update(subprocessInstance);
			// Flushed at once, so the parent link exists for later queries in the same transition.
			executionCtx.hbSession.flush();
		}
	}

    /**
     * Connect two activity instances through a previousActivityInstance2NextActivityInstances role.
     *
     * @param previousActivityInstance the previous activity instance
     * @param nextActivityInstance the next activity instance
     * @param cmd the response model
     * @throws RTXException the RTX exception
     */
    @SuppressWarnings("unchecked")
	private void connectActivityInstances(Object previousActivityInstance, Object nextActivityInstance, ProcessCommand cmd) throws RTXException {
        // Every transition link goes through here. After the link is written and flushed, notes
        // are updated and notifications for the next instance are queued.
        connect(
        		previousActivityInstance, 
        		nextActivityInstance, 
        		"previousActivityInstance2NextActivityInstances", 
        		true);
        
        executionCtx.hbSession.update(previousActivityInstance);
        executionCtx.hbSession.update(nextActivityInstance);
        executionCtx.hbSession.flush();
        
        // Notes are updated only after the flush, once the new link has been written.
        executionCtx.getNoteHandler().updateNotes(nextActivityInstance);
        
        Set<NotificationOperation> notifications = executionCtx.getNotifier().getNotificationOperations(nextActivityInstance);
        // Notifications are only added to cmd here, not sent.
        for (Iterator iterator = notifications.iterator(); iterator.hasNext();) {
			NotificationOperation notificationOperation = (NotificationOperation) iterator.next();
			cmd.addNotificationOperation(notificationOperation);
		}
    }
}
