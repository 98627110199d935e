/*
 * Moves data and control between a parent process instance and the processes it links to. Notes
 * and attachments are connected across in either direction, and input parameters are built from
 * coupling definitions. Loop counts come from a count parameter, and Groovy while-conditions are
 * evaluated against the parameters. It finds the processes started from a linked-process activity
 * and stops them recursively with one shared visited set. It also collects the process instance
 * OIDs that a message may reach up and down the parent/subprocess chain. Object graph access goes
 * through the inherited BPHelper methods, and persistence goes through the session held by the
 * ExecutionContext given at construction.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessParameters;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.Coupling;
import com.cyderex.units.bpm.model.LinkedProcess;
import com.cyderex.units.bpm.model.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LinkedProcessHandler extends BPHelper {
	
	/**
	 * Supplies the session, the local and session contexts, and the parameters, status and
	 * activity handlers used by every method here.
	 */
	private final ExecutionContext executionCtx;
	/**
	 * Obtained once from the "_scriptHelper" service and passed to the Groovy registry each time a
	 * while-condition script is fetched.
	 */
	private IGroovyLibraryProvider libraryProvider;
	
	/**
	 * Looks up the script helper service through the inherited rtx field, after the superclass has
	 * been built from the context's service.
	 */
	protected LinkedProcessHandler(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
		libraryProvider = 
			((ScriptHelperService) rtx.getService("_scriptHelper", ScriptHelperService.class)).getLibraryProvider();
	}
	
	/**
	 * Connects the parent process's notes and attachments to the newly linked process instance,
	 * guarded separately by the exportNotes and exportAttachments flags of the parent activity's
	 * linked process model. Each connected object is updated in the session inside the loop, and
	 * the linked instance is updated once afterwards, even when the collection is empty.
	 */
	public void initLinkedProcess(Object parentActivityInstance, Object linkedProcessInstance) throws RTXException {
		Activity parentActivityModel = 
			bpManager.getActivityTypeModel(getActivityType(parentActivityInstance));
		LinkedProcess linkedProcessModel = parentActivityModel.getLinkedProcessModel();
		Object parentProcessInstance = getProcessInstance(parentActivityInstance);
		if(linkedProcessModel.exportNotes()) {
			Collection notes = getConnectedObjects(parentProcessInstance, "processInstance2Notes");
			for(Iterator i=notes.iterator(); i.hasNext(); ) {
				Object note = i.next();
				connect(linkedProcessInstance, note, "processInstance2Notes", true);
				executionCtx.hbSession.update(note);
			}
			executionCtx.hbSession.update(linkedProcessInstance);
		}
		if(linkedProcessModel.exportAttachments()) {
			Collection attachments = getConnectedObjects(parentProcessInstance, "processInstance2Attachments");
			for(Iterator i=attachments.iterator(); i.hasNext(); ) {
				Object attachment = i.next();
				connect(linkedProcessInstance, attachment, "processInstance2Attachments", true);
				executionCtx.hbSession.update(attachment);
			}
			executionCtx.hbSession.update(linkedProcessInstance);
		}
	}
	
	/**
	 * Mirrors initLinkedProcess in the other direction: the importNotes and importAttachments
	 * flags pull the linked process's notes and attachments onto the parent process instance. Each
	 * moved object is saved, then the parent is saved once.
	 */
	public void updateParentProcessInstance(Object parentActivityInstance, Object linkedProcessInstance) throws RTXException {
		Activity parentActivityModel = 
			bpManager.getActivityTypeModel(getActivityType(parentActivityInstance));
		LinkedProcess linkedProcessModel = parentActivityModel.getLinkedProcessModel(); 
		Object parentProcessInstance = getProcessInstance(parentActivityInstance);
		if(linkedProcessModel.importNotes()) {
			Collection notes = getConnectedObjects(linkedProcessInstance, "processInstance2Notes");
			for(Iterator i=notes.iterator(); i.hasNext(); ) {
				Object note = i.next();
				connect(parentProcessInstance, note, "processInstance2Notes", true);
				executionCtx.hbSession.update(note);
			}
			executionCtx.hbSession.update(parentProcessInstance);
		}
		if(linkedProcessModel.importAttachments()) {
			Collection attachments = getConnectedObjects(linkedProcessInstance, "processInstance2Attachments");
			for(Iterator i=attachments.iterator(); i.hasNext(); ) {
				Object attachment = i.next();
				connect(parentProcessInstance, attachment, "processInstance2Attachments", true);
				executionCtx.hbSession.update(attachment);
			}
			executionCtx.hbSession.update(parentProcessInstance);
		}
	}
	
	/**
	 * Resolves which activity type the source activity type leads to through a "linkedprocess" or
	 * "messageflow" sequence flow whose next activity type id equals the target model's id. Flows
	 * with any other condition are ignored, and the first match wins. A boundary event target is
	 * replaced by the activity it belongs to before the comparison.
	 */
	public Object getTargetActivityOid(Object sourceActivityType, Activity targetActivityModel) throws RTXException {
		if(targetActivityModel instanceof BoundaryEvent) {
			BoundaryEvent be = (BoundaryEvent)targetActivityModel;
			targetActivityModel = be.getActivity();
		}
		Collection nextSeqFlows = getConnectedObjects(sourceActivityType, "previousActivityType2NextSequenceFlows");
		for(Iterator i=nextSeqFlows.iterator(); i.hasNext(); ) {
			Object nextSeqFlow = i.next();
			Object seqFlowCondition = getAttributeValue(nextSeqFlow, "sequenceFlowCondition");
			if("linkedprocess".equals(seqFlowCondition) || "messageflow".equals(seqFlowCondition)) {
				Object activityType = 
					getConnectedObject(nextSeqFlow, "previousSequenceFlow2NextActivityType");
				if(targetActivityModel.getId().equals(getAttributeValue(activityType, "activityTypeId"))) {
					return getActivityTypeOid(activityType);
				}
			}
		}
		// The source model is read only to build the error message when no flow matched.
		Activity sourceActivityModel = bpManager.getActivityTypeModel(sourceActivityType);
		throw new RTXException(
				new StringBuffer()
					.append("Unable to determine the linked activity type OID for '")
					.append(sourceActivityModel)
					.append("[activityTypeOid:")
					.append(getActivityTypeOid(sourceActivityType))
					.append("]'")
					.toString());
	}
	
	/**
	 * Builds the parameters handed to a linked process from the activity's input couplings. A
	 * coupling with a source parameter takes that parameter's value in the current
	 * process/activity instance. A coupling without one uses its constant sourceValue. Either
	 * value is stored under the target parameter's name with the coupling's indexed flag. For
	 * example, coupling source "amount" to target "total" sets "total" to the caller's current
	 * amount.
	 */
	public ProcessParameters getInputParameters(Activity activityModel, Object activityInstance) throws RTXException {
		ProcessParameters parameters = ProcessParameters.createNew();
		Object processInstance = 
			getProcessInstance(activityInstance);
		ParametersHandler parametersHandler = 
			executionCtx.getParametersHandler();
	    for(Iterator iterator=activityModel.getInputCoupling().iterator(); iterator.hasNext(); ) {
		    Coupling coupling = (Coupling)iterator.next();
		    Parameter sourceParam = coupling.source;
		    Parameter targetParam = coupling.target;
		    if(sourceParam!=null) {
			    Object value = 
			    	parametersHandler.getParameterValue(
			    			processInstance,
			    			activityInstance, 
						    sourceParam);
			    parameters.set(targetParam.getName(), value, coupling.indexed);
		    }
		    else {
			    parameters.set(targetParam.getName(), coupling.sourceValue, coupling.indexed);
		    }
	    }
	    return parameters;
	}
	
	/**
	 * Decides how many linked process instances to start. A missing count parameter is an error. A
	 * BO parameter with a count property and no multiple edit policy is read through that
	 * property; anything else is read as the whole parameter value.
	 */
	public int getInstanceCount(Object processInstance, Object subprocActInst, LinkedProcess linkedProcessModel) throws RTXException {
		Parameter countParameter = linkedProcessModel.getCountParameter();
		if(countParameter==null) {
			throw new RTXException(
					new StringBuffer()
						.append("Missing count parameter for '")
						.append(linkedProcessModel.getSourceEvent())
						.append("'")
						.toString());
		}
		BusinessObject.Property prop = linkedProcessModel.getCountBOProperty();
		Object value = null;
		if(countParameter.isBO() && 
			prop!=null &&
			!countParameter.multipleEditPolicy()) {
			value = 
				executionCtx.getParametersHandler().getBOPropertyValue(
					processInstance, 
					subprocActInst,
					countParameter, 
					prop, 
					true);
		}
		else {
			value = 
				executionCtx.getParametersHandler().getParameterValue(
					processInstance, 
					subprocActInst,
					countParameter);
		}
		// An unset value or an empty string yields zero instances.
		if(value == null || "".equals(value)) {
			return 0;
		}
		else {
			// With useValueForCount and a numeric first element, that number is the count,
			// truncated by intValue, so 2.7 gives 2. Otherwise the count is the number of values,
			// so three business objects give 3.
			Object[] values = BeanHelper.asObjectArray(value);
			if(values.length>0 && 
				linkedProcessModel.useValueForCount() && 
				values[0] instanceof Number) {
				return ((Number)values[0]).intValue();
			}
			else {
				return values.length;
			}
		}
	}

	/**
	 * Evaluates the linked process model's while-condition as a Groovy script and returns whether
	 * to loop again. A blank condition means no looping. Only a script result equal to
	 * Boolean.TRUE counts as true, so null, a string "true" or any other object gives false. Every
	 * failure, including one from fetching or running the script, is rethrown wrapped in a new
	 * RTXException naming the model.
	 */
	public boolean executeLoop(LinkedProcess linkedProcessModel, ProcessParameters parameters, Object subprocActInst) throws RTXException {
		String script = linkedProcessModel.getWhileCondition();
		if(StringUtils.isBlank(script)) {
			return false; 
		}
		// execute script
		try {
	        GroovyScript groovyScript = 
	        	GroovyHelper.REGISTRY.getGroovyScript(script, GroovyHelper.CLASS_LOADER, libraryProvider);
	        GroovyScriptInstance groovyObj = groovyScript.newInstance();
	    	// set-up groovy instance
            groovyObj.setProperty("localContext", executionCtx.localCtx);
            groovyObj.setProperty("sessionContext", executionCtx.sessionCtx);
            groovyObj.setProperty("rtx", rtx);
            groovyObj.setProperty("log", service.getLog());
            groovyObj.setProperty("service", service);
            groovyObj.setProperty("activityInstance", subprocActInst);
            ParametersHandler parametersHandler = executionCtx.getParametersHandler();
    	    // Exposes each parameter to the script as a property, converting business object
    	    // parameters into BOBean wrappers first.
    	    for(Iterator iterator=parameters.iterator(); iterator.hasNext(); ) {
    	    	String parameterName = (String)iterator.next();
			    // The parameter model comes from the source event's process. Names not defined
			    // there, and null values, are passed to the script without conversion.
			    Parameter parameter = 
			    	linkedProcessModel.getSourceEvent().getProcess()
			    		.getParameterModel(parameterName);
     		    Object value = parameters.get(parameterName);
     		    if(parameter!=null && value!=null && parameter.isBO()) {
     		    	// Array values are converted element by element, so a multi-valued BO
     		    	// parameter arrives in the script as an array of BOBean objects.
     		    	if(value.getClass().isArray()) {
     		    		Object[] source = (Object[])value;
     		    		Object[] values = new Object[source.length];
     		    		for(int i=0; i<values.length; i++) {
     		    			values[i] = parametersHandler.getBusinessObject(source[i], parameter);
     		    			values[i] = new BOBean(values[i], parameter.getBusinessObject(), service);
     		    		}
    		    		value = values;
     		    	}
     		    	else {
	     		    	value = parametersHandler.getBusinessObject(value, parameter);
	             		value = new BOBean(value, parameter.getBusinessObject(), service);
     		    	}
     		    }
    			if(logDebugEnabled()) {
			    	logDebug(new StringBuffer()
	        			.append("Setting parameter: ")
	        			.append(parameterName)
	        			.append("=")
	        			.append(value)
	        			.toString());
    	    	}
           		// Each value is set under two names: the parameter name with spaces replaced by
           		// underscores ("Order Id" becomes "Order_Id") and the ClassHelper field-name form.
           		// When both forms are equal, the second call simply sets the same value again.
           		groovyObj.setProperty(
           				StringUtils.replace(parameterName, " ", "_"), value);
           		groovyObj.setProperty(
           				ClassHelper.toValidFieldName(parameterName), value);
    	    }
            // Gives the script the current iteration number tracked by the parameters object.
            groovyObj.setProperty("loopCount", new Integer(parameters.getLoopCount()));
            // Database sessions the script opens through this accessor are committed only after a
            // successful run, and rolled back when the run throws.
            ScriptDBAccess dbAccess = 
				new ScriptDBAccess(groovyObj, true, service, executionCtx.localCtx);
			try {
	            boolean result = 
	            	Boolean.TRUE.equals(groovyObj.run());
			    dbAccess.commitAndClosePendingSessions();
	            return result;
			}
			catch(Throwable e) {
			    dbAccess.rollbackAndClosePendingSessions();
			    // Rethrown so the outer catch wraps it with the condition's context.
			    throw e;
			}
		}
		catch(Throwable e) {
			throw new RTXException(
				new StringBuffer()
					.append("Unable to evaluate while condition for '")
					.append(linkedProcessModel)
					.append("'")
					.toString(),
				e);
		}
	}
	
	/**
	 * Returns the process instances started from a linked-process activity instance: the owning
	 * processes of each following activity instance whose model is a start event. An empty list is
	 * returned for activities that are not linked-process activities. The same process can appear
	 * more than once if several of its start events follow the activity.
	 */
	public List getLinkedProcessInstances(Object linkedProcessActivityInstance) throws RTXException {
		List result = new ArrayList();
		if(!bpManager.getActivityTypeModel(
			getActivityType(linkedProcessActivityInstance)).isLinkedProcessActivity()) {
			return result;
		}
		Collection nextInstances = 
			getConnectedObjects(linkedProcessActivityInstance, "previousActivityInstance2NextActivityInstances");
		for(Iterator iterator=nextInstances.iterator(); iterator.hasNext(); ) {
			Object nextInstance = iterator.next();
			Object nextType = getActivityType(nextInstance);
			Activity nextActivityModel = 
				bpManager.getActivityTypeModel(nextType);
			if(nextActivityModel.isStartEvent()) {
				result.add(getProcessInstance(nextInstance));
			}
		}
		return result;
	}
	
	/**
	 * One visited set is shared across all given activity instances, so a process reachable from
	 * several of them is completed only once.
	 */
	public void completeLinkedProcesses(Collection linkedProcessActivityInstances) throws RTXException {
		Set visitedProcesses = new HashSet();
		for(Iterator iterator=linkedProcessActivityInstances.iterator(); iterator.hasNext(); ) {
			Object linkedProcessActivityInstance = iterator.next();
			stopLinkedProcess(linkedProcessActivityInstance, "completed", visitedProcesses);
		}
	}

	public void cancelLinkedProcesses(Collection linkedProcessActivityInstances) throws RTXException {
		Set visitedProcesses = new HashSet();
		for(Iterator iterator=linkedProcessActivityInstances.iterator(); iterator.hasNext(); ) {
			Object linkedProcessActivityInstance = iterator.next();
			stopLinkedProcess(linkedProcessActivityInstance, "cancelled", visitedProcesses);
		}
	}

	public void abortLinkedProcesses(Collection linkedProcessActivityInstance) throws RTXException {
		Set visitedProcesses = new HashSet();
		for(Iterator iterator=linkedProcessActivityInstance.iterator(); iterator.hasNext(); ) {
			Object activityInstance = iterator.next();
			stopLinkedProcess(activityInstance, "aborted", visitedProcesses);
		}
	}
	
	/**
	 * Applies the status to every process started from the activity instance and recurses into
	 * nested linked-process activities. A process is marked visited before its activities are
	 * processed, so a cycle of links or a repeated entry stops at the second visit.
	 */
	private void stopLinkedProcess(
			Object linkedProcessActivityInstance, String status, Set visitedProcesses) 
		throws RTXException {
		StatusHandler statusHandler = executionCtx.getStatusHandler();
		ActivityHandler activityHandler = executionCtx.getActivityHandler();
		List processInstances = getLinkedProcessInstances(linkedProcessActivityInstance);
		for(Iterator iterator=processInstances.iterator(); iterator.hasNext(); ) {
			Object processInstance = iterator.next();
			if(visitedProcesses.contains(processInstance)) {
				continue;
			}
			visitedProcesses.add(processInstance);
			// Iterates over a HashSet copy of the connected activity instances, so changes made by
			// the activity handler are not seen during the loop.
			Set activityInstances = 
				new HashSet(getConnectedObjects(processInstance, "processInstance2ActivityInstances"));
			for(Iterator i=activityInstances.iterator(); i.hasNext(); ) {
				Object activityInstance = i.next();
				Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
				// For "cancelled", cancellable activities are cancelled. Every other case handles
				// only alive activities, completing them for "completed" or aborting them for
				// "aborted", and nested linked processes are stopped with the same status.
				if("cancelled".equals(status) && statusHandler.isActivityCancellable(activityInstance)) {
					activityHandler.cancelActivityInstance(activityInstance);
					if(activityModel.isLinkedProcessActivity()) {
						stopLinkedProcess(activityInstance, status, visitedProcesses);
					}
				}
				else if(statusHandler.isActivityInstanceAlive(activityInstance)) {
					if("completed".equals(status)) {
						activityHandler.completeActivityInstance(activityInstance, true);
					}
					else if("aborted".equals(status)) {
						activityHandler.abortActivityInstance(activityInstance);
					}
					if(activityModel.isLinkedProcessActivity()) {
						stopLinkedProcess(activityInstance, status, visitedProcesses);
					}
				}
			}
			// The process status is set after its activities have been handled, even when it had
			// none.
			statusHandler.setProcessInstanceStatus(processInstance, status);
		}
	}
	
	/**
	 * Returns the subprocess activity instance that started the given process instance
	 * @param processInstance
	 */
	public Object getParentSubprocessActivityInstance(Object processInstance) throws RTXException {
		// If several start event instances exist, the last one iterated is kept.
		Object startEventInstance = null;
		Collection activityInstances = getConnectedObjects(processInstance, "processInstance2ActivityInstances");
		for(Iterator iterator=activityInstances.iterator(); iterator.hasNext();) {
			Object activityInstance = iterator.next();
			if("startevent".equals(getType(getActivityType(activityInstance)))) {
				startEventInstance = activityInstance;
			}
		}
		if(startEventInstance==null) {
			return null;
		}
		Collection previousInstances = 
			getConnectedObjects(startEventInstance, "nextActivityInstance2PreviousActivityInstances");
		// Only the first previous instance of the start event is examined; it is returned only
		// when its type is "subprocess".
		if(previousInstances != null && ! previousInstances.isEmpty()) {
			Object subprocActInst = previousInstances.iterator().next();
			if("subprocess".equals(getType(getActivityType(subprocActInst)))) {
				return subprocActInst;
			}
		}
		return null;
	}
	
	/**
	 * Returns the activity instance of another process which invoked the given activity instance
	 * @param activityInstance
	 */
	public Object getCallerActivityInstance(Object activityInstance) throws RTXException {
		// The first previous activity instance whose process differs from this instance's process
		// is the caller. Null is returned when there is no such instance.
		Object processInstance = getProcessInstance(activityInstance);
		Collection prevActivityInstances = 
			getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
		for(Iterator iterator=prevActivityInstances.iterator(); 
				iterator.hasNext(); ) {
			Object prevActivityInstance = iterator.next();
			Object prevProcessInstance = getProcessInstance(prevActivityInstance);
			if(!processInstance.equals(prevProcessInstance)) {
				return prevActivityInstance;
			}
		}
		return null;
	}
	
	/**
	 * For "throwmessage" and "endmessage" activities, builds the read-only set of OIDs a message
	 * may reach: the own process, every ancestor through the parent link, and every descendant
	 * subprocess; for other types it returns null. For example, P with parent Q, grandparent R,
	 * child S and grandchild T yields {P, Q, R, S, T}. Q's other children are not included,
	 * because descendants are collected from P only.
	 */
	public Set computeRecipientProcessInstanceOids(Activity activityModel, Object activityInstance) throws RTXException {
		if(activityModel.getType().equals("throwmessage") || activityModel.getType().equals("endmessage")) {
			Object processInstance = getProcessInstance(activityInstance);
			Set processInstanceOids = new HashSet();
			processInstanceOids.add(getProcessInstanceOid(processInstance));
			for(Object parentProcessInstance = getConnectedObject(processInstance, "subprocessInstance2ParentProcessInstance");
					parentProcessInstance!=null; 
					parentProcessInstance=getConnectedObject(parentProcessInstance, "subprocessInstance2ParentProcessInstance")) {
				Object parentProcessInstanceOid = getProcessInstanceOid(parentProcessInstance);
				// A repeated OID means the parent chain loops back, so the climb stops there
				// instead of running forever.
				if(processInstanceOids.contains(parentProcessInstanceOid)) {
					break;
				}
				processInstanceOids.add(parentProcessInstanceOid);
			}
			collectSubProcessInstanceOids(processInstance, processInstanceOids);
			return Collections.unmodifiableSet(processInstanceOids);
		}
		return null;
	}
	
	/**
	 * Adds OIDs depth-first through the subprocess links. An OID already in the set is neither
	 * added again nor descended into, which ends recursion on shared or cyclic links. A null or
	 * empty child collection ends a branch.
	 */
	private void collectSubProcessInstanceOids(Object processInstance, Set processInstanceOids) throws RTXException {
		Collection subProcesses = 
			getConnectedObjects(processInstance, "parentProcessInstance2SubprocessInstances");
		if(subProcesses==null || subProcesses.isEmpty()) {
			return;
		}
		for(Iterator iterator=subProcesses.iterator(); iterator.hasNext(); ) {
			Object subProcessInstance = iterator.next();
			Object subProcessInstanceOid = getProcessInstanceOid(subProcessInstance);  
			if(!processInstanceOids.contains(subProcessInstanceOid)) {
				processInstanceOids.add(subProcessInstanceOid);
				collectSubProcessInstanceOids(subProcessInstance, processInstanceOids);
			}
		}
	}

}
