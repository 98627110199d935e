/*
 * Builds an in-memory process model from a descriptor element. initialize reads the Localized
 * flag, loads business objects, then reads each Model child, loading roles, signals and BPM files
 * as XML resources under "bpm/". Each BPM document is rewritten in place (embedded subprocesses
 * lifted into their own pools, groups flattened) before each of its pools becomes a Process.
 * Roles, signals and processes all share globalMap, and the processes of one file also share one
 * mapping table and one objIdsMap. Processes are resolved in a second phase, postInit on all of
 * them and then linkedProcess on all of them, after every file of that Model has been read.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.commons.dom.FastDocumentFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.units.bpm.core.BPManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * The model of a BPMN document.
 * 
 */
public class BPModel {
	/**
	 * Used only by getWebMLType; types absent from the map pass through unchanged.
	 */
	static private final Map TYPE_CONVERSION_MAP = new HashMap();

	static {
	    TYPE_CONVERSION_MAP.put("file", "blob");
	    TYPE_CONVERSION_MAP.put("float", "decimal");
	    TYPE_CONVERSION_MAP.put("businessObject", "string");
	}

	private Element descr;
	private BPManager bpManager;

	/**
	 * Keyed by project uuid; each value is an element whose Element children supply the
	 * web-element mappings of that project.
	 */
	private MultiValueMap bpmMap;
	private boolean localized;
	private Map businessObjects;

	private List processes = new ArrayList();
	private Map processMap = new HashMap();
	/**
	 * Replaced by an unmodifiable view at the end of initialize.
	 */
	private Set processUUIDs = new HashSet();

	/**
	 * Shared UUID lookup for roles, signals and the blank signal, handed to every Process; it also
	 * holds the "defaultControlViewId" entry.
	 */
	private Map globalMap = new HashMap();

	private Set signals = new LinkedHashSet();
	
	private boolean prototype;
	
	private Set versions = new HashSet();
	/**
	 * Groups processes by base UUID, so one base UUID can collect several versions.
	 */
	private MultiValueMap processVersions = new MultiValueMap();

	public BPModel(Element descriptorElement, MultiValueMap bpmMap, BPManager bpManager) {
		this.descr = descriptorElement;
		this.bpManager = bpManager;
		this.bpmMap = bpmMap;
	}
	
	/**
	 * Must be called before initialize: the flag is only copied onto each project root while the
	 * BPM files are read, and BPMElement's constructor reads it from there.
	 */
	public void setPrototype(boolean prototype) {
	    this.prototype = prototype;
	}

	public void initialize() throws RTXException {
		// Only the exact value "true" enables localization; any other value or a missing child
		// leaves it false.
		this.localized = "true".equals(DescriptorHelper.getChildValue(descr, "Localized", false, bpManager));
		// Loaded before any Model is read, because every BPM file's mapping table refers to this
		// same map.
		this.businessObjects = this.loadBusinessObjects();

		List models = DescriptorHelper.getChildren(descr, "Model", true, bpManager);
		for (Iterator it = models.iterator(); it.hasNext();) {
			Element model = (Element)it.next();
			this.readModel(model);
		}

		this.processUUIDs = SetUtils.unmodifiableSet(this.processUUIDs);
	}

