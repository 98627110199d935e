package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.operations.ScheduleOperation;
import com.cyderex.units.bpm.jobs.NormalFlowJob;
import com.cyderex.units.bpm.jobs.StartProcessJob;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Process;
import com.cyderex.units.bpm.model.Trigger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Scheduler service. It allows to schedule job instances  
 * through the quartz job manager service.
 */
public class Scheduler extends BPHelper {
	/** the reference to the job manager service */
	private RTXJobManagerService jobManagerService;

	/**
	 * Instantiate the scheduler service
	 * @param bpManager the reference to the service that manage the business processes
	 * @throws RTXException if a service cannot be instantiated
	 */
	public Scheduler(BPManager bpManager) throws RTXException {
		super(bpManager);
		// The job manager is looked up once by the "_job.manager" key and reused for every
		// schedule and cancel call.
		jobManagerService = (RTXJobManagerService) this.bpManager.getManager().getService("_job.manager");
	}
	
	/**
	 * Creates a set of scheduler commands for a given activity and a related activity instance.  
	 * @param activity the activity model
	 * @param activityInstance the activity instance persistent object
	 * @return the list of scheduler commands
	 * @throws RTXException if an error occurs during the creation of the commands
	 */
	public List getScheduleTriggerCommands(Activity activity, Object activityInstance)
		throws RTXException
	{
		String type = activity.getType(); 

		// timer or conditional logic for activity attached to the main flow
		if ("catchtimer".equals(type)
					|| "catchconditional".equals(type))
			return createScheduleTriggerCommands(activity, activityInstance);
		
		// timer or conditional logic defined for boundary events
		else {
			List commands = new ArrayList();
			
			for(Iterator it = activity.getBoundaryEvents().iterator(); it.hasNext(); ) {
				BoundaryEvent boundaryEvent = (BoundaryEvent) it.next();
				type = boundaryEvent.getType();
				if ("catchtimer".equals(type)
						|| "catchconditional".equals(type))
						commands.addAll( createScheduleTriggerCommands(boundaryEvent, activityInstance) );
			}
			
			return commands;
		}
	}
	
	/**
	 * Cancel all the scheduled jobs related to the process instance provided.
	 * @param processInstance the process instance
	 * @throws RTXException
	 */
	public void cancelProcessJobs(Object processInstance)
		throws RTXException
	{
		for( Iterator it = getConnectedObjects(processInstance, "processInstance2ActivityInstances").iterator(); it.hasNext(); ) {
			Object activityInstance = it.next();
			Activity activity = null;
			try {
				activity = bpManager.getActivityTypeModel( getActivityType(activityInstance) );
			} catch (Exception e) {
				// A failed model lookup skips only this instance, so the jobs of the other
				// activity instances are still cancelled.
				logError(
					new StringBuffer("Unale to get activity model for the activity instance '")
							.append(activityInstance)
							.append("'")
							.toString(), 
					e);			
				continue;
			}
		
			cancelActivityJobs(activity, activityInstance);
		}
	}
		
