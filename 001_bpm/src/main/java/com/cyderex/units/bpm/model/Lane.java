/*
 * Models a process lane. The constructor reads the lane's XML element and the process's element
 * mapping to set the lane's roles, distribution policy and module, notification settings and site
 * view. It also builds an Activity for each child element whose tag is a key of
 * Activity.TAG_TYPE_MAPPING. postInit must run after construction: it initializes each activity
 * and then uses their execution kinds to set the manual and service flags, so isManual and
 * isService return false until then. Prototype lanes drop the custom distribution policy and
 * report no notification module ids.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Lane extends BPMNode {

	private List activities;
	private boolean manualLane;
	private boolean serviceLane;
	private boolean notifyUsers;
	private String notificationMessage;
	private List notificationModuleIds;
	private String siteViewId;
	private String distributionPolicy;
	private String distributionModuleId;
	private List roles;

	protected Lane(Element element, BPMNode parentNode, Map localMap, Map globalMap, RTXManager rtx) throws RTXException {
		super(element, parentNode, localMap, globalMap, rtx);
		Map elementMapping = getProcess().getElementMapping(getId());
		String webModelId = (String) (elementMapping != null? elementMapping.get("webModelId"): null);
		// A non-blank web model id gets a trailing dot, and a missing one becomes the empty
		// string, so later prefixing works either way: "wm1" turns module "m5" into "wm1.m5",
		// while no id leaves "m5" unchanged.
		if (!StringUtils.isBlank(webModelId))
			webModelId = new StringBuffer(String.valueOf(webModelId)).append('.').toString();
		webModelId = StringUtils.defaultString(webModelId);
		// Roles start as a copy of the process roles; the lane's own space-separated role UUIDs
		// are appended, skipping ones already present.
		roles = new ArrayList(getProcess().getRoles());
		String[] roleUUIDs = StringUtils.split(getAttribute("roles"), " ");
		for (int i = 0; i < roleUUIDs.length; i++) {
			Role roleModel = (Role) getByUUID(roleUUIDs[i]);
			// An unknown role UUID aborts construction, with the lane name and id in the message.
			if (roleModel == null)
				throw new RTXException(new StringBuffer("Invalid role '").append(roleUUIDs[i]).append("' on lane '")
						.append(getName()).append((new StringBuilder("[")).append(getId()).append("]").toString())
						.append("'").toString());
			if (!roles.contains(roleModel))
				roles.add(roleModel);
		}

		// A lane with no roles at all gets a single role built from its own element.
		if (roles.isEmpty())
			roles.add(new Role(element));
		roles = makeUnmodifiable(roles);
		// The policy is the lane attribute, else the process policy, else "default".
		distributionPolicy = StringUtils.defaultIfEmpty(getAttribute("distributionPolicy"), getProcess().getDistributionPolicy());
		distributionPolicy = StringUtils.defaultIfEmpty(distributionPolicy, "default");
		// "custom" needs a module: prototypes fall back to "default", others take the prefixed
		// mapping module id, else the process module id.
		if ("custom".equals(distributionPolicy))
			if (isPrototype()) {
				distributionPolicy = "default";
			} else {
				if (elementMapping != null) {
					distributionModuleId = (String) elementMapping.get("distributionModuleId");
					if (!StringUtils.isBlank(distributionModuleId))
						distributionModuleId = (new StringBuilder()).append(webModelId).append(distributionModuleId)
								.toString();
				}
				distributionModuleId = StringUtils.defaultIfEmpty(distributionModuleId, getProcess()
						.getDistributionModuleId());
			}
		// Notification is on if any of the embedded, mail or custom flags is "true".
		notifyUsers = "true".equals(getAttribute("embeddedNotification"))
				|| "true".equals(getAttribute("mailNotification")) || "true".equals(getAttribute("customNotification"));
		notificationModuleIds = new ArrayList();
		if (notifyUsers) {
			notificationMessage = getAttribute("notificationMessage");
			if (elementMapping != null) {
				// The mapping holds whitespace-separated ids; a null or empty value yields no ids.
				String 
				moduleIds[] = StringUtils.split((String) elementMapping.get("notificationModuleIds"));
				if (!ArrayUtils.isEmpty(moduleIds)) {
					for (int i = 0; i < moduleIds.length; i++)
						notificationModuleIds.add(new StringBuffer(String.valueOf(webModelId)).append(moduleIds[i])
								.toString());

				}
			}
		}
		notificationModuleIds = makeUnmodifiable(notificationModuleIds);
		// The default template is set even when notification is off.
		notificationMessage = StringUtils.defaultIfEmpty(notificationMessage, "New queued activity: ${activityName} in process ${processInstanceName}");
		if (elementMapping != null) {
			// The mapped site view is prefixed; without one the global default control view is
			// used, and an empty result becomes null. Without a mapping the site view stays null.
			siteViewId = (String) elementMapping.get("siteView");
			if (!StringUtils.isBlank(siteViewId))
				siteViewId = new StringBuffer(String.valueOf(webModelId)).append(siteViewId).toString();
			else
				siteViewId = (String) globalMap.get("defaultControlViewId");
			siteViewId = StringUtils.defaultIfEmpty(siteViewId, null);
		}
		activities = new ArrayList();
		for (Iterator iterator = element.elementIterator(); iterator.hasNext();) {
			Element child = (Element) iterator.next();
			if (Activity.TAG_TYPE_MAPPING.keySet().contains(child.getName()))
				activities.add(new Activity(child, this, localMap, globalMap, rtx));
		}
	}
	
	protected void postInit() throws RTXException {
		for (Iterator iterator = activities.iterator(); iterator.hasNext();) {
			Activity activity = (Activity) iterator.next();
			try {
				activity.postInit();
			} catch (Exception e) {
				// Any failure is rethrown naming the activity, so the first bad activity stops the
				// remaining ones.
				throw new RTXException(
						(new StringBuilder()).append("Unable to initialize activity '").append(activity)
								.append("'").toString(), e);
			}

		}
		// Both flags start true and are cleared by activities not marked manual execution. Any
		// user, gateway, task or subprocess activity clears manualLane; only user activities clear
		// serviceLane. Example: a lane holding just a gateway is a service lane but not manual.
		manualLane = true;
		serviceLane = true;
		for (Iterator iterator1 = activities.iterator(); iterator1.hasNext();) {
			Activity activity = (Activity) iterator1.next();
			if (activity.isManualExecution())
				continue;
			if (activity.isUserExecution() || activity.isGateway() || "task".equals(activity.getType())
					|| "subprocess".equals(activity.getType()))
				manualLane = false;
			if (activity.isUserExecution())
				serviceLane = false;
		}

	}

	public boolean isManual() {
		return manualLane;
	}

	public boolean isService() {
		return serviceLane;
	}

	public boolean notifyUsers() {
		return notifyUsers;
	}

	/**
	 * Prototypes report no modules, whatever the mapping held.
	 */
	public List getNotificationModuleIds() {
		if (isPrototype())
			return ListUtils.EMPTY_LIST;
		else
			return notificationModuleIds;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	/**
	 * For prototypes, custom or mail notification is shown as web notification; otherwise only the
	 * embedded flag counts.
	 */
	public boolean webNotification() {
		if (isPrototype() && ("true".equals(getAttribute("customNotification"))
						|| "true".equals(getAttribute("mailNotification"))))
			return true;
		else
			return "true".equals(getAttribute("embeddedNotification"));
	}

	/**
	 * Mail is sent only for non-prototype lanes.
	 */
	public boolean mailNotification() {
		if (!isPrototype() && "true".equals(getAttribute("mailNotification")))
			return true;
		else
			return false;
	}

	public List getActivities() {
		return activities;
	}

	/**
	 * The constructor calls this, so the parent node must be a Process.
	 */
	public Process getProcess() {
		return (Process) parentNode;
	}

	public String getSiteViewId() {
		return siteViewId;
	}

	public String getDistributionPolicy() {
		return distributionPolicy;
	}

	public String getDistributionModuleId() {
		return distributionModuleId;
	}

	public String getDescription() {
		// Localized processes return the bundle key rather than the text.
		if (getProcess().isLocalized())
			return getDescriptionBundleKey();
		else
			return super.getDescription();
	}

	public List getRoles() {
		return roles;
	}

	public String toString() {
		return new StringBuffer(String.valueOf(getName())).append("[id:").append(getId()).append("]").toString();
	}
}
