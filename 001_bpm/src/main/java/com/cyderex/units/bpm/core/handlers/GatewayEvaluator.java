/*
 * Decides which outgoing sequence flows a BPM gateway instance follows, and does the join and
 * event-gateway bookkeeping around that choice. evaluate dispatches on the gateway model.
 * Expression gateways run each flow's condition as a Groovy script. Literal gateways compare one
 * parameter value against pipe-separated literals. Complex gateways take only default flows, and
 * any other kind takes every outgoing flow. Each branch returns a Pair of flow labels and next
 * activity types, which validate then checks and trims. checkJoinCondition and
 * getJoinGatewayInstance walk the instance graph from the process's start event instance through
 * findLastActivityInstances, while evaluateEventGateway removes the sibling branches of an
 * exclusive event gateway once one event fires.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.commons.transform.groovy.IGroovyLibraryProvider;
import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.db.ScriptDBAccess;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.FlowConnector;
import com.cyderex.units.bpm.model.Parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * The methods lean on the inherited rtx, service and bpManager members and on BPHelper's graph
 * helpers such as getConnectedObjects, getAttributeValue and getActivityType.
 */
public class GatewayEvaluator extends BPHelper {
  
  /**
   * The execution context for this evaluator.
   */
  private final ExecutionContext executionCtx;
  
  /**
   * Set once in the constructor and passed to the Groovy script registry whenever a sequence flow
   * condition script is fetched.
   */
  private IGroovyLibraryProvider libraryProvider;

  /**
   * The script helper service is looked up once per evaluator and only its library provider is
   * kept.
   */
  protected GatewayEvaluator(ExecutionContext executionCtx) throws RTXException {
    super(executionCtx.service); 
    this.executionCtx = executionCtx;
    
    ScriptHelperService scriptHelper = (ScriptHelperService)rtx.getService("_scriptHelper", ScriptHelperService.class);
    
    libraryProvider = scriptHelper.getLibraryProvider();
  }
  
  /**
   * Returns a Pair whose first element lists the chosen flow labels and whose second lists the
   * next activity type objects, both in the order the outgoing flows are iterated. The expression
   * and literal flags are checked before the "complexgateway" type, so a model with either flag is
   * evaluated that way. Any exception from a branch, RTXException included, is wrapped in a new
   * RTXException naming the gateway and its instance oid. Nothing is validated here; that is
   * validate's job.
   */
  public Pair evaluate(Object gatewayInstance,
      Map conditionParameters) throws RTXException {
    Object gatewayType = getActivityType(gatewayInstance);
    Activity gatewayModel = bpManager.getActivityTypeModel(gatewayType);
    if (logDebugEnabled()) {
      logDebug(new StringBuffer("Evaluate gateway '").append(gatewayModel)
          .append("[activityInstanceOid:")
          .append(getActivityInstanceOid(gatewayInstance)).append("]'")
          .toString());
    }
    try {
      Pair seqFlowInfo = null;
      if (gatewayModel.isExpressionGateway()) {
        seqFlowInfo = evaluateExpressionGateway(gatewayInstance,
            conditionParameters);
      } else if (gatewayModel.isLiteralGateway()) {
        seqFlowInfo = evaluateLiteralGateway(gatewayInstance,
            conditionParameters);
      } else if ("complexgateway".equals(gatewayModel.getType())) {
        seqFlowInfo = getDefaultActivities(gatewayInstance);
      } else {
        // Any other gateway kind follows every outgoing flow unconditionally, ignoring both
        // conditions and default flags.
        seqFlowInfo = evaluateGateway(gatewayInstance);
      }
      if (logDebugEnabled()) {
        logDebug(new StringBuffer("Evaluated Sequence Flows: ")
            .append(seqFlowInfo != null ? seqFlowInfo.first : "null").toString());
        logDebug(new StringBuffer("Evaluated Activity Types: ")
            .append(seqFlowInfo != null ? seqFlowInfo.second : "null").toString());
      }
      return seqFlowInfo;
    } catch (Exception e) {
      throw new RTXException(new StringBuffer(
                                                  "Unable to evaluate gateway '")
                                                  .append(gatewayModel)
          .append("[activityInstanceOid:")
          .append(getActivityInstanceOid(gatewayInstance)).append("]'")
          .toString(), e);
    }
  }
  
