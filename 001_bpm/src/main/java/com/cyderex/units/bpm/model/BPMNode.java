package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A model node of a BP document that other nodes refer to: it is registered by its id in the map
 * of its file (local) and by its UUID in the map of the whole model (global).
 */
public class BPMNode extends BPMElement {

	/** The node holding this one (the process of a lane, the lane of an activity, ...). */
	protected BPMNode parentNode;

	/** The nodes of the same file, by id. */
	protected final Map localMap;

	/** The nodes, roles and signals of the model, by UUID. */
	protected final Map globalMap;

	protected BPMNode(Element element, BPMNode parentNode, Map localMap, Map globalMap, RTXManager rtx) throws RTXException {
		super(element, rtx);
		this.parentNode = parentNode;
		this.localMap = localMap;
		this.globalMap = globalMap;
		localMap.put(getId(), this);
		// Nodes without a uuid of their own are reached by id only.
		if (!StringUtils.isBlank(getAttribute("uuid"))) {
			globalMap.put(getUUID(), this);
		}
	}

	/**
	 * The UUID of the node qualified by the UUID of its project, e.g. "p1.n3" for the node "n3" of
	 * the project "p1".
	 */
	public String getUUID() {
		return new StringBuffer(element.getDocument().getRootElement().valueOf("@uuid")).append(".")
				.append(getAttribute("uuid")).toString();
	}

	/**
	 * A node, role or signal of the model: by the UUID as given, else qualified by the UUID of this
	 * node's project. A blank UUID gives null.
	 */
	public Object getByUUID(String uuid) {
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		Object node = globalMap.get(uuid);
		if (node == null) {
			node = globalMap.get(new StringBuffer(element.getDocument().getRootElement().valueOf("@uuid")).append(".")
					.append(uuid).toString());
		}
		return node;
	}

	/** A node of the same file by its id, or null. */
	public BPMNode getNodeById(String id) {
		return (BPMNode) localMap.get(id);
	}

	public String getCode() {
		return getAttribute("code");
	}
}
