/*
 * Evaluates the conditions of conditional start and catch events. A condition is either an
 * operation module, referenced by id and run with a local context carrying the task oid, or a
 * Groovy expression run with the process parameters, contexts and services bound as properties.
 * Both public entry points hold a named lock around the evaluation, keyed by the model UUID for
 * start events and by the instance oid for intermediate ones, and release it in finally. Any
 * outcome other than a Boolean true counts as false.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.Parameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ConditionalEventEvaluator extends BPHelper {

	private final ExecutionContext executionCtx;
	/**
	 * Comes from the script helper service and is passed to the script registry whenever an
	 * expression is compiled.
	 */
	private IGroovyLibraryProvider libraryProvider;

	protected ConditionalEventEvaluator(ExecutionContext executionCtx)
			throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
		this.libraryProvider = ((ScriptHelperService) rtx.getService(
                "_scriptHelper", ScriptHelperService.class)).getLibraryProvider();
	}

	/**
	 * Verifies the start conditional event.
	 * 
	 * @param activityModel
	 * @return <code>true</code>, if verifies the start conditional event.
	 * @throws RTXException
	 */
	public boolean verifyStartProcessCondition(Activity activityModel)
			throws RTXException {
		// The lock is taken before the type check, so even non-conditional start events acquire
		// and release it before returning true.
		String lockName = "VERIFY_CONDITION_" + activityModel.getUUID();
		bpManager.getLockHandler().obtainLock(lockName, true);
		try {
			String type = activityModel.getType();
			if (!"startconditional".equals(type)) {
				return true;
			}
			return _verifyCondition(activityModel, null);
		} finally {
			bpManager.getLockHandler().releaseLock(lockName);
		}
	}

	/**
	 * Verifies the conditional event.
	 * 
	 * @param activityModel
	 * @param activityInstance
	 * @return <code>true</code>, if verifies the conditional event.
	 * @throws RTXException
	 */
	public boolean verifyIntermediateCondition(Activity activityModel,
			Object activityInstance) throws RTXException {
		// Boundary events without outgoing flows return false before the type is checked; any
		// other non-conditional type passes with true.
		if (activityModel instanceof BoundaryEvent) {
			if (activityModel.getOutgoingFlowConnectors().isEmpty()) {
				// only boundaries with outgoing flows must be evaluated
				return false;
			}
		}
		String type = activityModel.getType();
		if (!"catchconditional".equals(type)) {
			return true;
		}
		if (activityInstance == null) {
			throw new RTXException(
					"The activity instance is required to evaluate the conditional task '"
							+ activityModel + "'");
		}
		String lockName = "VERIFY_CONDITION_"
				+ getActivityInstanceOid(activityInstance);
		bpManager.getLockHandler().obtainLock(lockName, true);
		try {
			return _verifyCondition(activityModel, activityInstance);
		} finally {
			bpManager.getLockHandler().releaseLock(lockName);
		}
	}

	private boolean _verifyCondition(Activity activityModel,
			Object activityInstance) throws RTXException {
		// A configured module id takes precedence over the activity's expression, which is checked
		// only when no module is set.
		String conditionalModuleId = activityModel.getConditionalModuleId();
		if (conditionalModuleId != null) {
			return executeConditionalModule(conditionalModuleId, activityInstance);
		}
		return verifyConditionExpression(activityModel, activityInstance);
	}

	private boolean verifyConditionExpression(Activity activityModel,
			Object activityInstance) throws RTXException {
		String expression = activityModel.getExpression();
		if (StringUtils.isBlank(activityModel.getExpression())) {
			throw new RTXException(
					"The Activation Expression is missing for conditional task '"
							+ activityModel + "'");
		}
		Object processInstance = getProcessInstance(activityInstance);
		ParametersHandler parametersHandler = executionCtx
				.getParametersHandler();
		// Binds each process parameter by name. A business-object parameter becomes its objects
		// wrapped as BOBean: exactly one object is bound as the wrapper itself, while none or
		// several are bound as the array, and a null result as null. Example: three orders give an
		// array of three wrappers, one order gives the single wrapper.
		Map parameters = new HashMap();
		for (Iterator iterator = activityModel.getProcess().getParameters()
				.iterator(); iterator.hasNext();) {
			Parameter parameter = (Parameter) iterator.next();
			if (parameter.isBO()) {
				BusinessObject bo = parameter.getBusinessObject();
				Object[] bos = parametersHandler.getBusinessObjects(
						processInstance, activityInstance, parameter);
				if (bos != null) {
					for (int i = 0; i < bos.length; i++) {
						bos[i] = new BOBean(bos[i], bo, service);
					}
				}
				if (bos != null && bos.length == 1) {
					parameters.put(parameter.getName(), bos[0]);
				} else {
					parameters.put(parameter.getName(), bos);
				}
			} else {
				parameters.put(
						parameter.getName(),
						parametersHandler.getParameterValue(processInstance,
								activityInstance, parameter));
			}
		}
		try {
			GroovyScript groovyScript = GroovyHelper.REGISTRY.getGroovyScript(
					expression, GroovyHelper.CLASS_LOADER, libraryProvider);
			GroovyScriptInstance groovyObj = groovyScript.newInstance();
			groovyObj.setProperty("localContext", executionCtx.localCtx);
			groovyObj.setProperty("sessionContext", executionCtx.sessionCtx);
			groovyObj.setProperty("rtx", rtx);
			groovyObj.setProperty("log", service.getLog());
			groovyObj.setProperty("service", service);
			groovyObj.setProperty("activityInstance", activityInstance);
			for (Iterator iterator1 = parameters.entrySet().iterator(); iterator1
					.hasNext();) {
				java.util.Map.Entry entry = (java.util.Map.Entry) iterator1
						.next();
				String parameterName = (String) entry.getKey();
				if (logDebugEnabled()) {
					logDebug("Setting parameter: " + parameterName + "="
							+ entry.getValue());
				}
				// Each parameter is bound under two names: once with spaces replaced by
				// underscores ("Order Total" becomes "Order_Total") and once in the form produced
				// by ClassHelper.toValidFieldName.
				groovyObj.setProperty(StringUtils.replace(parameterName, " ",
						"_"), entry.getValue());
				groovyObj.setProperty(
						ClassHelper.toValidFieldName(parameterName),
						entry.getValue());
			}
			// Database sessions opened by the script are committed only when it returns, and
			// rolled back on any throwable, which is rethrown and wrapped below.
			ScriptDBAccess dbAccess = new ScriptDBAccess(groovyObj, true,
					service, executionCtx.localCtx);
			try {
				// Only Boolean.TRUE counts; null, false or any other value gives false.
				boolean result = Boolean.TRUE.equals(groovyObj.run());
				dbAccess.commitAndClosePendingSessions();
				return result;
			} catch (Throwable e) {
				dbAccess.rollbackAndClosePendingSessions();
				throw e;
			}
		} catch (Throwable e) {
			// Every failure, including compiling the expression, is wrapped in an RTXException
			// that names the task.
			throw new RTXException(
					"Unable to evaluate condition for the conditional task '"
							+ activityModel + "'", e);
		}
	}

	private boolean executeConditionalModule(String moduleId, Object activityInstance)
			throws RTXException {
		RTXManager moduleRtx = rtx;
		// A prefix before the first dot selects another runtime manager: "sales.checkLimit" runs
		// service "checkLimit" of manager "sales". A leading dot at index 0 does not count as a
		// prefix.
		if (moduleId.indexOf(".") > 0) {
			moduleRtx = moduleRtx.getApplication().getRuntimeManager(
					StringUtils.substringBefore(moduleId, "."));
			moduleId = StringUtils.substringAfter(moduleId, ".");
		}
		OperationModuleService opModule = (OperationModuleService) moduleRtx
				.getService(moduleId);
		Map operationContext = Contexts.newLocalContext(executionCtx.localCtx);
		// The task oid is added only when an instance exists; start conditions pass no instance.
		if (activityInstance != null) {
			operationContext.put("task.oid", getActivityInstanceOid(activityInstance));
		}
		Object resultBean = opModule.execute(operationContext,
				executionCtx.sessionCtx);
		Object resultCode = BeanHelper.getBeanProperty(resultBean, "resultCode",
				service);
		// A resultCode of "error" gives false without reading the result.
		if ("error".equals(resultCode)) {
			return false;
		}
		Object result = null;
		try {
			result = BeanHelper
					.getBeanProperty(resultBean, "result", bpManager);
		} catch (Exception e) {
			logError("Unable to retrieve the output parameter named 'result' for "
					+ "the module '" + moduleId + "'", e);
		}
		return Boolean.TRUE.equals(BPHelper.toBoolean(result));
	}
}