  /**
   * A null or empty list means nothing matched and no default flow applied, because the evaluators
   * add the default only when nothing else matched, so it is an error. For "exclusivegateway" with
   * several matches only the first is kept and an info message is logged. For example, [A, B]
   * becomes [A]. The returned list is then a subList view of the argument. Other gateway types get
   * the list back unchanged.
   */
  public List validate(Activity gatewayModel, Object gatewayInstance, 
      List nextActivityTypes) throws RTXException {
    if (nextActivityTypes == null || nextActivityTypes.isEmpty()) {
      throw new RTXException(new StringBuffer(
                                                  "No sequence flow condition evaluated to true for the gateway ")
                                                  .append(gatewayModel)
                                                  .append("[")
          .append(getActivityInstanceOid(gatewayInstance))
          .append("] and no default sequence flow was specified").toString());
    }
    if ("exclusivegateway".equals(gatewayModel.getType()) 
        && nextActivityTypes.size() > 1) {
      Activity firstNextActivityModel = bpManager.getActivityTypeModel(nextActivityTypes.get(0));
      logInfo(new StringBuffer("More than one outgoing sequence flow conditions evaluated to true for the gateway ")
                                                   .append(gatewayModel)
                                                   .append("[")
          .append(getActivityInstanceOid(gatewayInstance))
          .append("], taking the first one (").append(firstNextActivityModel).append(")").toString());
      nextActivityTypes = nextActivityTypes.subList(0, 1);
    }
    return nextActivityTypes;
  }

  /**
   * Returns the target activity type of the first outgoing flow whose stored sequenceFlowDefault
   * attribute is set, or null if there is none. Unlike the evaluators, it reads the runtime
   * attribute and not the FlowConnector model's default flag.
   */
  public Object getDefaultNextActivityType(Object gatewayInstance)
      throws RTXException {
    Object gatewayType = getActivityType(gatewayInstance);
    try {
      Iterator it = getNextSequenceFlow(gatewayType).iterator();
      while (it.hasNext()) {
        Object seqFlow = it.next();
        Object defaultValue = getAttributeValue(seqFlow,
            "sequenceFlowDefault");
        // Boolean.TRUE.equals treats a null or non-Boolean attribute as not default.
        if (Boolean.TRUE.equals(defaultValue)) {
          return getConnectedObject(seqFlow,
              "previousSequenceFlow2NextActivityType");
        }
      }
    } catch (Exception e) {
      Activity gatewayModel = bpManager.getActivityTypeModel(gatewayType);
      throw new RTXException(new StringBuffer(
                                                  "Unable to compute the next default activity type for '")
          .append(getType(gatewayType)).append("' gateway '")
          .append(gatewayModel).append("[activityInstanceOid:")
          .append(getActivityInstanceOid(gatewayInstance)).append("]'")
          .toString(), e);
    }
    return null;
  }

