/*
 * Builds the runtime model of one pool of a process document from its dom4j element. The
 * constructor reads the pool's roles, parameters and lanes, ordering the latter two by the pool's
 * order attributes. postInit then initializes lanes and flow connectors, collects start
 * activities, sets the rollbackable flag and pairs measurements. linkedProcess lets every activity
 * and connector link back to the process. startEvents, startTimers, startConditionals and vars
 * stay null until postInit runs, so their getters need it called first. Activities passed to
 * registerActivity are kept both in one flat list and grouped by type.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Process extends BPMNode {
	
	public static final String INSTANCE_NAME = "${processName} # ${processId}";
	private final String baseUUID;
	private List parameters;
	private Map parameterMap;
	private List lanes;
	private Map elementMappingMap;
	private List startEvents;
	private List startTimers;
	private List startConditionals;
	private FlowConnectorResolver flowConnectorResolver;
	private List roles;
	private boolean localized;
	private MultiValueMap elementsByType;
	private List activities;
	private List vars;
	private boolean rollbackable;
	private String distributionModuleId;
	private String distributionPolicy;
	
	public Process(Element pool, Map elementMappingMap, Map localMap, Map globalMap, RTXManager rtxManager)
		throws RTXException {
		super(pool, null, localMap, globalMap, rtxManager);
		this.elementsByType = new MultiValueMap();
		this.activities = new ArrayList();
		// The root's baseUUID attribute is used, or the root uuid when that is empty, followed by
		// the pool uuid; with baseUUID empty, root uuid "P" and pool uuid "X" the result is "P.X".
		this.baseUUID = (new StringBuffer(String.valueOf(StringUtils.defaultIfEmpty(
			element.getDocument().getRootElement().valueOf("@baseUUID"), 
			element.getDocument().getRootElement().valueOf("@uuid"))))
			.append(".").append(getAttribute("uuid"))).toString();
		this.elementMappingMap = elementMappingMap;
		localized = "true".equals(pool.getDocument().getRootElement()
			.valueOf("@localized"));
		Map elementMapping = (Map)elementMappingMap.get(getId());
		// A non-blank webModelId gets a trailing dot and a missing one becomes "", so it can be
		// used directly as a prefix: "web" and module "mod" give "web.mod".
		String webModelId = (String)(elementMapping != null ? elementMapping
			.get("webModelId") : null);
		if (!StringUtils.isBlank(webModelId))
			webModelId = (new StringBuffer(String.valueOf(webModelId)))
				.append('.').toString();
		webModelId = StringUtils.defaultString(webModelId);
		distributionPolicy = StringUtils.defaultIfEmpty(
			getAttribute("distributionPolicy"), "default");
		// A custom policy is downgraded to "default" for prototypes; otherwise the module id comes
		// from the element mapping, and distributionModuleId stays null when there is no mapping.
		if ("custom".equals(distributionPolicy))
			if (isPrototype())
				distributionPolicy = "default";
			else if (elementMapping != null) {
				distributionModuleId = (String)elementMapping
					.get("distributionModuleId");
				if (!StringUtils.isBlank(distributionModuleId))
					distributionModuleId = (new StringBuffer(String
						.valueOf(webModelId))).append(distributionModuleId)
						.toString();
			}
		roles = new ArrayList();
		String roleRefs = getAttribute("roles");
		// Role references are space separated UUIDs; any reference that getByUUID cannot resolve
		// aborts construction, and repeated references are kept once.
		String idRefs[] = StringUtils.split(roleRefs, " ");
		for (int i = 0; i < idRefs.length; i++) {
			Role roleModel = (Role)getByUUID(idRefs[i]);
			if (roleModel == null)
				throw new RTXException((new StringBuffer(
					"Invalid role '")).append(idRefs[i]).append("' on pool '")
					.append(getName()).append("[").append(getId()).append("]")
					.append("'").toString());
			if (!roles.contains(roleModel))
				roles.add(roleModel);
		}
		roles = makeUnmodifiable(roles);
		parameters = new ArrayList();
		parameterMap = new HashMap();
		// Parameters named in parameterOrder come first in that order, then the second loop
		// appends every remaining Parameter element in document order; each one is indexed under
		// both its name and its UUID.
		String parameterRefs = pool.valueOf("@parameterOrder");
		idRefs = StringUtils.split(parameterRefs, " ");
		for (int i = 0; i < idRefs.length; i++) {
			Element e = (Element)pool.selectSingleNode((new StringBuffer(
				"Parameters/Parameter[@id = '")).append(idRefs[i]).append("']")
				.toString());
			if (e != null) {
				Parameter param = new Parameter(e, this, localMap, globalMap,
					rtxManager);
				parameters.add(param);
				parameterMap.put(param.getName(), param);
				parameterMap.put(param.getUUID(), param);
			}
		}
		for (Iterator i = element.selectNodes("Parameters/Parameter").iterator(); i
			.hasNext();) {
			Element e = (Element)i.next();
			if (!ArrayUtils.contains(idRefs, e.valueOf("@id"))) {
				Parameter param = new Parameter(e, this, localMap, globalMap,
					rtxManager);
				parameters.add(param);
				parameterMap.put(param.getName(), param);
				parameterMap.put(param.getUUID(), param);
			}
		}
		parameters = makeUnmodifiable(parameters);
		lanes = new ArrayList();
		// Lanes follow the same two-pass ordering as parameters: listed ids first, then unlisted
		// Lane children in document order.
		String laneIdRefs = pool.valueOf("@laneOrder");
		String laneIds[] = StringUtils.split(laneIdRefs, " ");
		for (int i = 0; i < laneIds.length; i++) {
			String laneId = laneIds[i];
			Element laneElement = (Element)pool
				.selectSingleNode((new StringBuffer("Lane[@id = '"))
					.append(laneId).append("']").toString());
			if (laneElement != null)
				lanes.add(new Lane(laneElement, this, localMap, globalMap, rtxManager));
		}
		for (Iterator i = element.elementIterator("Lane"); i.hasNext();) {
			Element laneElement = (Element)i.next();
			if (!ArrayUtils.contains(laneIds, laneElement.valueOf("@id")))
				lanes.add(new Lane(laneElement, this, localMap, globalMap, rtxManager));
		}
		lanes = makeUnmodifiable(lanes);
		// The resolver is created only after all lanes exist.
		flowConnectorResolver = new FlowConnectorResolver(this, rtxManager);
	}

	/**
	 * Lanes are initialized before flow connectors, and each connector is initialized before its
	 * diagram connectors; any failure is rethrown naming the lane or connector.
	 */
	public void postInit() throws RTXException {
		for (Iterator i = lanes.iterator(); i.hasNext();) {
			Lane lane = (Lane)i.next();
			try {
				lane.postInit();
			} catch (Exception e) {
				throw new RTXException((new StringBuffer(
					"Unable to initialize lane '")).append(lane).append("'")
					.toString(), e);
			}
		}
		for (Iterator i = flowConnectorResolver
			.getFlowConnectors().iterator(); i.hasNext();) {
			FlowConnector flowConnector = (FlowConnector)i.next();
			try {
				flowConnector.postInit();
				for (Iterator j = flowConnectorResolver
					.getDiagramFlowConnectors(flowConnector).iterator(); j
					.hasNext();)
					((FlowConnector)j.next()).postInit();
			} catch (Exception e) {
				throw new RTXException((new StringBuffer(
					"Unable to initialize flowconnector '")).append(flowConnector)
					.append("'").toString(), e);
			}
		}
		// Start events with manual execution are left out of startEvents, while every start timer
		// and start conditional is kept.
		startEvents = new ArrayList();
		startTimers = new ArrayList();
		startConditionals = new ArrayList();
		for (Iterator iterator = lanes.iterator(); iterator.hasNext();) {
			Lane lane = (Lane)iterator.next();
			for (Iterator iterator1 = lane.getActivities().iterator(); iterator1
				.hasNext();) {
				Activity activity = (Activity)iterator1.next();
				String type = activity.getType();
				if ("startevent".equals(type)) {
					if (!activity.isManualExecution())
						startEvents.add(activity);
				} else if ("starttimer".equals(type)) {
					startTimers.add(activity);
				} else if ("startconditional".equals(type))
					startConditionals.add(activity);
				// The |= keeps rollbackable true once any activity in any lane has a non-blank
				// rollback policy.
				rollbackable |= !StringUtils.isBlank(activity
					.getRollbackPolicy());
			}

		}

		startTimers = makeUnmodifiable(startTimers);
		startConditionals = makeUnmodifiable(startConditionals);
		// measurements indexed both by qualified uuid and by id
		Map statisticsIndex = new HashMap();
		String rootUUID = element.getDocument().getRootElement().valueOf("@uuid");
		// The "//Measurement" path searches the whole document, not just this pool; a measurement
		// without uuid is keyed as the root uuid plus a trailing dot.
		for (Iterator i = element.selectNodes("//Measurement").iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			statisticsIndex.put((new StringBuffer(String.valueOf(rootUUID)))
				.append(".")
				.append(e.attributeValue("uuid", "")).toString(), e);
			statisticsIndex.put(e.attributeValue("id", ""), e);
		}

		// pair each Stop measurement with its Start measurement
		vars = new ArrayList();
		// Each measurement element sits in the map twice, under its qualified uuid and under its
		// id, so the LinkedHashSet removes duplicates; without it every Stop would yield two
		// variables. Since both keys are indexed, a Stop's start attribute may name its Start
		// either by id or by qualified uuid.
		for (Iterator i = new LinkedHashSet(statisticsIndex.values()).iterator(); i.hasNext();) {
			Element e = (Element)i.next();
			if ("Stop".equals(e.attributeValue("type"))) {
				Element eStart = (Element)statisticsIndex.get(e
					.attributeValue("start"));
				if (eStart != null)
					vars.add(new MeasurementVariable(eStart, e, this));
			}
		}

		vars = Collections.unmodifiableList(vars);
	}

	/**
	 * Activities across all lanes are linked before the flow connectors.
	 */
	public void linkedProcess() throws RTXException {
		for (Iterator i = lanes.iterator(); i.hasNext();) {
			Lane lane = (Lane)i.next();
			for (Iterator j = lane.getActivities().iterator(); j.hasNext();) {
				Activity activity = (Activity)j.next();
				activity.linkProcess();
			}
		}
		for (Iterator i = flowConnectorResolver
			.getFlowConnectors().iterator(); i.hasNext();)
			((FlowConnector)i.next()).linkProcess();

	}

	/**
	 * The defaultName attribute wins; otherwise the placeholder template INSTANCE_NAME is returned
	 * unexpanded.
	 */
	public String getInstanceName() {
		return StringUtils.defaultIfEmpty(getAttribute("defaultName"),
			INSTANCE_NAME);
	}

	public List getParameters() {
		return parameters;
	}

	/**
	 * Looks the id up as a parameter name or UUID, and as a last resort qualifies it with the
	 * project uuid: id "p1" in project "P" is tried as "P.p1".
	 */
	public Parameter getParameterModel(String id) {
		Parameter parameterModel = (Parameter)parameterMap.get(id);
		if (parameterModel != null)
			return parameterModel;
		parameterModel = (Parameter)parameterMap.get(id);
		if (parameterModel != null)
			return parameterModel;
		else
			return (Parameter)parameterMap.get((new StringBuffer(String
				.valueOf(getProjectUUID()))).append(".").append(id).toString());
	}

	public List getLanes() {
		return lanes;
	}

	public String getDistributionPolicy() {
		return distributionPolicy;
	}

	public String getDistributionModuleId() {
		return distributionModuleId;
	}

	public List getMeasurementVariables() {
		return vars;
	}

	public List getFlowConnectors() {
		return flowConnectorResolver.getFlowConnectors();
	}

	public List getDiagramFlowConnectors() {
		return flowConnectorResolver.getDiagramFlowConnectors();
	}

	public Collection getDiagramFlowConnectors(FlowConnector logicFlowConnector) {
		return flowConnectorResolver.getDiagramFlowConnectors(logicFlowConnector);
	}

	public FlowConnector getLogicFlowConnector(FlowConnector diagramFlowConnectorModel) {
		return flowConnectorResolver.getLogicFlowConnector(diagramFlowConnectorModel);
	}

	/**
	 * Delegates with a null event id.
	 */
	public FlowConnector getFlowConnector(String sourceId, String targetId) {
		return flowConnectorResolver.getFlowConnector(sourceId, null, targetId);

	}

	public FlowConnector getFlowConnector(String sourceId, String eventId, String targetId) {
		return flowConnectorResolver.getFlowConnector(sourceId, eventId, targetId);
	}

	public List getStartTimers() {
		return startTimers;
	}

	public List getStartEvents() {
		return startEvents;
	}

	public Collection getStartConditionals() {
		return startConditionals;
	}

	/**
	 * Only the part before the first colon is used as the key ("a:b" becomes "a"); an id starting
	 * with a colon is used unchanged.
	 */
	protected Map getElementMapping(String elementId) {
		if (elementId.indexOf(":") > 0)
			elementId = StringUtils.substringBefore(elementId, ":");
		return (Map)elementMappingMap.get(elementId);
	}

	public boolean isLocalized() {
		return localized;
	}

	/**
	 * Localized processes return the bundle key in place of the text.
	 */
	public String getDescription() {
		if (isLocalized())
			return getDescriptionBundleKey();
		else
			return super.getDescription();
	}

	public String getFilePath() {
		return element.getDocument().getRootElement()
			.valueOf("@filePath");
	}

	public String getProjectUUID() {
		return element.getDocument().getRootElement()
			.valueOf("@uuid");
	}

	public String getBaseUUID() {
		return baseUUID;
	}

	/**
	 * An empty versionName attribute is returned as null.
	 */
	public String getVersionName() {
		return StringUtils.defaultIfEmpty(
			element.getDocument().getRootElement()
				.valueOf("@versionName"), null);
	}

	public String getVersionDate() {
		return element.getDocument().getRootElement()
			.valueOf("@versionDate");
	}

	/**
	 * Returns "name:date" when a version name exists, e.g. "v1:" followed by the date, otherwise
	 * just the date.
	 */
	public String getVersion() {
		String date = getVersionDate();
		String name = getVersionName();
		if (!StringUtils.isBlank(name))
			return (new StringBuffer(String.valueOf(name))).append(":")
				.append(date).toString();
		else
			return date;
	}

	public boolean isVersioned() {
		return !StringUtils.isBlank(getVersionName());
	}

	public List getRoles() {
		return roles;
	}

	protected void registerActivity(Activity activity) {
		elementsByType.put(activity.getType(), activity);
		activities.add(activity);
	}

	/**
	 * An unknown type gives an empty collection; a known one gives an unmodifiable view of the
	 * activities registered for it.
	 */
	public Collection getActivitiesByType(String type) {
		Collection res = elementsByType.getCollection(type);
		if (res == null)
			res = CollectionUtils.EMPTY_COLLECTION;
		else
			res = CollectionUtils.unmodifiableCollection(res);
		return res;
	}

	public List getActivities() {
		return activities;
	}

	public boolean isRollbackable() {
		return rollbackable;
	}

	public String toString() {
		return (new StringBuffer(String.valueOf(getName()))).append("[id:")
			.append(getId()).append("][uuid:").append(getUUID())
			.append("][version:").append(getVersion()).append("]").toString();
	}

}