	/**
	 * Cancel all the scheduled jobs related to the activity instance 
	 * @param activity the activity model
	 * @param activityInstance the activity instance
	 * @throws RTXException
	 */
	public void cancelActivityJobs(Activity activity, Object activityInstance)
		throws RTXException
	{
		if (logDebugEnabled())
			logDebug( 
				new StringBuffer("Cancel all quartz jobs for the activity '")
						.append(activity)
						.append("'[OID:")
						.append( getActivityInstanceOid(activityInstance) )
						.append("]")
						.toString()
			);

		String activityInstanceOid = BeanHelper.asString( getAttributeValue(activityInstance, "activityInstanceOid") );

		// conditional case
		if ("catchconditional".equals(activity.getType())) {
			// Built like the id in scheduleNormalFlowJob, with the same group, so the scheduled
			// conditional job is the one cancelled.
			String id =  new StringBuffer(String.valueOf(activity.getId()))
									.append("_")
									.append(activityInstanceOid)
									.toString();
			jobManagerService.cancelRuntimeJob(id, "BP_INTERMEDIATE_CONDITIONALS_GROUP");
		}
		
		// timer and boundary event scenarios
		else {
			// intermediate timer logic
			if ("catchtimer".equals(activity.getType())
					&& StatusHandler.isAliveStatus(BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus")))) {
				String id =  new StringBuffer(String.valueOf(activity.getId()))
										.append("_")
										.append(activityInstanceOid)
										.toString();
				jobManagerService.cancelRuntimeJob(id, "BP_INTERMEDIATE_TIMERS_GROUP");
			}
			
			// check the boundary events
			for (Iterator it = activity.getBoundaryEvents().iterator(); it.hasNext(); ) {
				BoundaryEvent boundaryEvent = (BoundaryEvent) it.next();
				
				// boundary event timer logic
				if ("catchtimer".equals(boundaryEvent.getType())) {
					// Same id format and group as scheduleNormalFlowJob uses for a boundary timer.
					String id =  new StringBuffer(String.valueOf(boundaryEvent.getId()))
											.append("_")
											.append(activityInstanceOid)
											.toString();
					jobManagerService.cancelRuntimeJob(id, "BP_INTERMEDIATE_TIMERS_GROUP");
				}
				// boundary event conditional logic
				else if ("catchconditional".equals(boundaryEvent.getType())) {
					String id = new StringBuffer(String.valueOf(boundaryEvent.getId()))
										.append("_")
										.append(activityInstanceOid)
										.toString();
					jobManagerService.cancelRuntimeJob(id, "BP_INTERMEDIATE_CONDITIONALS_GROUP");
				}
			}
		}
	}
	
	/** Creates one schedule command per trigger of the activity, or null if it has no triggers. */
	private List createScheduleTriggerCommands(Activity activity, Object activityInstance) 
		throws RTXException
	{
		// check the timer triggers
		List triggers = activity.getTriggers();
		
		// Callers get null, not an empty list, when there are no triggers.
		if (triggers==null || triggers.isEmpty())
			return null;
		
		Object activityInstanceOid = getActivityInstanceOid(activityInstance);
		
		List commands = new ArrayList();
		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger trigger = (Trigger) it.next();
			
			// One command per trigger, each carrying the same activity instance OID.
			ScheduleOperation command = new ScheduleOperation(activity, trigger, activityInstanceOid);
			
			commands.add(command);
		}
		return commands;
	}

	/**
	 * Get all the start triggers of the processes owned by the platform. This list is composed by
	 * the start timers and the start conditionals of every process.   
	 * @return all the start triggers of the processes owned by the platform
	 */
	public List getAllStartTriggers() {
		List startTriggers = new ArrayList();
		
		// retrieve all the start trigger
		for(Iterator it = bpManager.getBPModel().getProcesses().iterator(); it.hasNext(); ) {
			Process process = (Process) it.next();
			// For each process, the start timers come before the start conditionals.
			startTriggers.addAll( process.getStartTimers() );
			startTriggers.addAll( process.getStartConditionals() );
		}
		
		return startTriggers;
	}
	
	/**
	 * Schedule the jobs to trigger an event start node, one for each of its {@link com.cyderex.units.bpm.model.Trigger}.  
	 * @param startEvent the process start event
	 * @param session the session
	 * @throws RTXException
	 */
	public void scheduleStartProcessJob(Activity startEvent, Session session) 
		throws RTXException
	{
		// get persistent parent process and activity
		Process process = startEvent.getProcess();

		// Both persistent lookups must succeed before any job is scheduled, so a missing object
		// schedules nothing.
		Object processObj = bpManager.getProcess(process, session);
		if (processObj==null)
			throw new RTXException(
				new StringBuffer("Unable to locate the process persistent object associated to '")
					.append(process)
					.append("'")
					.toString()
			);
		
		Object activityType = bpManager.getActivityType(startEvent, session);
		if (activityType==null)
			throw new RTXException(
				new StringBuffer("Unable to locate the activity type persistent object associated to '")
					.append(startEvent)
					.append("'")
					.toString()
			);
		
		// get activity type oid
		String actTypeOid = BeanHelper.asString( getActivityTypeOid(activityType) );
		
		// group of the job
		String group = null;
		// Only "startconditional" selects the conditional group. Every other start event type is
		// scheduled as a timer.
		if ("startconditional".equals(startEvent.getType()))
			group = "BP_START_CONDITIONALS_GROUP";
		else group = "BP_START_TIMERS_GROUP";
		
		// retrieve all the start timer triggers
		List triggers = startEvent.getTriggers();
			
		// create all the jobs
		for (Iterator it = triggers.iterator(); it.hasNext(); ) {
			Trigger trigger = (Trigger) it.next();
			
			// building expression according the specification of the RTX platform
			String cron = trigger.getCronExpression();
			// The RTX platform expects "NOW" instead of the model value "startup", so the job
			// fires as soon as it is scheduled.
			if (cron.equals( "startup" )) 
				cron = "NOW";

			// The job id is the activity type OID, "_", then the trigger id, so each trigger of
			// one start event gets its own job; for example type OID 12 and trigger "t1" give
			// "12_t1".
			String id = new StringBuffer(String.valueOf(actTypeOid))
							.append("_")
							.append(trigger.getId())
							.toString();
			
			// Start jobs carry no context data; they are told apart only by id and group.
			Map contextData = new HashMap();
			jobManagerService.scheduleRuntimeJob(id, group, StartProcessJob.class, cron, contextData);
			
			if (logDebugEnabled())
				logDebug(
					new StringBuffer("Start process job scheduled '")
						.append(id)
						.append("' for '")
						.append(startEvent)
						.append("[OID:")
						.append(actTypeOid)
						.append("]'")
						.toString() 
				);		
		}
	}
	
