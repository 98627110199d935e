/*
 * Declares the commands a caller runs on process models and instances. Start, transition, message
 * and signal return a ProcessBean that names the instances dealt with and the next page, module or
 * activity instance. Abort, cancel, delete, rollback and assign are void, so their effect shows
 * only in the stored state or in an exception.
 */
package com.cyderex.units.bpm;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.units.bpm.core.ProcessBean;
import com.cyderex.units.bpm.core.ProcessMessage;
import com.cyderex.units.bpm.core.ProcessSignal;
import com.cyderex.units.bpm.core.ProcessTransition;
import com.cyderex.units.bpm.model.Activity;

import java.util.Map;

/**
 * The process commands of the engine (created by BPManager.createProcessController): each call
 * runs in the given local and session contexts.
 */
public interface IProcessController {

	/**
	 * Only transition, start, abort and cancel declare RTXPermissionException; the other commands
	 * declare RTXException alone.
	 */
	ProcessBean handleProcessTransition(ProcessTransition transition, Map localContext, Map sessionContext)
			throws RTXException, RTXPermissionException;

	ProcessBean startProcess(Activity startEvent, Map parameters, Map localContext, Map sessionContext)
			throws RTXException, RTXPermissionException;

	ProcessBean handleProcessMessage(ProcessMessage processMessage, Map localContext, Map sessionContext)
			throws RTXException;

	/** Null when the signal is unknown or has no recipients. */
	ProcessBean handleProcessSignal(ProcessSignal processSignal, Map localContext, Map sessionContext)
			throws RTXException;

	void abortProcessInstance(String processInstanceOid, String reason, Exception exception, Map localContext,
			Map sessionContext) throws RTXException, RTXPermissionException;

	void cancelProcessInstance(String processInstanceOid, Map localContext, Map sessionContext)
			throws RTXException, RTXPermissionException;

	/**
	 * Both delete commands take arrays of oids, so one call can remove several processes or
	 * instances.
	 */
	void deleteProcesses(String[] processOids, Map localContext, Map sessionContext) throws RTXException;

	void deleteProcessInstances(String[] processInstanceOids, Map localContext, Map sessionContext)
			throws RTXException;

	void rollbackActivityInstance(String activityInstanceOid, Map localContext, Map sessionContext)
			throws RTXException;

	/**
	 * Takes the oids of the group and the user that the activity instance goes to.
	 */
	void assignActivity(String activityInstanceOid, String groupOid, String userOid, Map localContext,
			Map sessionContext) throws RTXException;
}