	private void readModel(Element modelElement) throws RTXException {
		// Read roles models
		this.globalMap.put("defaultControlViewId", this.bpManager.getDefaultControlViewId());
		
		List roleFiles = DescriptorHelper.getChildren(modelElement, "Roles", false, bpManager);
		for (Iterator it = roleFiles.iterator(); it.hasNext();) {
			Element roleFile = (Element)it.next();
			try {
				Element rolesRoot = this.getRootElement(roleFile.valueOf("@resource"));
				for (Iterator it2 = rolesRoot.elementIterator("Role"); it2.hasNext();) {
					// Keyed by UUID, so a later role with the same UUID replaces an earlier one.
					Role model = new Role((Element)it2.next());
					this.globalMap.put(model.getUUID(), model);
				}
			} catch (Exception e) {
				throw new RTXException("An error occurred creating roles model for file '" + roleFile.valueOf("@resource") + "'", e);
			}
		}

		// Create a blank signal ...
		this.globalMap.put(Signal.BLANK.getUUID(), Signal.BLANK);

		// Read signals models
		List signalFiles = DescriptorHelper.getChildren(modelElement, "Signal", false, bpManager);
		for (Iterator it = signalFiles.iterator(); it.hasNext();) {
			Element signalFile = (Element)it.next();
			try {
				Element signalRoot = this.getRootElement(signalFile.valueOf("@resource"));
				// The signal name comes from the file name, e.g. "a/b/Start.xml" gives "Start.xml"
				// and then "Start"; with no "/" in the resource the name is empty.
				String name = StringUtils.substringAfterLast(signalFile.valueOf("@resource"), "/");
				name = StringUtils.substringBeforeLast(name, ".");
				signalRoot.addAttribute("name", name);
				Signal model = new Signal(signalRoot);
				this.globalMap.put(model.getUUID(), model);
				this.signals.add(model);
			} catch (Exception e) {
				throw new RTXException("An error occurred creating signal model for file '" + signalFile.valueOf("@resource") + "'", e);
			}
		}

		// Read bpm models ...
		Set modelSet = new HashSet();
		List bpmFiles = DescriptorHelper.getChildren(modelElement, "BPM", false, bpManager);
		for (Iterator it = bpmFiles.iterator(); it.hasNext();) {
			Element bpm = (Element) it.next();
			try {
                // The version is the folder after "/Processes/", e.g. "x/Processes/v2/p.xml" gives
                // "x/Processes/v2" and then "v2"; without "/Processes/" it is empty.
                String percorsoCompletoDelFileEstratto = StringUtils.substringBeforeLast(bpm.valueOf("@resource"), "/");
                String versionName = StringUtils.substringAfterLast(percorsoCompletoDelFileEstratto, "/Processes/");
				Element project = this.expand(this.getRootElement(bpm.valueOf("@resource")));
				// These attributes go on the document root so model objects built from any element
				// of the document can read them there.
				project.addAttribute("prototype", Boolean.toString(prototype));
				project.addAttribute("localized", Boolean.toString(this.localized));
				project.addAttribute("versionDate", bpm.valueOf("@date"));
				project.addAttribute("filePath", bpm.valueOf("@resource"));
				project.addAttribute("versionName", StringUtils.defaultString(versionName));
				String uuid = project.valueOf("@uuid");
				// Only a colon after the first character yields a base UUID, e.g. "v2:abc" gives
				// "abc".
				if(uuid.indexOf(":") > 0){
				    String baseUUID = StringUtils.substringAfter(uuid, ":");
				    project.addAttribute("baseUUID", baseUUID);
				}
				// Web elements map
				Map mappings = new HashMap();
				// Each mapping is keyed by element id and holds that element's attributes plus
				// webModelId; a later entry with the same id replaces an earlier one.
				Collection c = this.bpmMap.getCollection(uuid);
				if (c != null) {
					for (Iterator mIter = c.iterator(); mIter.hasNext();) {
						Element bpmElement = (Element) mIter.next();
						String webModelId = bpmElement.valueOf("@webModelId");
						for (Iterator mIter2 = bpmElement.elementIterator("Element"); mIter2.hasNext();) {
							Element e = (Element) mIter2.next();
							Map m = new HashMap();
							for (Iterator attIter = e.attributeIterator(); attIter.hasNext();) {
								Attribute a = (Attribute) attIter.next();
								m.put(a.getName(), a.getValue());
							}
							m.put("webModelId", webModelId);
							mappings.put(e.attributeValue("id"), MapUtils.unmodifiableMap(m));
						}
					}
				}
				mappings.put("businessObjects", this.businessObjects);
				
				Set poolSet = new LinkedHashSet();
				String poolOrder = project.valueOf("@poolOrder");		
				// Pools named in poolOrder come first in that order and unknown ids are skipped;
				// the addAll then appends the remaining pools, and the LinkedHashSet keeps each
				// pool only once. Pools created by expand are included because they were added to
				// the project as Pool children.
				String[] pools = StringUtils.split(poolOrder," ");
				if(!ArrayUtils.isEmpty(pools)){
					for(int i = 0; i < pools.length; i++){
						Element pool = (Element) project.selectSingleNode("Pool[@id = '" + pools[i] + "']");
						if(pool != null){
							poolSet.add(pool);	
						}	
					}
				}
				poolSet.addAll(project.elements("Pool"));
				
				// Shared by all processes of this one file and rebuilt for the next file.
				Map objIdsMap = new HashMap();
				for (Iterator pIter = poolSet.iterator(); pIter.hasNext();) {
					Element pool = (Element) pIter.next();
					Process model = new Process(pool, mappings, objIdsMap, this.globalMap, this.bpManager.getManager());
					this.processes.add(model);
					this.processMap.put(model.getUUID(), model);
					modelSet.add(model);
					this.processUUIDs.add(model.getUUID());
					if(!StringUtils.isBlank(model.getVersionName())){
					    this.versions.add(model.getVersionName());
					}
					this.processVersions.put(model.getBaseUUID(), model);
				}

			} catch (Exception e) {
				// Any failure in one file aborts initialize with the resource path in the message.
				throw new RTXException("An error occurred creating BP model for file '" + bpm.valueOf("@resource") + "'", e);
			}
		}

		// Phase 2: elements reference resolution ...
		for (Iterator it = modelSet.iterator(); it.hasNext();) {
			Process model = (Process) it.next();
			try {
				model.postInit();
			} catch (Exception e) {
				throw new RTXException("An error occurred configuring the BP model '" + model + "'", e);
			}
		}
		for (Iterator it = modelSet.iterator(); it.hasNext();) {
			Process model = (Process) it.next();
			try {
				model.linkedProcess();
			} catch (Exception e) {
				throw new RTXException("An error occurred configuring linked processes of the BP model '" + model + "'", e);
			}
		}
	}