	/**
	 * Schedule one job for each activity instance provided: the scheduler schedule all the triggers related
	 * to each activities  
	 * @param activityInstances the list of the activity instances persistent objects
	 * @throws RTXException
	 */
	public void scheduleNormalFlowJobs(List activityInstances) 
		throws RTXException
	{
		for(Iterator it = activityInstances.iterator(); it.hasNext(); ) {
			Object activityInstance = it.next();
			
			Object activityType = getActivityType(activityInstance);
			// Instances without an activity type are logged and skipped, not treated as an error
			// for the whole list.
			if (activityType==null) {
				logError( 
					new StringBuffer("The activity instance '")
							.append(activityInstance)
							.append("' has no or invalid activity type defined")
							.toString()
				);
				continue;
			}

			// get activity model
			Activity activity = null;
			try {
				activity = bpManager.getActivityTypeModel( activityType );
			} catch (Exception e) {
				logError(
					new StringBuffer("Unable to retrieve activity model for activity instance '")
							.append(activityInstance)
							.append("'")
							.toString(), 
					e);			
				continue;
			}
			
			/*
			 * check the timer triggers and create one
			 * or more job instances
			 */
			for (Iterator triggerIt = activity.getTriggers().iterator(); triggerIt.hasNext(); ) {
				Trigger trigger = (Trigger) triggerIt.next();
			
				// schedule job
				try {
					// Each trigger is tried on its own: a failure is logged and the remaining
					// triggers and instances are still scheduled.
					scheduleNormalFlowJob(activity, activityInstance, trigger);
				} catch (Exception exc) {
					logError( 
							new StringBuffer("Unable to schedule the quartz trigger '")
									.append(trigger)
									.append("' for the activity '")
									.append( getLogName(activity, getActivityInstanceOid(activityInstance)) )
									.append("'")
									.toString(), 
							exc);
				}
			}
			
			/*
			 * check the timer triggers defined for each boundary events 
			 * attached to the current activity and create one or more 
			 * job instances
			 */		
			for (Iterator boundaryEventIt = activity.getBoundaryEvents().iterator(); boundaryEventIt.hasNext(); ) {
				BoundaryEvent boundaryEvent = (BoundaryEvent) boundaryEventIt.next();
				
				for (Iterator eventTriggerIt = boundaryEvent.getTriggers().iterator(); eventTriggerIt.hasNext(); ) {
					Trigger trigger = (Trigger) eventTriggerIt.next();
				
					// schedule job
					try {
						// Same per-trigger isolation for boundary event triggers.
						scheduleNormalFlowJob(boundaryEvent, activityInstance, trigger);
					} catch (Exception exc) {
						logError( 
								new StringBuffer("Unable to schedule the quartz trigger '")
										.append(trigger)
										.append("' for the boundary event '")
										.append(boundaryEvent)
										.append("' on the activity '")
										.append( getLogName(activity, getActivityInstanceOid(activityInstance)) )
										.append("'")
										.toString(), 
								exc);
					}
				}
			}
		}
	}