  /**
   * Non-join gateways, and joins with at most one incoming connector, always pass. A gateway
   * instance with no linked previous instances fails.
   */
  public boolean checkJoinCondition(Activity gatewayModel, Object gatewayInstance, Object processInstance, StatusHandler statusHandler)
      throws RTXException {
    if (!gatewayModel.isJoinGateway()
        || gatewayModel.getIncomingFlowConnectors().size() <= 1) {
      return true;
    }
    Collection previousInstances = getConnectedObjects(gatewayInstance,
        "nextActivityInstance2PreviousActivityInstances");
    if (previousInstances.isEmpty()) {
      return false;
    }
    Set previousActivities = new LinkedHashSet(gatewayModel.getPreviousActivities());
    // A parallel join needs exactly as many previous instances as distinct previous activity
    // models, and each model must be matched by some instance. For example, with previous
    // activities {A, B} and two instances both of A, the sizes match (2 = 2) but B remains, so the
    // result is false.
    if ("parallelgateway".equals(gatewayModel.getType())) {
      if (previousInstances.size() != previousActivities.size()) {
        return false;
      }
      Iterator it = previousInstances.iterator();
      while (it.hasNext()) {
        Object previousInstance = it.next();
        previousActivities.remove(bpManager.getActivityTypeModel(getActivityType(previousInstance)));
      }
      return previousActivities.isEmpty();
    }
    // For any other join, every previous instance must be completed according to the status
    // handler, and with a single distinct previous activity that alone is enough.
    Iterator it = previousInstances.iterator();
    while(it.hasNext()) {
      Object previousInstance = it.next();
      if (!statusHandler.isActivityInstanceCompleted(previousInstance)) {
        return false;
      }
    }
    if (previousActivities.size() == 1) {
      return true;
    }
    // Otherwise the process frontier is gathered, meaning the leaves and still-alive instances
    // reachable from the start event instance. The join may fire only if no frontier instance's
    // model can still reach this gateway. For example, a running instance on a branch whose model
    // reaches the gateway stays in the set, so the method returns false.
    Object firstActivityInstance = getProcessFirstActivityInstance(processInstance);
    Set lastActivityInstances = findLastActivityInstances(
        firstActivityInstance, new HashSet());
    // The gateway instance itself is normally part of the frontier, as a leaf or as alive, so it
    // must be dropped before the reachability check.
    lastActivityInstances.remove(gatewayInstance);
    Iterator it2 = lastActivityInstances.iterator();
    while (it2.hasNext()) {
      Object activityInstance = it2.next();
      Object activityType = getActivityType(activityInstance);
      Activity activityModel = bpManager.getActivityTypeModel(activityType);
      if (!activityModel.getReachableActivities().contains(gatewayModel)) {
        it2.remove();
      }
    }
    return lastActivityInstances.isEmpty();
  }
  
  /**
   * Returns the first frontier instance of the process whose model equals joinGatewayModel, or
   * null. Because the frontier is a HashSet, which of several matching instances is returned is
   * unspecified.
   */
  public Object getJoinGatewayInstance(Object activityInstance, Activity joinGatewayModel) throws RTXException {
    Object processInstance = getProcessInstance(activityInstance);
    Object firstActivityInstance = getProcessFirstActivityInstance(processInstance);
    Set lastActivityInstances = findLastActivityInstances(firstActivityInstance, new HashSet());
    Iterator it = lastActivityInstances.iterator();
    while(it.hasNext()) {
      Object lastActivityInstance = it.next();
      Object lastActivityType = getActivityType(lastActivityInstance);
      Activity activityModel = bpManager.getActivityTypeModel(lastActivityType);
      if (activityModel.equals(joinGatewayModel)) {
        return lastActivityInstance;
      }
    }
    return null;
  }

  /**
   * Returns the first linked activity instance whose model is a start event, or null if there is
   * none. With several start event instances, the collection's iteration order decides.
   */
  private Object getProcessFirstActivityInstance(Object processInstance)
      throws RTXException {
    Collection activityInstances = getConnectedObjects(processInstance,
        "processInstance2ActivityInstances");
    Iterator it = activityInstances.iterator();
    while (it.hasNext()) {
      Object activityInstance = it.next();
      Object activityType = getActivityType(activityInstance);
      Activity activity = bpManager.getActivityTypeModel(activityType);
      if (activity.isStartEvent()) {
        return activityInstance;
      }
    }
    return null;
  }
  