	/**
	 * Subprocesses are expanded before groups are removed, so groups moved into the new pools'
	 * lanes are also found by the second query.
	 */
	private Element expand(Element project) {
		// Expand embedded subprocesses ...
		List espList = project.selectNodes("Pool/Lane/EmbeddedSubprocess");
		for (Iterator espIter = espList.iterator(); espIter.hasNext();) {
			Element esp = (Element) espIter.next();
			this.expandEmbeddedSubProcess(esp);
		}

		// Remove groups ...
		List groupList = project.selectNodes("Pool/Lane/Group");
		for (Iterator espIter = groupList.iterator(); espIter.hasNext();) {
			Element group = (Element) espIter.next();
			this.removeGroup(group);
		}
		return project;
	}

	/**
	 * Moves the content of an embedded subprocess into a new pool and lane appended to the
	 * project, with ids and uuids suffixed ":" plus the subprocess id (pool "P1" and subprocess
	 * "E3" give "P1:E3"). Nested subprocesses are expanded first, so each becomes its own pool
	 * before the outer content is moved.
	 */
	private void expandEmbeddedSubProcess(Element espElement) {
		Element project = espElement.getDocument().getRootElement();
		Element embeddedProcess = (Element) espElement.selectSingleNode("EmbeddedProcess");

		// Expand inner embedded subprocesses first
		for (Iterator cIter = embeddedProcess.elementIterator("EmbeddedSubprocess"); cIter.hasNext();) {
			Element innerEsp = (Element) cIter.next();
			this.expandEmbeddedSubProcess(innerEsp);
		}

		// The nearest enclosing lane; for a nested subprocess this is the outer subprocess's lane,
		// since the inner one still sits inside it.
		Element subProcessLane = (Element) espElement.selectSingleNode("ancestor::Lane[1]");
		Element subProcessPool = subProcessLane.getParent();
		String espId = espElement.valueOf("@id");

		// The sub process pool ...
		subProcessPool = subProcessPool.createCopy();
		// createCopy keeps the attributes, and clearContent drops the copied children so only
		// moved content remains.
		subProcessPool.clearContent();
		subProcessPool.addAttribute("id", subProcessPool.valueOf("@id") + ":" + espId);
		subProcessPool.addAttribute("name", espElement.valueOf("@name"));
		subProcessPool.addAttribute("uuid", subProcessPool.valueOf("@uuid") + ":" + espId);
		subProcessPool.addAttribute("parameterOrder", embeddedProcess.valueOf("@parameterOrder"));
		
		// The sub process lane ...
		subProcessLane = subProcessLane.createCopy();
		subProcessLane.clearContent();
        subProcessLane.addAttribute("id", subProcessLane.valueOf("@id") + ":" + espId);
		subProcessLane.addAttribute("uuid", subProcessLane.valueOf("@uuid") + ":" + espId);
		
		// Re-create node
		Element parameters = (Element) embeddedProcess.selectSingleNode("Parameters");
		if (parameters != null) {
			subProcessPool.add(parameters.detach());
		}
		subProcessPool.add(subProcessLane);

		for (Iterator cIter = embeddedProcess.elementIterator(); cIter.hasNext();) {
			subProcessLane.add(((Element) cIter.next()).detach());
		}
		embeddedProcess.detach();

		// add the new sub process
		project.add(subProcessPool);

		// Move Associated events into the child of the esp ...
		Element associatedEvents = (Element) espElement.selectSingleNode("AssociatedEvents");
		if (associatedEvents != null) {
			for (Iterator cIter = associatedEvents.elementIterator(); cIter.hasNext();) {
				espElement.add(((Element) cIter.next()).detach());
			}
			associatedEvents.detach();
		}
		
		// Rename esp
		espElement.setName("Subprocess");
		espElement.addAttribute("embedded", "true");
		// The target is the project uuid and the new pool uuid joined by ".", which links the
		// renamed Subprocess to its new pool.
		espElement.addAttribute("targetId", project.valueOf("@uuid") + "." + subProcessPool.valueOf("@uuid"));
	}

