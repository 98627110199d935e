/*
 * Builds the in-memory model of one process activity (task, subprocess, event or gateway) from a
 * dom4j element. The constructor reads condition parameters, module ids prefixed with the web
 * model id from the process's element mapping, distribution and rollback policies, boundary
 * events, a first type taken from the tag table, and triggers. postInit then refines the type
 * against what the process can resolve (message targets, signals, manual predecessors), settles
 * the execution kind, builds couplings and the input/output parameter lists, and registers the
 * activity with its process. registerFlowConnector fills the incoming and outgoing connector
 * collections, from which previous, next and reachable activities are computed lazily and cached.
 * postInit's predecessor check reads those connectors, and linkProcess reads the type that
 * postInit may have changed.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * 流程中活动的模型。
 * 活动可以是任务、子流程、事件（开始、结束或中间事件）或网关，
 * 其属性从BPM元素及对应的映射信息中读取。
 */
public class Activity extends BPMNode {

	/*
	 * 元素标签名到活动类型的映射；映射为null的标签按"intermediate"类型处理。
	 */
	protected final static Map TAG_TYPE_MAPPING = new HashMap();
	/**
	 * Tag names of direct child elements that the constructor turns into BoundaryEvent models.
	 */
	protected final static Set BOUNDARY_EVENT_TAGS = new HashSet();
	/**
	 * Types for which postInit sets execution to "service" when the constructor left it null.
	 */
	protected final static Set SERVICE_TYPES = new HashSet();
	/**
	 * These three sets back isStartEvent, isEndEvent, isGateway and getStartEventTypes.
	 */
	protected final static Set START_EVENT_TYPES = new HashSet();
	protected final static Set END_EVENT_TYPES = new HashSet();
	protected final static Set GATEWAY_TYPES = new HashSet();
	
	/**
	 * Returns null both for unknown tags and for the unsupported tags mapped to null below; the
	 * constructor and postInit turn either case into "intermediate".
	 */
	public static String getType(String tagName) {
		return (String)TAG_TYPE_MAPPING.get(tagName);
	}