  /**
   * Acts only when the event model follows an "exclusiveeventgateway" and the event instance is
   * linked to an instance of such a gateway. It then cancels scheduled jobs for every other event
   * instance leaving that gateway instance, disconnects them and deletes them, so only the fired
   * branch remains. If either link is missing it returns without changes.
   */
  public void evaluateEventGateway(Object eventInstance, Activity eventModel, Session session) throws RTXException {
    boolean eventGatewayFound = false;
    Iterator it = eventModel.getPreviousActivities().iterator();
    while(it.hasNext()) {
      Activity activity = (Activity)it.next();
      if ("exclusiveeventgateway".equals(activity.getType())) {
        eventGatewayFound = true;
        break;
      }
    }
    if (!eventGatewayFound) {
      return;
    }
    Object gtwInstance = null;
    Collection previousInstances = getConnectedObjects(eventInstance,
        "nextActivityInstance2PreviousActivityInstances");
    it = previousInstances.iterator();
    while(it.hasNext()) {
      Object prevInstance = it.next();
      Activity prevModel = bpManager.getActivityTypeModel(getActivityType(prevInstance));
      if ("exclusiveeventgateway".equals(prevModel.getType())) {
        gtwInstance = prevInstance;
        break;
      }
    }
    if (gtwInstance == null) {
      return;
    }
    // Copied into a new set so the current event can be removed and siblings disconnected while
    // this set is iterated.
    Set gtwEventInstances = new HashSet(getConnectedObjects(gtwInstance, "previousActivityInstance2NextActivityInstances"));
    gtwEventInstances.remove(eventInstance);
    
    Scheduler scheduler = executionCtx.getScheduler();
    
    for (Iterator i = gtwEventInstances.iterator(); i.hasNext();) {
      Object gtwEventInstance = i.next();
      // remove pending timer if necessary
      scheduler.cancelActivityJobs(bpManager.getActivityTypeModel(getActivityType(gtwEventInstance)), gtwEventInstance);
      // delete instance
      disconnect(gtwInstance, gtwEventInstance, "previousActivityInstance2NextActivityInstances");
      // Flushes the disconnect before the delete, so the link removal is written ahead of the
      // deletion of the instance.
      session.flush();
      session.delete(gtwEventInstance);
    }
    // Writes the deletions before returning; it also runs when there were no siblings to delete.
    session.flush();
  }

  /**
   * Walks depth-first forward over next-instance links within the same process instance,
   * collecting leaves plus every visited instance whose status is alive. For example, Start→A→B
   * with A alive and B a leaf gives {A, B}. The visited set stops shared or cyclic paths from
   * being walked twice.
   */
  private Set findLastActivityInstances(Object activityInstance, Set visitedActivities)
      throws RTXException {
    
    if (visitedActivities.contains(activityInstance)) {
      // Reached only on recursive calls, because top-level callers pass a fresh set, and the
      // result is only merged with addAll, so this immutable set is never modified.
      return SetUtils.EMPTY_SET;
    }
    
    Object processInstance = getProcessInstance(activityInstance);
    visitedActivities.add(activityInstance);
    Collection nextInstances = getConnectedObjects(activityInstance,
                                                         "previousActivityInstance2NextActivityInstances");
    Set result = new HashSet();
    if (!nextInstances.isEmpty()) {
      Iterator it = nextInstances.iterator();
      while(it.hasNext()) {
        Object nextInstance = it.next();
        // Next instances that belong to a different process instance are not followed.
        if (processInstance.equals(getProcessInstance(nextInstance))) {
          result.addAll(findLastActivityInstances(nextInstance, visitedActivities));
        }
      }
    } else {
      // Only an instance with no next instances at all counts as a leaf. An instance whose next
      // instances all belong to other processes adds nothing here and counts only if it is alive.
      result.add(activityInstance);
    }
    
    String activityStatus = (String)getAttributeValue(activityInstance, "activityInstanceStatus");
    if (StatusHandler.isAliveStatus(activityStatus)) {
      result.add(activityInstance);
    }
    
    return result;
  }

