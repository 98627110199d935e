/*
 * Bundles the state of one process command so that its handlers share it. ActivityDistributor and
 * ProcessObjectsDisposer, for example, read the contexts and the Hibernate session from here
 * instead of taking them as arguments, so everything they change goes through one session. Each
 * handler is built with this context as its only argument, except the Scheduler, which gets only
 * the BPManager.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.util.Map;

import org.hibernate.Session;

/**
 * What a process command runs in: the contexts, the Hibernate session and the service, and the
 * handlers, each created when first asked for and kept for the command.
 */
public class ExecutionContext {

	/**
	 * Parent of the local contexts that ActivityDistributor builds for custom distribution
	 * modules, so a module sees the command's local entries.
	 */
	public final Map localCtx;
	/**
	 * ActivityDistributor reads the current user and group from it, and checks whether it is a
	 * service session, when it assigns an activity.
	 */
	public final Map sessionCtx;
	/**
	 * ActivityDistributor updates activity instances in this session, and ProcessObjectsDisposer
	 * deletes through it and flushes it after each cascade.
	 */
	public final Session hbSession;
	/**
	 * Passed on to the BPHelper base class by the constructor of each handler.
	 */
	public final RTXService service;
	public final BPManager bpManager;

	private BPHelper helper;
	private ProcessHandler processHandler;
	private ActivityHandler activityHandler;
	private StatusHandler statusHandler;
	private ParametersHandler parametersHandler;
	private LinkedProcessHandler linkedProcessHandler;
	private GatewayEvaluator gatewayEvaluator;
	private ConditionalEventEvaluator conditionalEventEvaluator;
	private RollbackHandler rollbackHandler;
	private NoteHandler noteHandler;
	private Notifier notifier;
	private MessageResolver messageResolver;
	private ProcessObjectsFactory processObjectsFactory;
	private Scheduler scheduler;
	private ActivityDistributor activityDistributor;
	private ProcessObjectsDisposer processObjectsDisposer;

	public ExecutionContext(Map localCtx, Map sessionCtx, Session hbSession, RTXService service) throws RTXException {
		this.localCtx = localCtx;
		this.sessionCtx = sessionCtx;
		this.hbSession = hbSession;
		this.service = service;
		// Uses the service directly when it is itself the BPManager; otherwise the manager comes
		// from BPManager.get.
		this.bpManager = service instanceof BPManager ? (BPManager) service : BPManager.get(service);
	}

	/**
	 * Unlike the handlers, this helper is built from the service alone, so it does not see this
	 * command's contexts or session.
	 */
	public BPHelper getHelper() throws RTXException {
		if (helper == null) {
			helper = new BPHelper(service);
		}
		return helper;
	}

	public ProcessHandler getProcessHandler() throws RTXException {
		if (processHandler == null) {
			processHandler = new ProcessHandler(this);
		}
		return processHandler;
	}

	public ActivityHandler getActivityHandler() throws RTXException {
		if (activityHandler == null) {
			activityHandler = new ActivityHandler(this);
		}
		return activityHandler;
	}

	public StatusHandler getStatusHandler() throws RTXException {
		if (statusHandler == null) {
			statusHandler = new StatusHandler(this);
		}
		return statusHandler;
	}

	public ParametersHandler getParametersHandler() throws RTXException {
		if (parametersHandler == null) {
			parametersHandler = new ParametersHandler(this);
		}
		return parametersHandler;
	}

	public LinkedProcessHandler getLinkedProcessHandler() throws RTXException {
		if (linkedProcessHandler == null) {
			linkedProcessHandler = new LinkedProcessHandler(this);
		}
		return linkedProcessHandler;
	}

	public GatewayEvaluator getGatewayEvaluator() throws RTXException {
		if (gatewayEvaluator == null) {
			gatewayEvaluator = new GatewayEvaluator(this);
		}
		return gatewayEvaluator;
	}

	public ConditionalEventEvaluator getConditionalEventEvaluator() throws RTXException {
		if (conditionalEventEvaluator == null) {
			conditionalEventEvaluator = new ConditionalEventEvaluator(this);
		}
		return conditionalEventEvaluator;
	}

	public RollbackHandler getRollbackHandler() throws RTXException {
		if (rollbackHandler == null) {
			rollbackHandler = new RollbackHandler(this);
		}
		return rollbackHandler;
	}

	public NoteHandler getNoteHandler() throws RTXException {
		if (noteHandler == null) {
			noteHandler = new NoteHandler(this);
		}
		return noteHandler;
	}

	public Notifier getNotifier() throws RTXException {
		if (notifier == null) {
			notifier = new Notifier(this);
		}
		return notifier;
	}

	public MessageResolver getMessageResolver() throws RTXException {
		if (messageResolver == null) {
			messageResolver = new MessageResolver(this);
		}
		return messageResolver;
	}

	public ProcessObjectsFactory getProcessObjectsFactory() throws RTXException {
		if (processObjectsFactory == null) {
			processObjectsFactory = new ProcessObjectsFactory(this);
		}
		return processObjectsFactory;
	}

	/**
	 * The Scheduler is not given this context, only bpManager, so it cannot use this command's
	 * contexts or Hibernate session.
	 */
	public Scheduler getScheduler() throws RTXException {
		if (scheduler == null) {
			scheduler = new Scheduler(bpManager);
		}
		return scheduler;
	}

	/**
	 * Because the distributor is kept, every distribution and assignment in one command goes
	 * through the same instance and session.
	 */
	public ActivityDistributor getActivityDistributor() throws RTXException {
		if (activityDistributor == null) {
			activityDistributor = new ActivityDistributor(this);
		}
		return activityDistributor;
	}

	/**
	 * Its deletes run in hbSession with localCtx, so they belong to this command's session.
	 */
	public ProcessObjectsDisposer getProcessObjectsDisposer() throws RTXException {
		if (processObjectsDisposer == null) {
			processObjectsDisposer = new ProcessObjectsDisposer(this);
		}
		return processObjectsDisposer;
	}
}