	static {
		// Task
		TAG_TYPE_MAPPING.put("Task", "task");              
		TAG_TYPE_MAPPING.put("Subprocess", "subprocess");
		// StartEvent
		TAG_TYPE_MAPPING.put("StartEvent", "startevent");        //none event
		TAG_TYPE_MAPPING.put("StartSignal", "startsignal");         //signal event
		TAG_TYPE_MAPPING.put("StartTimer", "starttimer");          //timer  event
		TAG_TYPE_MAPPING.put("StartConditional", "startconditional"); //condition event
		// EndEvent
		TAG_TYPE_MAPPING.put("EndEvent", "endevent");          //none event
		TAG_TYPE_MAPPING.put("EndMessage", "endmessage");          //message event 
		TAG_TYPE_MAPPING.put("EndSignal", "endsignal");          //signal event
		TAG_TYPE_MAPPING.put("EndTerminate", "endterminate");        //terminate event
		TAG_TYPE_MAPPING.put("EndError", "enderror");     //error event 
		TAG_TYPE_MAPPING.put("EndCancel", "endcancel");        //cancel event 
		// Gateway
		TAG_TYPE_MAPPING.put("ExclusiveGateway", "exclusivegateway");
		TAG_TYPE_MAPPING.put("InclusiveGateway", "inclusivegateway");
		TAG_TYPE_MAPPING.put("ParallelGateway", "parallelgateway");
		TAG_TYPE_MAPPING.put("ExclusiveEventGateway", "exclusiveeventgateway");
		TAG_TYPE_MAPPING.put("ComplexGateway", "complexgateway");
		// Although listed with the gateways, "startmessage" is also in START_EVENT_TYPES, so
		// isStartEvent counts it.
		TAG_TYPE_MAPPING.put("StartMessage", "startmessage");
		// Intermediate events
		TAG_TYPE_MAPPING.put("IntermediateEvent", "intermediate"); //none event
		TAG_TYPE_MAPPING.put("IntermediateThrowingMessage", "throwmessage");//Intermediate message sending events (throwing)
		TAG_TYPE_MAPPING.put("IntermediateCatchingMessage", "catchmessage"); //Intermediate message receiving event (catching)
		TAG_TYPE_MAPPING.put("IntermediateThrowingSignal", "throwsignal");  //Intermediate signaling events (throwing)
		TAG_TYPE_MAPPING.put("IntermediateCatchingSignal", "catchsignal"); //Intermediate signaling events (catching)
		TAG_TYPE_MAPPING.put("IntermediateCatchingTimer", "catchtimer");   //Intermediate-timed events (boundary or embedded)
		TAG_TYPE_MAPPING.put("IntermediateThrowingLink", "throwlink");   //link事件
		TAG_TYPE_MAPPING.put("IntermediateCatchingLink", "catchlink");
		TAG_TYPE_MAPPING.put("IntermediateCatchingConditional", "catchconditional"); //Intermediate-conditional event (boundary or embedded) 
		//error,cancel
		TAG_TYPE_MAPPING.put("IntermediateCatchingError", "catcherror"); //Intermediate-error event (boundary only) 
		TAG_TYPE_MAPPING.put("IntermediateCatchingCancel", "catchcancel"); //Intermediate-cancel event (boundary only)
		// 不支持的BPMN2.0
		TAG_TYPE_MAPPING.put("StartMultiple", null);                    //Multiple start events
		TAG_TYPE_MAPPING.put("IntermediateThrowingMultiple", null);     //Multiple intermediate events(throwing)
		TAG_TYPE_MAPPING.put("IntermediateCatchingMultiple", null);     //Multiple intermediate events(catching)
		TAG_TYPE_MAPPING.put("IntermediateCatchingCompensation", null); //Intermediate-compensation event (boundary only)
		TAG_TYPE_MAPPING.put("IntermediateThrowingCompensation", null); //Throw compensation
		TAG_TYPE_MAPPING.put("EndCompensation", null);      //Compensation end event
		TAG_TYPE_MAPPING.put("EndMultiple", null);          //Multiple end events

		// Only catching events are collected as boundary events; a nested IntermediateCatchingLink
		// or any throwing event is not.
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingSignal");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingTimer");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingMessage");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingConditional");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingError");
		BOUNDARY_EVENT_TAGS.add("IntermediateCatchingCancel");
		
		SERVICE_TYPES.add("startsignal");
		SERVICE_TYPES.add("starttimer");
		SERVICE_TYPES.add("startmessage");
		// Because "intermediate" is here, a plain intermediate event that postInit does not turn
		// into a start event ends up with service execution.
		SERVICE_TYPES.add("intermediate");
		SERVICE_TYPES.add("catchtimer");
		SERVICE_TYPES.add("catchconditional");
		SERVICE_TYPES.add("throwmessage");
		SERVICE_TYPES.add("catchmessage");
		SERVICE_TYPES.add("throwsignal");
		SERVICE_TYPES.add("catchsignal");
		SERVICE_TYPES.add("catcherror");
		SERVICE_TYPES.add("catchcancel");
		// Types not in this set (task, startevent, startconditional, exclusive and inclusive
		// gateways) take their execution from the execution attribute instead.
		SERVICE_TYPES.add("endevent");
		SERVICE_TYPES.add("endmessage");
		SERVICE_TYPES.add("endsignal");
		SERVICE_TYPES.add("endterminate");
		SERVICE_TYPES.add("enderror");
		SERVICE_TYPES.add("endcancel");
		SERVICE_TYPES.add("parallelgateway");
		SERVICE_TYPES.add("exclusiveeventgateway");
		SERVICE_TYPES.add("complexgateway");
		SERVICE_TYPES.add("subprocess");

		START_EVENT_TYPES.add("startevent");
		START_EVENT_TYPES.add("startmessage");
		START_EVENT_TYPES.add("startsignal");
		START_EVENT_TYPES.add("starttimer");
		START_EVENT_TYPES.add("startconditional");

		END_EVENT_TYPES.add("endevent");
		END_EVENT_TYPES.add("endmessage");
		END_EVENT_TYPES.add("endsignal");
		END_EVENT_TYPES.add("endterminate");
		END_EVENT_TYPES.add("enderror");
		END_EVENT_TYPES.add("endcancel");

		GATEWAY_TYPES.add("exclusivegateway");
		GATEWAY_TYPES.add("inclusivegateway");
		GATEWAY_TYPES.add("parallelgateway");
		GATEWAY_TYPES.add("exclusiveeventgateway");
		GATEWAY_TYPES.add("complexgateway");
	}
	
	/**
	 * Set from the tag in the constructor and recomputed, then possibly changed, in postInit.
	 */
	private String type;//活动类型
	/**
	 * The constructor sets this only for link events and for manualExecution; postInit fills in
	 * the rest when it is still null.
	 */
	private String execution;//执行类型定义
	private List conditionParameters;//网关的条件参数
	private List inputCoupling;//包含活动的输入参数耦合
	private List outputCoupling;//包含活动的输出参数耦合
	/**
	 * Incoming connectors are a set, so a connector registered twice counts once; outgoing ones
	 * keep registration order and duplicates.
	 */
	private Set incomingFlowConnectors = new HashSet();//传入流连接器的列表
	private List outgoingFlowConnectors = new ArrayList();//传出流连接器的列表
	/**
	 * These three caches stay null until their getter is first called and are never reset, so
	 * connectors registered later are not reflected.
	 */
	private List previousActivities;//前一个活动列表
	private List nextActivities;//下一个活动列表
	private List reachableActivities;//可达活动列表

	private String activityModuleId;//与活动相关联的模块的Id
	private String conditionalModuleId;//与条件事件相关联的模块的Id
	private String distributionPolicy;//分配策略
	private String distributionModuleId;//自定义分配策略使用的模块Id
	private String rollbackPolicy;
	private String rollbackModuleId;
	private List triggers;//触发器列表
	private List boundaryEvents;//与活动关联的边界事件的列表
	private LinkedProcess linkedProcess;//关联的流程

	private Set incomingLinkedProcesses;//链接到此活动的流程
	private Signal signal;//与活动关联的信号模型
	/**
	 * Keyed by signal parameter name; one name can map to several parameter nodes.
	 */
	private MultiValueMap signalParametersCoupling;//与活动相关联的信号参数的来源映射

	private List inputs;//活动的输入参数列表
	private List outputs;//用户可编辑的活动输出参数列表

	/**
	 * 使用指定的元素构造Activity Model实例
	 * @param element Activity元素属性
	 * @param parentNode 父节点
	 * @param localMap 本地Urn映射
	 * @param globalMap 全局Urn映射
	 * @param rtx RTX Manager的引用
	 * @throws RTXException 任何发生的错误
	 */
	protected Activity(Element element, BPMNode parentNode, Map localMap, Map globalMap, RTXManager rtx) throws RTXException {
		super(element, parentNode, localMap, globalMap, rtx);
		// May be null when the process has no mapping for this id; every use below checks for
		// that.
		Map elementMapping = getProcess().getElementMapping(getId());
		conditionParameters = new ArrayList();
		// Ids in the space-separated parameters attribute are looked up in the whole process; ids
		// that resolve to nothing are skipped.
		String[] params = StringUtils.split(getAttribute("parameters"), " ");

		for (int i = 0; i < params.length; ++i) {
			Parameter parameterModel = (Parameter)getProcess().getNodeById(params[i]);
			if (parameterModel != null) {
				conditionParameters.add(parameterModel);
			}
		}

		// Nested Parameter child elements are appended after the referenced ones, each built with
		// this activity as parent.
		for (Iterator iterator = element.elementIterator("Parameter"); iterator.hasNext(); conditionParameters.add(new Parameter((Element)iterator.next(), this, localMap, globalMap, rtx))) {
			;
		}
		conditionParameters = makeUnmodifiable(conditionParameters);
		// A web model id becomes a prefix with a trailing dot, e.g. "web1" with module "m2" gives
		// "web1.m2"; with none, defaultString turns null into "" so the prefix adds nothing.
		String webModelId = (String)((elementMapping != null) ? elementMapping.get("webModelId") : null);
		if (!(StringUtils.isBlank(webModelId))) {
			webModelId = new StringBuffer()
				.append(webModelId)
				.append('.').toString();
		}
		webModelId = StringUtils.defaultString(webModelId);
		// The moduleId attribute wins over the mapping's activityModuleId.
		this.activityModuleId = getAttribute("moduleId");
		if (StringUtils.isBlank(this.activityModuleId) && (elementMapping != null)) {
			this.activityModuleId = ((String)elementMapping.get("activityModuleId"));
		}
		// An empty id is turned into null so getActivityModuleId never returns "" and only a real
		// id gets the prefix.
		this.activityModuleId = StringUtils.defaultIfEmpty(this.activityModuleId, null);
		if (!(StringUtils.isBlank(this.activityModuleId))) {
			this.activityModuleId = new StringBuffer()
				.append(webModelId)
				.append(this.activityModuleId).toString();
		}
		// Prototypes never get a conditional module id, which postInit later uses to downgrade
		// conditional events.
		if (!(isPrototype())) {
			this.conditionalModuleId = ((elementMapping != null) ? (String)elementMapping.get("conditionalModuleId") : null);
			if (!(StringUtils.isBlank(this.conditionalModuleId))) {
				this.conditionalModuleId = new StringBuffer()
					.append(webModelId)
					.append(this.conditionalModuleId).toString();
			}
		}
		// Policy falls back from the attribute to the lane's policy and then to "default"; getLane
		// casts the parent to Lane here.
		this.distributionPolicy = StringUtils.defaultIfEmpty(getAttribute("distributionPolicy"), 
			getLane().getDistributionPolicy());
		this.distributionPolicy = StringUtils.defaultIfEmpty(this.distributionPolicy, "default");
		// For "custom", prototypes drop back to "default"; others use the mapping's module id with
		// the prefix, else the lane's module id as it stands.
		if ("custom".equals(this.distributionPolicy)) {
			if (isPrototype()) {
				this.distributionPolicy = "default";
			} else {
				if (elementMapping != null) {
					this.distributionModuleId = ((String)elementMapping.get("distributionModuleId"));
					if (!(StringUtils.isBlank(this.distributionModuleId))) {
						this.distributionModuleId = new StringBuffer()
							.append(webModelId)
							.append(this.distributionModuleId).toString();
					}
				}
				this.distributionModuleId = StringUtils.defaultIfEmpty(this.distributionModuleId, 
					getLane().getDistributionModuleId());
			}
		}
		// Rollback settings are read only when the parent is a Lane; otherwise both fields stay
		// null.
		if ((parentNode instanceof Lane)) {
			this.rollbackPolicy = StringUtils.defaultIfEmpty(getAttribute("rollbackPolicy"), null);
			// Unlike distribution, a custom rollback module id comes only from the mapping, with
			// no lane fallback.
			if ("custom".equals(this.rollbackPolicy)) {
				if (elementMapping != null) {
					this.rollbackModuleId = ((String)elementMapping.get("rollbackModuleId"));
				}
				if (!(StringUtils.isBlank(this.rollbackModuleId))) {
					this.rollbackModuleId = new StringBuffer()
						.append(webModelId)
						.append(this.rollbackModuleId).toString();
				}
			}
		}
		this.boundaryEvents = new ArrayList();
		
		// Only direct children are scanned, so boundary events nested deeper are not found.
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element eventElement = (Element)iterator.next();
			if (BOUNDARY_EVENT_TAGS.contains(eventElement.getName())) {
				this.boundaryEvents.add(new BoundaryEvent(eventElement, this, localMap, globalMap, rtx));
			}
		}
		
		this.boundaryEvents = makeUnmodifiable(this.boundaryEvents);
		// Tags absent from the table or mapped to null both become "intermediate".
		this.type = StringUtils.defaultIfEmpty((String)TAG_TYPE_MAPPING.get(element.getName()), "intermediate");

		// Link events are fixed to service here because postInit returns early for them and never
		// sets execution.
		if ((this.type.equals("throwlink")) || (this.type.equals("catchlink"))) {
			this.execution = "service";
		} else if ("manualExecution".equals(getAttribute("execution"))) {
			// Set before postInit runs anywhere, so previousAllManual can see a predecessor's
			// manual execution even if that predecessor's postInit has not run yet.
			this.execution = "manual";
		}
		try {
			this.triggers = new ArrayList();
			for (Iterator iterator = element.elementIterator("Trigger"); iterator.hasNext(); ) {		
				this.triggers.add(new Trigger((Element)iterator.next(), rtx));
			}
			// Timer and conditional events get one extra Trigger built from the activity itself,
			// after those read from Trigger child elements.
			if (("catchtimer".equals(this.type)) 
					|| ("catchconditional".equals(this.type)) 
					|| ("startconditional".equals(this.type))) {
				this.triggers.add(new Trigger(this, rtx));
			}
			this.triggers = makeUnmodifiable(this.triggers);
		} catch (Exception e) {
			throw new RTXException(new StringBuffer().append("Unable to configure triggers for the activity '")
					.append(this)
					.append("'").toString(), e);
	    }
	}

	/**
	 * 初始化后调用：确定活动的最终类型和执行方式，
	 * 并读取参数耦合、信号参数耦合以及输入输出参数。
	 */
	
	protected void postInit() throws RTXException {
			// Recomputing from the tag means a repeated call starts from the raw type rather than
			// an earlier refinement; execution is not recomputed if already set.
			this.type = StringUtils.defaultIfEmpty((String)TAG_TYPE_MAPPING.get(this.element.getName()), "intermediate");

			// Link events get no couplings, parameter lists or process registration, so their
			// inputs and outputs stay null.
			if ((this.type.equals("throwlink")) || (this.type.equals("catchlink")))
				return;
			String targetUUID = getAttribute("targetId");
			// A non-manual intermediate event whose incoming chain is all manual becomes a user
			// start event; one with no incoming connectors at all also qualifies, since
			// previousAllManual then returns true.
			if ("intermediate".equals(this.type)) {
				if ((!("manual".equals(this.execution))) && (previousAllManual(this))) {
					this.type = "startevent";
					this.execution = "user";
				}
			} else if ("endmessage".equals(this.type)) {
				// A message event whose target resolves neither by the targetId UUID nor by the
				// MessageFlow/@to id is downgraded, so linkProcess later creates no LinkedProcess
				// for it.
				if ((getByUUID(targetUUID) == null) && (getNodeById(this.element.valueOf("MessageFlow/@to")) == null))
					this.type = "endevent";
			} else if ("throwmessage".equals(this.type)) {
				if ((getByUUID(targetUUID) == null) && (getNodeById(this.element.valueOf("MessageFlow/@to")) == null)) {
					this.type = "intermediate";
				}
			} else if ("subprocess".equals(this.type)) {
				// A subprocess with no resolvable target becomes a user task, which also keeps
				// linkProcess from linking it.
				if (getByUUID(targetUUID) == null) {
					this.type = "task";
					this.execution = "user";
				}
			} else if (("startsignal".equals(this.type)) || ("endsignal".equals(this.type)) || ("throwsignal".equals(this.type)) || ("catchsignal".equals(this.type)))
			{
				// The signal is resolved by the UUID in the signal attribute; an unresolved one
				// becomes Signal.BLANK, so these four types always end with a non-null signal.
				this.signal = ((Signal)getByUUID(getAttribute("signal")));

				if (this.signal == null)
					this.signal = Signal.BLANK;
			} else if (("startconditional".equals(this.type)) && (this.conditionalModuleId == null) && (StringUtils.isBlank(getExpression()))) {
				this.type = "startevent";
				this.execution = (getProcess().isVersioned() ? "service" : "user");
			} else if (("catchconditional".equals(this.type)) && ("true".equals(getAttribute("customModule"))) && (this.conditionalModuleId == null)) {
				this.type = "intermediate";
			}
			if (this.execution == null) {
				if (SERVICE_TYPES.contains(this.type)) {
					this.execution = "service";
				} else {
					// Strips the suffix, e.g. "userExecution" becomes "user"; a missing attribute
					// falls back to "user".
					this.execution = StringUtils.removeEnd(getAttribute("execution"), "Execution");
					this.execution = StringUtils.defaultIfEmpty(this.execution, "user");
				}
			}
			
			this.inputCoupling = new ArrayList();
			// Couplings are built only for activities without a signal; signal activities keep
			// empty lists and use signalParametersCoupling instead.
			if (this.signal == null) {
				try {
					Element elem;
					Parameter targetParameter;
					for (Iterator iterator = this.element.elementIterator("InputCoupling"); iterator.hasNext();) {
						elem = (Element)iterator.next();

						// For input coupling the target is this activity's parameter found by
						// UUID, while the source is a process parameter found by id.
						targetParameter = (Parameter)getByUUID(elem.valueOf("@target"));

						// With a source id the coupling is parameter-to-parameter with an indexed
						// flag; otherwise the literal sourceValue is coupled to the target.
						if (!(StringUtils.isBlank(elem.valueOf("@source")))) {
							Parameter sourceParameter = (Parameter)getProcess().getNodeById(elem.valueOf("@source"));
							boolean indexed = "true".equals(elem.valueOf("@indexed"));
							this.inputCoupling.add(new Coupling(sourceParameter, targetParameter, indexed));
 						} else {
							this.inputCoupling.add(new Coupling(elem.valueOf("@sourceValue"), targetParameter));
					      }
					}
				} catch (Exception e) {
					// Failures, including a node that is not a Parameter, are wrapped with the
					// activity named through toString.
					throw new RTXException(new StringBuffer().append("Unable to initialize the input coupling of the activity '")
							.append(this)
							.append("'").toString(), e);
				}
			}
			this.inputCoupling = makeUnmodifiable(this.inputCoupling);

			this.outputCoupling = new ArrayList();
			if (this.signal == null) {
				try {
					Element elem;
					Parameter sourceParameter;
					for (Iterator iterator = this.element.elementIterator("OutputCoupling"); iterator.hasNext(); ) {
						elem = (Element)iterator.next();
						// Output coupling reverses the lookups: the target is a process parameter
						// by id and the source is this activity's parameter by UUID.
						Parameter targetParameter = (Parameter)getProcess().getNodeById(elem.valueOf("@target"));

						if (!(StringUtils.isBlank(elem.valueOf("@source")))) {
							sourceParameter = (Parameter)getByUUID(elem.valueOf("@source"));
							boolean indexed = "true".equals(elem.valueOf("@indexed"));
							this.outputCoupling.add(new Coupling(sourceParameter, targetParameter, indexed));
				        } else {
							this.outputCoupling.add(new Coupling(elem.valueOf("@sourceValue"), targetParameter));
					    }
					}
				        } catch (Exception e) {	
				        	throw new RTXException(new StringBuffer().append("Unable to initialize the output coupling of the activity '")
							.append(this)
							.append("'").toString(), e);
				        }
				}
			this.outputCoupling = makeUnmodifiable(this.outputCoupling);
			
			// Boundary events are post-initialised after this activity's own type and execution
			// are settled and before it registers with the process.
			for (Iterator iterator = this.boundaryEvents.iterator(); iterator.hasNext(); ) {
					Activity eventModel = (Activity)iterator.next();
					eventModel.postInit();
			}

			if (this.signal != null) {
			    this.signalParametersCoupling = new MultiValueMap();
				// A BLANK signal still registers this activity as a recipient, whatever its signal
				// type, but gets no parameter couplings.
				if (this.signal == Signal.BLANK) {
					this.signal.registerRecipientActivity(this);
				} else if (("startsignal".equals(this.type)) || ("catchsignal".equals(this.type))) {
					this.signal.registerRecipientActivity(this);

					for (Iterator i = this.element.elementIterator("OutputCoupling"); i.hasNext(); ) {
						Element coupling = (Element)i.next();
						Signal.SignalParameter sp = this.signal.getParameter(coupling.valueOf("@sourceSignalParameter"));

						if (sp != null) {
							this.signalParametersCoupling.put(sp.name, getNodeById(coupling.valueOf("@target")));
						}
					}
				} else if (("endsignal".equals(this.type)) || ("throwsignal".equals(this.type))) {
					for (Iterator i = this.element.elementIterator("InputCoupling"); i.hasNext(); ) {
						Element coupling = (Element)i.next();
						Signal.SignalParameter sp = this.signal.getParameter(coupling.valueOf("@targetSignalParameter"));
						if (sp != null) {
							this.signalParametersCoupling.put(sp.name, getNodeById(coupling.valueOf("@source")));
						}
					}
				}
			}
			getProcess().registerActivity(this);
			// LinkedHashSets keep first-seen document order and drop duplicates; every resolved
			// parameter is an input, editable ones are also outputs.
			Set inputSet = new LinkedHashSet();
			Set outputSet = new LinkedHashSet();
			// The XPath union selects SimpleParameters/SimpleParameter elements and direct
			// BusinessObjectParameter children.
			Iterator i = this.element.selectNodes("SimpleParameters/SimpleParameter|BusinessObjectParameter").iterator();
	        while (i.hasNext()) {
	        	Element param = (Element)i.next();
	        	Parameter parameterModel = (Parameter)getProcess().getNodeById(param.valueOf("@parameter"));
	        	if (parameterModel != null) {
	        		
	        		// A parameter counts as editable when its own editPolicy starts with
	        		// "Editable" or any child element's does.
	        		if (param.valueOf("@editPolicy").startsWith("Editable") || 
	        				param.selectSingleNode("*[starts-with(@editPolicy, 'Editable')]") != null) {
	        				outputSet.add(parameterModel);
	        		}
	        		inputSet.add(parameterModel);
	            }
	         }
	         // Condition parameters are appended to inputs after the listed ones but never added
	         // to outputs.
	         if ((this.conditionParameters != null) && (!(this.conditionParameters.isEmpty()))) {
	        	 inputSet.addAll(this.conditionParameters);
	         }
			
	         // Copied into new lists so the exposed views do not depend on the sets.
	         this.inputs = Collections.unmodifiableList(new ArrayList(inputSet));
	         this.outputs = Collections.unmodifiableList(new ArrayList(outputSet));
			
	}
	
	
	
	/**
	 * 为子流程和消息活动创建关联的流程模型。
	 */
	protected void linkProcess() throws RTXException {
		// Run after postInit, activities downgraded there no longer match these types and get no
		// linked process.
		if (("subprocess".equals(this.type)) 
				|| ("endmessage".equals(this.type)) 
				|| ("throwmessage".equals(this.type))) {
			this.linkedProcess = new LinkedProcess(this, this.rtx);
		}
	}

	/**
	 * 注册一个链接到此活动的流程。
	 * @param linkedProcess 链接到此活动的流程
	 */
	protected void registerIncomingLinkedProcess(LinkedProcess linkedProcess) {
		// Created lazily, so getIncomingLinkedProcesses returns null until the first registration;
		// the LinkedHashSet keeps order and ignores repeats.
		if (this.incomingLinkedProcesses == null) {
			this.incomingLinkedProcesses = new LinkedHashSet();
		}
		this.incomingLinkedProcesses.add(linkedProcess);
	}

	/**
	 * 判断直到开始事件为止的所有前驱活动是否都是手动执行。
	 */
	private boolean previousAllManual(Activity target) {
		return previousAllManual(target, new HashSet());
	}

	/**
	 * Walks backwards through incoming connectors; any non-manual source gives false, and start
	 * events are checked but not walked past. Example: start A (manual) to task B (manual) to X
	 * gives true; if A were user, false. A revisited activity returns true so cycles end.
	 */
	private boolean previousAllManual(Activity target, Set visitedActivities) {
		if (!(visitedActivities.add(target))) {
			return true;
		}
		Set flowConnectors = target.getIncomingFlowConnectors();

		for (Iterator iterator = flowConnectors.iterator(); iterator.hasNext(); ) {
			FlowConnector flowConnector = (FlowConnector)iterator.next();
			Activity source = flowConnector.getSource();
			if (!("manual".equals(source.getExecution()))) {
				return false;
			}
			if (source.isStartEvent())
				continue;
			if (!(previousAllManual(source, visitedActivities))) {
				return false;
			}
		}

		return true;
	}
    /**
     * 将流连接器注册为此活动的传出或传入连接器
     * @param flowConnector 流连接器模型
     */
	protected void registerFlowConnector(FlowConnector flowConnector) {
		// The two checks are independent, so a connector from this activity to itself lands in
		// both collections.
		if (this == flowConnector.getSource()) {
			this.outgoingFlowConnectors.add(flowConnector);
		}
		if (this == flowConnector.getTarget()) {
			this.incomingFlowConnectors.add(flowConnector);
		}
	}
	
	/**
	 * 获取活动的BPM元素的标签名。
	 * @return 元素的标签名
	 */
	public String getRealType() {
		return this.element.getName();
	}
	
	/**
	 * 返回活动类型。
	 * @return 活动类型
	 */
	public String getType() {
		return this.type;
	}
	
	/**返回类型的执行活动(“manual”, “service”, “user”，等等)*/
	public String getExecution() {
		return this.execution;
	}
	
	/**
	 * 判断活动是否异步执行（asyncExec属性）
	 * @return true，如果异步执行
	 */
	public boolean isAsynchronousExecution() {
		return "true".equals(getAttribute("asyncExec"));
	}
	
	/**确定这是否是一个服务活动*/
	public boolean isServiceExecution() {
		return "service".equals(getExecution());
	}
	/**确定这是否是一个用户活动*/
	public boolean isUserExecution() {
		return "user".equals(getExecution());
	}
	/**确定这是否是一个手动活动*/
	public boolean isManualExecution() {
		return "manual".equals(getExecution());
	}
	  
	/**
	 * 确定是否是链接事件（catchlink或throwlink）
	 * @return true，如果这是一个链接事件
	 */
	public boolean isLinkEvent() {
	    if ("catchlink".equals(this.type) || "throwlink".equals(this.type))
	    	return true;
		else
			return false;
	}
	
	/**
	 * 确定如果这个活动事件网关
	 * @return true，如果这是一个网关
	 */
	public boolean isGateway() {
		return GATEWAY_TYPES.contains(this.type);
	}
	/**
	 * 确定如果这个活动是一个独占网关
	 * @return true，如果这是一个网关
	 */
	public boolean isExclusiveGateway() {
		// Inclusive gateways are counted here too, along with exclusive and event-based ones.
		if (("exclusivegateway".equals(this.type)) 
				|| ("exclusiveeventgateway".equals(this.type)) 
				|| ("inclusivegateway".equals(this.type))) {
			return true;
		}
		return false;
	}
	/**
	 * 确定当前活动是否是汇聚网关，即并行或包容网关且传出流连接器不超过一个。
	 */
	public boolean isJoinGateway() {
		// Example: a parallel gateway with one outgoing connector is a join, with two it is not;
		// zero outgoing also counts as a join.
		if (("parallelgateway".equals(this.type)) 
				|| ("inclusivegateway".equals(this.type))) 
			if (getOutgoingFlowConnectors().size() <= 1){
			        return true;
		     }
		return false;
	}
	
	public boolean isLiteralGateway() {
		// Only exclusive or inclusive gateways with service execution qualify, and conditionType
		// is compared ignoring case.
		if ((isGateway()) && (isServiceExecution()) && (("exclusivegateway".equals(this.type)) 
				|| ("inclusivegateway".equals(this.type)))) {
			return "literal".equalsIgnoreCase(getAttribute("conditionType"));
		}
		return false;
	}

	public boolean isExpressionGateway() {
		if ((isGateway()) && (isServiceExecution()) && (("exclusivegateway".equals(this.type)) 
				|| ("inclusivegateway".equals(this.type)))) {
			return "expression".equalsIgnoreCase(getAttribute("conditionType"));
		}
		return false;
	}
	
	/**
	 * 确定是否是一个开始事件
	 * @return 如果是true，则
	 */
	public boolean isStartEvent() {
		return START_EVENT_TYPES.contains(getType());
	}
	/**
	 *确定是否是一个结束事件
	 *@return 如果是true，则
	 */
	public boolean isEndEvent() {
		return END_EVENT_TYPES.contains(getType());
	}
	
	/**
	 * 确定是否是中间事件
	 * @return true，如果这是一个服务活动且不是开始、结束事件或任务
	 */
	public boolean isIntermediateEvent() {
		// Any service activity that is not a start event, end event or task counts, so service
		// gateways and subprocesses also return true.
		if (isServiceExecution()) {
			if (!(isStartEvent()) && !(isEndEvent()) && !("task".equals(getType())))
				return true;
			else{
		    	return false;
			}
		 }else{
			return false;
		}
	}
	
	public boolean isEmbeddedSubprocess() {
		return "true".equals(getAttribute("embedded"));
	}
	public boolean isLinkedProcessActivity() {
		// Same three types as linkProcess, but true whether or not a linked process was actually
		// created.
		if (("subprocess".equals(this.type)) 
				|| ("endmessage".equals(this.type)) 
				|| ("throwmessage".equals(this.type)))
			return true;
		else{
			return false;
		}
	}
	
	/**获取活动实例名称（defaultName属性）
	 * @return 活动实例的名称
	 */
	public String getInstanceName() {
		return getAttribute("defaultName");
	}
	
	/**
	 * 获取排序编号，即活动的X坐标
	 * @return 排序编号
	 */
	public Double getSortNumber() {
		// A missing or non-numeric gr:x gives 0.
		return new Double(getX());
	}
	/**
	 *获取父节点活动，也就是车道<br>
	 * 相关联的
	 * @return 包含活动的车道<br>
	 */
	public Lane getLane() {
		// Requires the parent to be a Lane; getProcess and the constructor's policy lookups go
		// through this cast.
		return (Lane)this.parentNode;
	}
	
	  /**获取包含此活动的车道所在的流程。
	  * @return 包含这个车道的过程
	  */
	public Process getProcess() {
		return getLane().getProcess();
	}
	
	/**
	 * 获取与活动关联的模块Id（带有Web模型Id前缀）
	 * @return 模块Id，没有时为null
	 */
	public String getActivityModuleId() {
		return this.activityModuleId;
	}
	
	/**
	 * 获取条件事件使用的模块Id
	 * @return 条件模块Id
	 */
	public String getConditionalModuleId() {
		return this.conditionalModuleId;
	}
	
	/**
	 * 获取活动的分配策略（未定义时继承车道的策略）
	 * @return 分配策略
	 */
	public String getDistributionPolicy() {
		return this.distributionPolicy;
	}
	/**
	 * 获取自定义分配策略使用的模块Id
	 * @return 自定义分配策略的模块Id
	 */
	public String getDistributionModuleId() {
		return this.distributionModuleId;
	}
	
	
    public String getRollbackPolicy() {
		return this.rollbackPolicy;
	}

	public String getRollbackModuleId() {
		return this.rollbackModuleId;
	}
    
    /**
     * 获取活动的输入耦合列表
     * @return 包含在活动的耦合列表。
     */    
	public List getInputCoupling() {
		return this.inputCoupling;
	}
	/**
	 * 获取活动的输出耦合列表
	 * @return 包含在活动中的耦合的列表
	 */
	public List getOutputCoupling() {
		return this.outputCoupling;
	}
	/**
	 * 获取活动的条件参数列表
	 * @return 条件参数列表<br>
	 */
	public List getConditionParameters() {
		return this.conditionParameters;
	}
	/**
	 * 获取输入参数的列表模型<br>
	 * （输入/条件参数）
	 * @return 有关输入参数模型的列表
	 */
	public List getInputs() {
		return this.inputs;
	}
	/**获取用户可编辑的输出参数列表
	 * @return 包含用户可以编辑的输出参数列表
	 */
	public List getOutputs() {
		return this.outputs;
	}
	
	 /**返回第一个条件参数和propertyParameters属性中最后一个"."之后的属性名。
	  * 没有条件参数时返回null。
	  * @return 使用参数和属性名称的一对
	  */
	public Pair getLiteralConditionParameter() {
		// The first condition parameter is paired with the text after the last dot, e.g.
		// "order.customer.name" gives "name"; with no dot the property is null.
		if ((this.conditionParameters != null) && (!(this.conditionParameters.isEmpty()))) {
			Object parameterModel = this.conditionParameters.get(0);

			String property = StringUtils.defaultIfEmpty(
					StringUtils.substringAfterLast(getAttribute("propertyParameters"), "."), null);

			return new Pair(parameterModel, property);
		}
		return null;
	}
	 /**获取活动的传入流连接器（只读）
	  * @return 组流连接器
	  */
	public Set getIncomingFlowConnectors() {
		// Read-only views over the live collections, so later registrations remain visible through
		// them.
		return SetUtils.unmodifiableSet(this.incomingFlowConnectors);
	}
	/**
	 * 获取活动的传出流连接器（只读）
	 * @return 列表流连接器
	 */
	public List getOutgoingFlowConnectors() {
		return ListUtils.unmodifiableList(this.outgoingFlowConnectors);
	}
	 /**
	   * 计算并返回活动列表之前<br>
	   * 当前活动
	 * @return 只读列表<br>
	 */
	public List getPreviousActivities() {
		// Each incoming connector is mapped to its logical connector, and the LinkedHashSet merges
		// connectors that map to the same one.
		if (this.previousActivities == null) {
			this.previousActivities = new ArrayList();
			Set fcs = new LinkedHashSet();

			for (Iterator iterator = getIncomingFlowConnectors().iterator(); iterator.hasNext(); ) {
				FlowConnector connectorModel = (FlowConnector)iterator.next();
				fcs.add(getProcess().getLogicFlowConnector(connectorModel));
			}

			for (Iterator iterator = fcs.iterator(); iterator.hasNext(); ) {
				FlowConnector flowConnector = (FlowConnector)iterator.next();
				BPMNode source = flowConnector.getSource();

				// A flow leaving a boundary event is credited to the activity that owns the event.
				if (source instanceof BoundaryEvent) {
					source = ((BoundaryEvent)source).getActivity();
				}
				this.previousActivities.add(source);
			}
			this.previousActivities = makeUnmodifiable(this.previousActivities);
		}
		return this.previousActivities;
	}
	 /**
	   * 计算并返回当前活动之后的活动列表
	   * 只读列表。
	  */
	public List getNextActivities() {
		if (this.nextActivities == null) {
			this.nextActivities = new ArrayList();
			Set fcs = new LinkedHashSet();

			// Targets are taken as they are, with no boundary-event substitution as done for
			// previous activities.
			for (Iterator iterator = getOutgoingFlowConnectors().iterator(); iterator.hasNext();fcs.add(getProcess().getLogicFlowConnector((FlowConnector)iterator.next())));
			for (Iterator iterator = fcs.iterator(); iterator.hasNext();this.nextActivities.add(((FlowConnector)iterator.next()).getTarget()));

			this.nextActivities = makeUnmodifiable(this.nextActivities);
		}
		return this.nextActivities;
	}
	  /**获取活动的触发器列表
	   * @return 触发器列表<br>
	*@see Trigger
	   */
	public List getTriggers() {
		return this.triggers;
	}
	
	  /**获取轮询频率（pollingFrequency属性，默认为10）
	 * @return 轮询频率
	  */
	public int getPollingFrequency() {
		// A missing or non-numeric value gives 10.
		return NumberUtils.toInt(getAttribute("pollingFrequency"), 10);
	}
	
	  /**
	   * 返回与活动关联的流程模型
	   *
	   * @return 关联的流程模型，如果没有则为null<br>
	   */
	public LinkedProcess getLinkedProcessModel() {
		return this.linkedProcess;
	}
	
	  /**获取链接到此活动的所有流程
	   * @return 链接到此活动的流程，没有时为null<br>
	*@see LinkedProcess
	   */
	public Set getIncomingLinkedProcesses() {
		return (this.incomingLinkedProcesses == null) ? null : SetUtils.unmodifiableSet(this.incomingLinkedProcesses);
	}
	
	   /**获取与当前活动关联的边界事件列表
	 * @return 边界事件列表<br>
	 */
	public List getBoundaryEvents() {
		return this.boundaryEvents;
	}
	
	 /**按标识检索边界事件
	 * @param eventId 边界事件的id
	 * @return 边界事件模型，否则为null
	  */
	public BoundaryEvent getBoundaryEventById(String eventId) {
		// Looks up any node by id and casts it; an unknown id gives null.
		return (BoundaryEvent)getNodeById(eventId);
	}
	
	/**
	 * 获得此活动的第一个错误边界事件
	 * @return 第一个错误边界事件，没有时为null<br>
	*@see BoundaryEvent
	 */
	public BoundaryEvent getBoundaryErrorEvent() {
		// Returns the first match in document order of the boundary event elements.
		for (Iterator iterator = this.boundaryEvents.iterator(); iterator.hasNext(); ) {
			BoundaryEvent eventModel = (BoundaryEvent)iterator.next();
			
			if ("catcherror".equals(eventModel.getType())) {
				return eventModel;
			}
		}

		return null;
	}
	
	 /**获取此活动的第一个取消边界事件
	 * @return 第一个取消边界事件，没有时为null
	 */
	public BoundaryEvent getBoundaryCancelEvent() {
		for (Iterator iterator = this.boundaryEvents.iterator(); iterator.hasNext(); ) {
			BoundaryEvent eventModel = (BoundaryEvent)iterator.next();
			
			if ("catchcancel".equals(eventModel.getType())) {
				return eventModel;
			}
		}
		return null;
	}
	
	 /**
	  * 获取当前活动的表达式
	  *（通常是网关的条件）
	 * @return 为活动表达
	 */
	public String getExpression() {
		// dom4j's valueOf yields "" when there is no Expression child.
		return this.element.valueOf("Expression");
	}
	  /**返回活动的保存策略；未定义时依次继承车道和流程的策略，默认为"none"
	  * @return 活动的保存策略
	  */
	public String getSavePolicy() {
		String savePolicy = getAttribute("savePolicy");
		// Blank counts as undefined at each level, e.g. activity "" and lane "full" gives "full".
		if (StringUtils.isBlank(savePolicy)) {
			savePolicy = getLane().getAttribute("savePolicy");
		}
		if (StringUtils.isBlank(savePolicy)) {
			savePolicy = getProcess().getAttribute("savePolicy");
		}
		savePolicy = StringUtils.defaultIfEmpty(savePolicy, "none");

		return savePolicy;
	}
	 
	  /**返回活动的离开策略；未定义时依次继承车道和流程的策略，默认为"reset"
	  * @return 一个活动离开政策
	 */
	public String getLeavePolicy() {
		String leavePolicy = getAttribute("leavePolicy");
		if (StringUtils.isBlank(leavePolicy)) {
			leavePolicy = getLane().getAttribute("leavePolicy");
		}
		if (StringUtils.isBlank(leavePolicy)) {
			leavePolicy = getProcess().getAttribute("leavePolicy");
		}
		leavePolicy = StringUtils.defaultIfEmpty(leavePolicy, "reset");

		return leavePolicy;
	}
	/**从当前活动可达的活动列表
	* @return 所有可达活动的列表
	 */
	public List getReachableActivities() {
		// Computed once and cached; the result never includes this activity itself, even when a
		// cycle leads back to it.
		if (this.reachableActivities == null) {
			this.reachableActivities = makeUnmodifiable(
					getReachableActivities(this, new HashSet()));
		}
		return this.reachableActivities;
	}
	
	 /**
	   * 递归计算当前活动的可达活动
	   *
	* @param activityModel 当前访问的活动<br>
	 * @param visitedActivities 已访问活动的集合
	 * @return 可达活动列表<br>
	  */
	@SuppressWarnings({ "unchecked"})
	private List getReachableActivities(Activity activityModel, Set visitedActivities) {
		// Depth-first walk in which the visited set lists each reachable activity once, in order
		// of first visit.
		if (visitedActivities.contains(activityModel)) {
			return ListUtils.EMPTY_LIST;
		}
		visitedActivities.add(activityModel);

		List result = new ArrayList();
		if (activityModel != this) {
			result.add(activityModel);
		}
		for (Iterator iterator = activityModel.getNextActivities().iterator(); iterator.hasNext(); ) {
			Activity reachableActivity = (Activity)iterator.next();

			// Skipping this activity stops the walk from re-entering the start of the search
			// through a loop.
			if (reachableActivity != this) {
				result.addAll(getReachableActivities(reachableActivity, visitedActivities));
			}
		}
		return result;
	}
	 /**获取与活动关联的信号模型
	  * @return 关联的信号模型，如果没有则为null
	 */
	public Signal getSignal() {
		return this.signal;
	}
	
	/**获取与给定信号参数名称耦合的参数列表
	 * @param signalParameterName 信号参数的名称
	 * @return 耦合的参数列表，没有信号时为null
	 */
	public List getSignalParameterCoupling(String signalParameterName) {
		if (this.signalParametersCoupling != null) {
			// MultiValueMap returns null for a name with no mapping.
			return (List)this.signalParametersCoupling.getCollection(signalParameterName);
		}
		return null;
	}
	/**获取X坐标
	 * @return 这个活动的x坐标
	 */
	public int getX() {
		// A missing or non-numeric coordinate gives 0.
		return NumberUtils.toInt(getAttribute("gr:x"));
	}
	/**
	 * 获取Y坐标
	 * @return 这个活动的y坐标
	 */
	public int getY() {
		return NumberUtils.toInt(getAttribute("gr:y"));
	}
	
	  /**流程本地化时返回描述的资源键，否则返回基本描述
	  * @return 活动描述
	  */
	public String getDescription() {
		// For a localized process the resource key is returned instead of the description text.
		if (getProcess().isLocalized()) {
			return getDescriptionBundleKey();
		}
		return super.getDescription();
	}
	  /**
	   * 活动是否支持REST调用（restInvocation属性）
	  * @return 属性的值
	  */
	public boolean supportRESTInvocation() {
		return "true".equals(getAttribute("restInvocation"));
	}
	

	/**
	 * 活动是否支持SOAP调用（soapInvocation属性）
	  * @return 属性的值
	   */
	public boolean supportSOAPInvocation() {
		return "true".equals(getAttribute("soapInvocation"));
	}
	   /**
	    * 获取活动模型的字符串表示
	   * @return 字符串表示
	    */
	public String toString() {
		// Example output: "Approve[id:a1][exec:user][type:task]".
		return new StringBuffer().append(getName())
		    .append("[id:").append(getId()).append("]")
			.append("[exec:").append(getExecution()).append("]")
			.append("[type:").append(getType()).append("]").toString();
	}
	
	
	/**
	 * 获取所有开始事件类型
	 * @return 开始事件类型数组
	 */
	public static String[] getStartEventTypes() {
		// Order follows HashSet iteration, not the order in which types were added.
		return (String[])START_EVENT_TYPES.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}
}
