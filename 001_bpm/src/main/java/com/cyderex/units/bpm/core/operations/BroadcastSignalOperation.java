/*
 * Hands the signal given at construction to a new process controller from the "_bpm" manager,
 * together with both contexts, and always returns null, so no transition follows. Any failure,
 * including the manager lookup, is rethrown as an RTXException that names the signal.
 */
package com.cyderex.units.bpm.core.operations;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.units.bpm.core.BPManager;
import com.cyderex.units.bpm.core.ProcessSignal;
import com.cyderex.units.bpm.core.ProcessTransition;

import java.util.Map;

public class BroadcastSignalOperation extends AbstractProcessOperation {

	private ProcessSignal processSignal;
	
	public BroadcastSignalOperation(ProcessSignal processSignal) {
		this.processSignal = processSignal;
	}

	public ProcessTransition execute(Map localContext, Map sessionContext, RTXService applicationService) throws RTXException {
		try{
			BPManager bpManager = (BPManager)applicationService.getManager().getService("_bpm");
			bpManager.createProcessController(applicationService).handleProcessSignal(processSignal, localContext, sessionContext);
		} catch(Throwable thr){
			throw new RTXException("An error occurred handling the broadcast signal:'" + processSignal + "'", thr);
		}
		return null;
	}

}