  /**
   * Reads the literal condition parameter, with the Parameter as first and an optional business
   * object property name as second, and turns its value into a string array. Each flow's condition
   * is split on "|", and the flow matches if any alternative matches any value. If no flow
   * matched, the model's default flow is used.
   */
  private Pair evaluateLiteralGateway(Object gatewayInstance, Map conditionParameters)
      throws RTXException {
    Object processInstance = getProcessInstance(gatewayInstance);
    
    Object gatewayActivityType = getActivityType(gatewayInstance);
    Activity gatewayModel = bpManager.getActivityTypeModel(gatewayActivityType);
    
    Pair pair = gatewayModel.getLiteralConditionParameter();
    if (pair == null) {
      throw new RTXException(
          new StringBuffer(
                               "Unable to find required input parameter of the literal gateway:")
              .append(gatewayActivityType).toString());
    }
    
    Parameter parameter = (Parameter) pair.first;
    BusinessObject bo = parameter.getBusinessObject();
    if (bo != null) {
      bo.assertMappingIsValid();
    }
    BusinessObject.Property boProperty = bo != null ? bo.getProperty((String) pair.second) : null;
    String type = parameter.getType();

    String[] paramValues = null;
    // Pool parameters are read through the parameters handler, and when a business object property
    // is named, its attribute type replaces the parameter type for comparison. Other parameters
    // come from conditionParameters by name. If conditionParameters is null, paramValues stays
    // null, so only the default flow can be chosen.
    if (parameter.isPoolParameter()) {
      Object value = null;
      if (boProperty != null) {
        boProperty.assertMappingIsValid();
        type = boProperty.attributeType;
        value = executionCtx.getParametersHandler().getBOPropertyValue(
                processInstance, gatewayInstance, parameter, boProperty, true);
      } else {
        value = executionCtx.getParametersHandler().getParameterValue(
            processInstance, gatewayInstance, parameter);
      }
      paramValues = BeanHelper.asStringArray(value);
      // remove any trailing zeros in decimals
      if ("float".equals(type) || "decimal".equals(type)) {
        for (int i = 0 ; i < paramValues.length; i++) {
          int dotIndex = paramValues[i].indexOf(".");
          if (dotIndex > 0) {
            // Each pass strips one trailing '0', which is exactly the character at e, so after
            // decrementing e still points at the new last character.
            for (int e = paramValues[i].length() - 1; e > dotIndex; e--) {
              char c = paramValues[i].charAt(e);
              if (c != '0') {
                break;
              }
              paramValues[i] = StringUtils.removeEnd(paramValues[i], "0");
            }
            paramValues[i] = StringUtils.removeEnd(paramValues[i], ".");
          }
        }
      }
    } else if (conditionParameters != null) {
      paramValues = BeanHelper.asStringArray(conditionParameters.get(parameter.getName()));
    }
    if (logDebugEnabled()) {
      String propName = "";
      if (boProperty != null) {
        propName = new StringBuffer().append(".")
            .append(getAttributeFieldName(boProperty.attributeId)).toString();
      }
      logDebug(new StringBuffer(String.valueOf(parameter.getName())).append(propName)
                   .append(" = ").append(ArrayUtils.toString(paramValues)).toString());
    }

    
    String nextActField = getRoleFieldName("previousSequenceFlow2NextActivityType");
    List seqFlowNames = new ArrayList();
    List nextActivities = new ArrayList();
    Iterator nItr = getNextSequenceFlow(gatewayActivityType).iterator();
    Object defaultSeqFlow = null;
    while (nItr.hasNext()) {
      Object seqFlow = nItr.next();
      // Flows with no matching connector in the process model are skipped entirely, and cannot
      // become the default either.
      FlowConnector flowConnector = getFlowConnector(gatewayModel, seqFlow);
      if (flowConnector == null) {
        continue;
      }
      
      // If several connectors are flagged default, the last one iterated is kept.
      if (flowConnector.isDefault()) {
        defaultSeqFlow = seqFlow;
      }
      
      if (!StringUtils.isBlank(flowConnector.getCondition())) {
        String[] values = StringUtils.split(flowConnector.getCondition(), "|");
        for ( int i = 0 ; i < values.length; i++ ) {
          if (compareValues(paramValues, values[i], type)) {
            seqFlowNames.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
            nextActivities.add(BeanHelper.getBeanProperty(seqFlow, nextActField, service));
            // Stops at the first matching alternative so each flow is added at most once.
            break;
          }
        }
      }
    }
    
    // The default flow is added only when no condition matched; it is never combined with
    // conditional matches.
    if (nextActivities.isEmpty() && defaultSeqFlow != null) {
      seqFlowNames.add(BeanHelper.asString(getAttributeValue(defaultSeqFlow, "sequenceFlowLabel")));
      nextActivities.add(getConnectedObject(defaultSeqFlow, "previousSequenceFlow2NextActivityType"));
    }
    
    return new Pair(seqFlowNames, nextActivities);
  }