	/** 
	 * Schedule a normal flow job for the given trigger of an intermediate timer or conditional event  
	 * @param activity the activity model 
	 * @param activityInstance the activity instance persistent object
	 * @param trigger the trigger to schedule
	 */
	public void scheduleNormalFlowJob(Activity activity, Object activityInstance, Trigger trigger)
		throws RTXException
	{
		
		String group = null;
		
		// Any other type throws an unchecked exception; scheduleNormalFlowJobs catches it and only
		// logs it.
		if ("catchconditional".equals(activity.getType()))
			group = "BP_INTERMEDIATE_CONDITIONALS_GROUP";
		
		else if ("catchtimer".equals(activity.getType()))
			group = "BP_INTERMEDIATE_TIMERS_GROUP";		
		
		else 
			throw new UnsupportedOperationException( 
					new StringBuffer("The activity '")
							.append(activity)
							.append("' cannot be scheduled")
							.toString() 
			);
		
		Map contextData = new HashMap();
		
		// if the activity model is instance of boundary event, then 
		// put into context data parameters the related attribute  
		if (activity instanceof BoundaryEvent)
			contextData.put("boundaryEventId", activity.getId());
		
		// activity oid
		Object activityInstanceOid = getActivityInstanceOid(activityInstance);
		contextData.put("activityInstanceOid", activityInstanceOid);
		contextData.put("activityUUID", activity.getUUID());

		// schedulation
		String id = new StringBuffer(String.valueOf(activity.getId()))
							.append("_")
							.append(BeanHelper.asString(activityInstanceOid))
							.toString();
		
		String cron = trigger.getCronExpression();
		// A trigger without a cron expression is a one-shot due date. It is computed from when the
		// activity instance became ready or active, and it is sent as "TS_" followed by
		// Timestamp.toString(), in the form yyyy-mm-dd hh:mm:ss.fffffffff.
		if (StringUtils.isBlank(cron)) {
			// Falls back from the ready timestamp to the active one and then to now(), so the due
			// date is computed even when neither attribute is set.
			Timestamp dueDate = trigger.getCatchTimestamp( getActiveTimestamp(activityInstance) );
			cron = new StringBuffer("TS_")
							.append(dueDate.toString())
							.toString();
		}
			
		// schedulation of the normal flow process			
		jobManagerService.scheduleRuntimeJob(id, group, NormalFlowJob.class, cron, contextData);
			
		if (logDebugEnabled())
			logDebug(
					new StringBuffer("Normal flow job scheduled '")
						.append(id)
						.append("' for '")
						.append(activity)
						.append("[OID:")
						.append(BeanHelper.asString(activityInstanceOid))
						.append("]'")
						.toString() 
			);
	}
	
	/**
	 * Retrieve the time stamp related to the active status of the activity instance provided
	 * by checking the platform attributes 
	 * @param activityInstance the activity instance persistent object
	 * @return the related time stamp
	 * @throws RTXException if an error occurs during data access
	 */
	private Timestamp getActiveTimestamp(Object activityInstance) 
		throws RTXException
	{
		// AUTO and USER ACTIVITY
		Timestamp ts = (Timestamp)getAttributeValue(activityInstance, "activityInstanceReadyTimestamp");
		
		/*
		 * In case of EVENTS we cannot access to the ready timestamp attribute 
		 * since it is not removed from the activity but completed in order to keep
		 * it alive.  
		 */
		if (ts==null)
			ts = (Timestamp)getAttributeValue(activityInstance, "activityInstanceActiveTimestamp");
		
		// fallback logic giving back the current system time
		if (ts==null)
			ts = now();
		
		return ts;
	}
	
	/**
	 * Cancel all the scheduled job related to all the start conditional
	 * and timer triggers owned by the platform
	 * @throws RTXException if an error occurs during job unscheduling 
	 */
	public void cancelStartProcessJobs()
		throws RTXException
	{
		logDebug("Cancel all start process jobs");
		// Cancels by whole group, so every start job scheduled under either group goes, whatever
		// its id.
		jobManagerService.cancelRuntimeJobs( "BP_START_TIMERS_GROUP" );
		jobManagerService.cancelRuntimeJobs( "BP_START_CONDITIONALS_GROUP" );
	}
	
	/**
	 * Cancel all the scheduled job that are related to the timers and conditionals 
	 * defined in the workflow 
	 * @throws RTXException if an error occurs during job unscheduling
	 */
	public void cancelNormalFlowJobs()
		throws RTXException
	{
		logDebug("Cancel all normal flow jobs");
		// Removes every intermediate timer and conditional job of all activity instances, not just
		// those of one process.
		jobManagerService.cancelRuntimeJobs( "BP_INTERMEDIATE_CONDITIONALS_GROUP" );
		jobManagerService.cancelRuntimeJobs( "BP_INTERMEDIATE_TIMERS_GROUP" );
	}
}
