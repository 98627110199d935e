/*
 * Delivers process signals to a process controller on a background thread. Either constructor
 * fixes the signal set, and run() starts the thread and returns at once. The thread looks up the
 * "_bpm" manager and builds one controller and one pair of new local and session contexts, which
 * all signals share. It then passes on each signal that is blank or whose UUID the model knows.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.IProcessController;
import com.cyderex.units.bpm.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SignalBroadcaster {
	final Set processSignals;
	final RTXService service;
	final Logger logger;
	
	/**
	 * The set is stored as passed, without copying, and is iterated later on the other thread.
	 */
	public SignalBroadcaster(Set processSignals, RTXService service) {
		this.processSignals = processSignals;
		this.service = service;
		this.logger = new Logger(LogFactory.getLog(getClass()));
	}
	
	public SignalBroadcaster(ProcessSignal processSignal, RTXService service) {
		this.processSignals = new HashSet();
		this.service = service;
		this.logger = new Logger(LogFactory.getLog(getClass()));
		this.processSignals.add(processSignal);
	}
	
	public void run() {
		Thread th= new Thread(){
		
			public void run(){
				try {
					BPManager bpManager = (BPManager) service.getManager().getService("_bpm");
					IProcessController processController = bpManager.createProcessController(service);
					Map localContext = Contexts.newLocalContext();
					Map sessionContext = Contexts.newServiceSessionContext();
					Iterator it = processSignals.iterator();
					
					while (it.hasNext()) {
						ProcessSignal signal = (ProcessSignal) it.next();
						
						// A signal with a UUID the model does not know is skipped without any log
						// entry.
						if (signal.isBlankSignal() || bpManager.getBPModel().getSignalByUUID(signal.getUUID()) != null) {
							processController.handleProcessSignal(signal, localContext, sessionContext);
						}
					}
				} catch (Exception e) {
					// An exception stops the remaining signals and is only logged, since the
					// caller of run() has already returned.
					logger.error("An error occurred broadcasting one or more process signals", e);
				}
			}
		};
		th.start();
	}
}