  /**
   * Returns true when any parameter value, with null read as "" and then trimmed, equals the
   * trimmed condition literal. For type "boolean", both sides go through toBoolean and must be
   * non-null and equal; otherwise the text is compared ignoring case, so ["YES"] matches "yes". A
   * null or empty array is always false.
   */
  private boolean compareValues(String[] paramValues, String condValue, String type) {
    if (ArrayUtils.isEmpty(paramValues)) {
      return false;
    }
    for ( int i = 0 ; i < paramValues.length; i++ ) {
      String paramValue = StringUtils.defaultString(paramValues[i]).trim();
      condValue = StringUtils.defaultString(condValue).trim();
      if ("boolean".equals(type)) {
        Boolean b1 = toBoolean(paramValue);
        Boolean b2 = toBoolean(condValue);
        if (b1 != null && b2 != null && b1.equals(b2)) {
          return true;
        }
      } else if (paramValue.equalsIgnoreCase(condValue)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Every flow whose script returns Boolean.TRUE is selected, so several flows can be chosen here;
   * exclusivity is applied later by validate. The default flow is used only when none was
   * selected. A failing script aborts the whole evaluation with an RTXException.
   */
  private Pair evaluateExpressionGateway(Object gatewayInstance, Map conditionParameters)
      throws RTXException {
    Object processInstance = getProcessInstance(gatewayInstance);
    
    Object gatewayActivityType = getActivityType(gatewayInstance);
    Activity gatewayModel = bpManager.getActivityTypeModel(gatewayActivityType);
    
    List seqFlowNames = new ArrayList();
    List nextActivities = new ArrayList();
    Iterator nItr = getNextSequenceFlow(gatewayActivityType).iterator();
    Object defaultSeqFlow = null;
    while (nItr.hasNext()) {
      Object seqFlow = nItr.next();
      FlowConnector flowConnector = getFlowConnector(gatewayModel, seqFlow);
      if (flowConnector == null) {
        continue;
      }
      
      if (flowConnector.isDefault()) {
        defaultSeqFlow = seqFlow;
      }
      
      if (evaluateScript(gatewayModel, gatewayInstance, processInstance,
                              conditionParameters, flowConnector)) {
        seqFlowNames.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
        nextActivities.add(getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType"));
      }
    }
    
    if (nextActivities.isEmpty() && defaultSeqFlow != null) {
      seqFlowNames.add(BeanHelper.asString(getAttributeValue(defaultSeqFlow, "sequenceFlowLabel")));
      nextActivities.add(getConnectedObject(defaultSeqFlow, "previousSequenceFlow2NextActivityType"));
    }
    
    return new Pair(seqFlowNames, nextActivities);
  }

  /**
   * Maps a runtime sequence flow to its model connector using the source activity id and the
   * target activity type's activityTypeId. The callers treat a null result as a flow with no
   * connector and skip it.
   */
  public FlowConnector getFlowConnector(Activity sourceActivity,
      Object sequenceFlow) throws RTXException {
    Object targetActivityType = getConnectedObject(sequenceFlow,
        "previousSequenceFlow2NextActivityType");
    String targetId = BeanHelper.asString(getAttributeValue(targetActivityType,
        "activityTypeId"));
    return sourceActivity.getProcess().getFlowConnector(sourceActivity.getId(),
        targetId);
  }

  /**
   * Selects only flows whose connector is flagged default and evaluates no conditions. The lists
   * can be empty, and validate then rejects them.
   */
  private Pair getDefaultActivities(Object gatewayInstance)
      throws RTXException {
    Object gatewayActivityType = getActivityType(gatewayInstance);
    Activity gatewayModel = bpManager.getActivityTypeModel(gatewayActivityType);
    
    List names = new ArrayList();
    List nextActivities = new ArrayList();
    Iterator nItr = getNextSequenceFlow(gatewayActivityType).iterator();
    while (nItr.hasNext()) {
      Object seqFlow = nItr.next();
      FlowConnector flowConnector = getFlowConnector(gatewayModel, seqFlow);
      if (flowConnector == null) {
        continue;
      }
      
      if (flowConnector.isDefault()) {
        names.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
        nextActivities.add(getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType"));
      }
    }
    
    return new Pair(names, nextActivities);
  }

  private Pair evaluateGateway(Object gatewayInstance)
      throws RTXException {
    Object gatewayActivityType = getActivityType(gatewayInstance);
    
    List names = new ArrayList();
    List nextActivities = new ArrayList();
    Iterator it = getNextSequenceFlow(gatewayActivityType).iterator();
    while (it.hasNext()) {
      Object seqFlow = it.next();
      names.add(BeanHelper.asString(getAttributeValue(seqFlow, "sequenceFlowLabel")));
      nextActivities.add(getConnectedObject(seqFlow, "previousSequenceFlow2NextActivityType"));
    }
    
    return new Pair(names, nextActivities);
  }

  /**
   * A blank condition yields false without running anything. Otherwise every process parameter is
   * bound: business object parameters are wrapped as BOBean, and others come from
   * getParameterValue. conditionParameters are added afterwards, so they override process
   * parameters with the same name.
   */
  private boolean evaluateScript(Activity gatewayModel, Object gatewayInstance, Object processInstance, Map conditionParameters,
      FlowConnector flowConnector) throws RTXException {
    if (StringUtils.isBlank(flowConnector.getCondition())) {
      return false;
    }

    ParametersHandler parametersHandler = executionCtx.getParametersHandler();
    Map parameters = new HashMap();
    Iterator it = gatewayModel.getProcess().getParameters().iterator();
    while (it.hasNext()) {
      Parameter parameter = (Parameter) it.next();
      if (parameter.isBO()) {
        BusinessObject bo = parameter.getBusinessObject();
        Object[] bos = parametersHandler.getBusinessObjects(processInstance,
            gatewayInstance, parameter);
        if (bos != null) {
          for (int i = 0; i < bos.length; i++) {
            bos[i] = new BOBean(bos[i], bo, service);
          }
        }

        // A single business object is bound as a plain BOBean. An array of zero or of two or more
        // elements, or a null, is bound as it is; for example, two objects become a two-element
        // BOBean array.
        if ((bos == null) || (bos.length != 1)) {
          parameters.put(parameter.getName(), bos);
        } else {
          parameters.put(parameter.getName(), bos[0]);
        }
      } else {
        parameters.put(parameter.getName(),
            parametersHandler.getParameterValue(processInstance,
                gatewayInstance, parameter));
      }
    }
    
    if (conditionParameters != null) {
      parameters.putAll(conditionParameters);
    }

    try {
      // The script is taken from the shared registry by its condition text. Each call creates its
      // own instance through newInstance before binding properties.
      GroovyScript groovyScript = GroovyHelper.REGISTRY.getGroovyScript(
          flowConnector.getCondition(), GroovyHelper.CLASS_LOADER,libraryProvider);
      GroovyScriptInstance groovyObj = groovyScript.newInstance();
      groovyObj.setProperty("localContext", executionCtx.localCtx);
      groovyObj.setProperty("sessionContext", executionCtx.sessionCtx);
      groovyObj.setProperty("rtx", rtx);
      groovyObj.setProperty("log", service.getLog());
      groovyObj.setProperty("service", service);
      groovyObj.setProperty("activityModel", gatewayModel);
      groovyObj.setProperty("activityInstance", gatewayInstance);
      
      Iterator itr = parameters.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry) itr.next();
        String parameterName = (String) entry.getKey();
        if (logDebugEnabled()) {
          logDebug(new StringBuffer("Setting parameter: ").append(
              parameterName).append("=").append(entry.getValue())
              .toString());
        }
        // Each parameter is bound twice, with spaces replaced by underscores and in
        // ClassHelper.toValidFieldName form, so scripts can use either spelling. Because
        // parameters are bound after the fixed properties, a parameter named, say, "rtx" replaces
        // that binding.
        groovyObj.setProperty(StringUtils.replace(parameterName, " ",
                                          "_"), entry.getValue());
        groovyObj.setProperty(ClassHelper.toValidFieldName(parameterName), entry
            .getValue());
      }
      // Sessions left pending by the script through this ScriptDBAccess are committed after a
      // successful run, or rolled back before the failure is rethrown.
      ScriptDBAccess dbAccess = new ScriptDBAccess(groovyObj, true, service, executionCtx.localCtx);
      try {
        // A null or non-Boolean script result counts as false.
        boolean res = Boolean.TRUE.equals(groovyObj.run());
        dbAccess.commitAndClosePendingSessions();
        return res;
      } catch (Throwable e) {
        dbAccess.rollbackAndClosePendingSessions();
        throw e;
      }
    } catch (Throwable e) {
      // Any Throwable, errors included, is wrapped in an RTXException naming the flow connector.
      throw new RTXException(new StringBuffer(
                                                  "Unable to evaluate script for sequence flow '")
                                                  .append(flowConnector)
                                                  .append("'").toString(), e);
    }
  }
}
