package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Builds the flow connectors of a process from the FlowConnector elements of its activities and
 * boundary events (the diagram connectors), and the logic connectors that the engine follows: a
 * chain of diagram connectors through link events (a throwlink leads to the catchlinks of the
 * same name) gives one virtual logic connector from its first source to its last target; every
 * other diagram connector is a logic connector of its own.
 */
public class FlowConnectorResolver {

	private final List diagramFlowConnectors = new ArrayList();
	private final List flowConnectors = new ArrayList();
	private final Map logicByDiagram = new HashMap();
	private final Map diagramByLogic = new HashMap();
	private final Map byKey = new HashMap();

	public FlowConnectorResolver(Process process, RTXManager rtx) throws RTXException {
		List activities = new ArrayList();
		for (Iterator it = process.getLanes().iterator(); it.hasNext();) {
			for (Iterator it2 = ((Lane) it.next()).getActivities().iterator(); it2.hasNext();) {
				Activity activity = (Activity) it2.next();
				activities.add(activity);
				activities.addAll(activity.getBoundaryEvents());
			}
		}
		for (Iterator it = activities.iterator(); it.hasNext();) {
			Activity source = (Activity) it.next();
			for (Iterator it2 = source.element.elementIterator("FlowConnector"); it2.hasNext();) {
				Element e = (Element) it2.next();
				BPMNode target = source.getNodeById(e.attributeValue("to"));
				if (!(target instanceof Activity)) {
					throw new RTXException("Invalid target '" + e.attributeValue("to") + "' of the flow connector '"
							+ e.attributeValue("id") + "' of '" + source + "'");
				}
				diagramFlowConnectors.add(new FlowConnector(e, source, (Activity) target, rtx));
			}
		}
		for (Iterator it = diagramFlowConnectors.iterator(); it.hasNext();) {
			FlowConnector fc = (FlowConnector) it.next();
			// connectors leaving a link event are reached through the chains that start before it
			if (isLinkEvent(fc.getSource())) {
				continue;
			}
			List chain = new ArrayList();
			chain.add(fc);
			collectChains(fc, chain, activities);
		}
	}

	private void collectChains(FlowConnector last, List chain, List activities) throws RTXException {
		if (!isLinkEvent(last.getTarget())) {
			FlowConnector first = (FlowConnector) chain.get(0);
			FlowConnector logic = chain.size() == 1 ? first : new FlowConnector(first, last);
			flowConnectors.add(logic);
			diagramByLogic.put(logic, Collections.unmodifiableList(new ArrayList(chain)));
			for (Iterator it = chain.iterator(); it.hasNext();) {
				logicByDiagram.put(it.next(), logic);
			}
			Activity source = logic.getSource();
			String eventId = null;
			if (source instanceof BoundaryEvent) {
				eventId = source.getShortId();
				source = ((BoundaryEvent) source).getActivity();
			}
			byKey.put(key(source.getId(), eventId, logic.getTarget().getId()), logic);
			return;
		}
		// a throwlink goes on at the catchlinks of its name, a catchlink along its connectors
		List next = new ArrayList();
		if ("throwlink".equals(last.getTarget().getType())) {
			for (Iterator it = activities.iterator(); it.hasNext();) {
				Activity a = (Activity) it.next();
				if ("catchlink".equals(a.getType()) && a.getName().equals(last.getTarget().getName())) {
					next.addAll(a.getOutgoingFlowConnectors());
				}
			}
		} else {
			next.addAll(last.getTarget().getOutgoingFlowConnectors());
		}
		for (Iterator it = next.iterator(); it.hasNext();) {
			FlowConnector fc = (FlowConnector) it.next();
			if (!chain.contains(fc)) {
				chain.add(fc);
				collectChains(fc, chain, activities);
				chain.remove(chain.size() - 1);
			}
		}
	}

	private static boolean isLinkEvent(Activity activity) {
		// link events have their type from the constructor on
		return "throwlink".equals(activity.getType()) || "catchlink".equals(activity.getType());
	}

	private static String key(String sourceId, String eventId, String targetId) {
		return sourceId + "|" + eventId + "|" + targetId;
	}

	/** The logic connectors. */
	public List getFlowConnectors() {
		return flowConnectors;
	}

	/** The connectors of the diagram. */
	public List getDiagramFlowConnectors() {
		return diagramFlowConnectors;
	}

	/** The diagram connectors that a logic connector stands for (itself, unless it is virtual). */
	public Collection getDiagramFlowConnectors(FlowConnector logicFlowConnector) {
		Collection c = (Collection) diagramByLogic.get(logicFlowConnector);
		return c != null ? c : Collections.EMPTY_LIST;
	}

	/** The logic connector that a diagram connector is part of. */
	public FlowConnector getLogicFlowConnector(FlowConnector diagramFlowConnector) {
		return (FlowConnector) logicByDiagram.get(diagramFlowConnector);
	}

	/**
	 * The logic connector from the activity sourceId (from its boundary event of short id eventId,
	 * when given) to the activity targetId, or null.
	 */
	public FlowConnector getFlowConnector(String sourceId, String eventId, String targetId) {
		return (FlowConnector) byKey.get(key(sourceId, eventId, targetId));
	}
}