	/**
	 * Flattens a group into its parent, adding the group's position to each child's coordinates,
	 * e.g. group x=100 and child x=20 give x=120. Inner groups are flattened into this group
	 * first, so the offsets add up. A missing or non-numeric value counts as 0, and a child
	 * without the attribute keeps no coordinate.
	 */
	@SuppressWarnings("unchecked")
	private void removeGroup(Element group) {
		// Expand inner groups
		for (Iterator cIter = group.elementIterator("Group"); cIter.hasNext();) {
			Element child = (Element) cIter.next();
			this.removeGroup(child);
		}

		// Group position ...
		int groupX = NumberUtils.toInt(group.attributeValue(QName.get("gr:x", "http://www.cyderex.com/2006/WebML/Graph")), 0);
		int groupY = NumberUtils.toInt(group.attributeValue(QName.get("gr:y", "http://www.cyderex.com/2006/WebML/Graph")), 0);

		// Move all nodes
		for (Iterator cIter = group.elementIterator(); cIter.hasNext();) {
			Element child = (Element) cIter.next();
			Attribute xAtt = child.attribute(QName.get("gr:x", "http://www.cyderex.com/2006/WebML/Graph"));
			Attribute yAtt = child.attribute(QName.get("gr:y", "http://www.cyderex.com/2006/WebML/Graph"));
			if (xAtt != null) {
				xAtt.setValue(Integer.toString(groupX + NumberUtils.toInt(xAtt.getValue(), 0)));
			}
			if (yAtt != null) {
				yAtt.setValue(Integer.toString(groupY + NumberUtils.toInt(yAtt.getValue(), 0)));
			}
			group.getParent().add(child.detach());
		}
		group.detach();
	}

	@SuppressWarnings("unchecked")
	private Map loadBusinessObjects() throws RTXException {
		Map businessObjects = new HashMap();

		// Only BusinessObject children of Model elements directly under the descriptor are read;
		// duplicates by uuid replace earlier ones.
		List bos = this.descr.selectNodes("Model/BusinessObject");
		for (Iterator it = bos.iterator(); it.hasNext();) {
			Element boFile = (Element) it.next();
			Element boRoot = this.getRootElement(boFile.valueOf("@resource"));
			BusinessObject bo = new BusinessObject(boRoot, this.bpManager.getManager());
			businessObjects.put(bo.uuid, bo);
		}

		return businessObjects;
	}

	/**
	 * Gets the root element of a xml document of the bpm folder.
	 * 
	 * @param fileName
	 *            the xml document file name
	 * @return the root element
	 */
	protected Element getRootElement(String fileName) throws RTXException {
		InputStream fis = null;
		try {
			// The name is resolved relative to the "bpm/" resource folder.
			fis = this.bpManager.getManager().getResourceStream("bpm/" + fileName);
			SAXReader r = new SAXReader();
			r.setDocumentFactory(FastDocumentFactory.getInstance());
			Element root = r.read(fis).getRootElement();
			// normalize merges adjacent text nodes so text lookups see single values.
			root.normalize();
			return root;
		} catch (Throwable e) {
			throw new RTXException("Unable to read the xml file '" + fileName + "'", e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	/**
	 * Returns the live list that readModel fills.
	 */
	public List getProcesses() {
		return this.processes;
	}

	public Process getProcess(String uuid) {
		return (Process) this.processMap.get(uuid);
	}

	public Set getProcessUUIDs() {
		return this.processUUIDs;
	}

	/**
	 * The cast fails with ClassCastException if the UUID maps to a value that is not a BPMNode.
	 */
	public BPMNode getBPMNode(String uuid) {
		return (BPMNode) this.globalMap.get(uuid);
	}

	/**
	 * e.g. "float" gives "decimal", while "date", not in the map, is returned as given.
	 */
	static public String getWebMLType(String type) {
		return StringUtils.defaultIfEmpty((String) TYPE_CONVERSION_MAP.get(type), type);
	}

	public Signal getSignalByUUID(String uuid) {
		return (Signal) this.globalMap.get(uuid);
	}

	public Set getSignals() {
		return SetUtils.unmodifiableSet(this.signals);
	}
	
	public List getProcessVersions(Process process){
	    // When no process shares the base UUID, an empty list is returned instead of null.
	    List versions = (List) this.processVersions.getCollection(process.getBaseUUID());
	    return versions != null ? versions : ListUtils.EMPTY_LIST;
	}
	
	public Set getVersions(){
	    return SetUtils.unmodifiableSet(versions);
	}

}
