/*
 * Builds a list of MetadataDetail entries, either for the differences between a model process and
 * its stored counterpart or for the groups a new process needs. Stored activity and parameter
 * types are first put in maps by key. Each model element then takes its match out of the map, so
 * whatever is left afterwards was removed from the model. Only changed or removed activity types
 * that still have ready or active instances are flagged as problems. The Hibernate session serves
 * only the group lookups in computeDependencies.
 */
package com.cyderex.units.bpm.metadata;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;
import com.cyderex.units.bpm.model.BoundaryEvent;
import com.cyderex.units.bpm.model.Lane;
import com.cyderex.units.bpm.model.Parameter;
import com.cyderex.units.bpm.model.Process;
import com.cyderex.units.bpm.model.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.Session;

/**
 * Compares a process of the model with its metadata in the database: the activity types (by
 * UUID; as the metadata updater writes them, without manual activities, link and boundary
 * events) and the
 * parameter types (by name). An activity type that the model no longer has, or whose type or
 * execution changed, is a problem while instances of it are ready or active.
 */
public class MetadataComparator extends BPHelper {

	/**
	 * Used only to query groups; the stored process graph is read through the helper methods.
	 */
	private final Session session;

	public MetadataComparator(RTXService service, Session session) throws RTXException {
		super(service);
		this.session = session;
	}

	/**
	 * Details come in a fixed order: activity differences in model order, then removed activities,
	 * then parameter differences, then removed parameters.
	 */
	public Collection<MetadataDetail> computeDifferences(Process process, Object dbProcess) throws RTXException {
		List<MetadataDetail> details = new ArrayList<MetadataDetail>();
		Map dbTypes = new HashMap();
		for (Iterator it = getConnectedObjects(dbProcess, "process2ActivityTypes").iterator(); it.hasNext();) {
			Object activityType = it.next();
			dbTypes.put(getAttributeValue(activityType, "activityTypeUUID"), activityType);
		}
		for (Iterator it = process.getActivities().iterator(); it.hasNext();) {
			Activity activity = (Activity) it.next();
			if (activity.isManualExecution() || activity.isLinkEvent() || activity instanceof BoundaryEvent) {
				continue;
			}
			// Removing rather than reading leaves only unmatched stored types in the map. For
			// example, stored A and B against model A (type changed) and C give "changed A",
			// "added C", then "removed B".
			Object activityType = dbTypes.remove(activity.getUUID());
			if (activityType == null) {
				details.add(new MetadataDetail("added activity", String.valueOf(activity), false));
			} else if (!ObjectUtils.equals(getType(activityType), activity.getType())
					|| !ObjectUtils.equals(getExecution(activityType), activity.getExecution())) {
				// A type or execution change is checked before the name, so an activity that
				// changed both is reported once, as changed.
				details.add(new MetadataDetail("changed activity", activity + " (was " + getType(activityType) + ", "
						+ getExecution(activityType) + ")", isInUse(activityType)));
			} else if (!ObjectUtils.equals(getAttributeValue(activityType, "activityTypeName"), activity.getName())) {
				// A rename alone is never a problem, since instances keep working under the same
				// UUID.
				details.add(new MetadataDetail("renamed activity", activity + " (was "
						+ getAttributeValue(activityType, "activityTypeName") + ")", false));
			}
		}
		for (Iterator it = dbTypes.values().iterator(); it.hasNext();) {
			Object activityType = it.next();
			details.add(new MetadataDetail("removed activity", getAttributeValue(activityType, "activityTypeName") + "[id:"
					+ getActivityTypeId(activityType) + "]", isInUse(activityType)));
		}
		Map dbParameters = new HashMap();
		for (Iterator it = getConnectedObjects(dbProcess, "process2ParameterTypes").iterator(); it.hasNext();) {
			Object parameterType = it.next();
			dbParameters.put(getAttributeValue(parameterType, "parameterTypeName"), parameterType);
		}
		for (Iterator it = process.getParameters().iterator(); it.hasNext();) {
			Parameter parameter = (Parameter) it.next();
			// Parameters match by name, so a renamed parameter shows up as one added and one
			// removed.
			Object parameterType = dbParameters.remove(parameter.getName());
			if (parameterType == null) {
				details.add(new MetadataDetail("added parameter", String.valueOf(parameter), false));
			} else if (!ObjectUtils.equals(getAttributeValue(parameterType, "parameterTypeType"), parameter.getType())) {
				details.add(new MetadataDetail("changed parameter", parameter + " (was "
						+ getAttributeValue(parameterType, "parameterTypeType") + ")", false));
			}
		}
		// Only the names are left to report, since these parameters have no model counterpart.
		for (Iterator it = dbParameters.keySet().iterator(); it.hasNext();) {
			details.add(new MetadataDetail("removed parameter", String.valueOf(it.next()), false));
		}
		return details;
	}

	/** The groups that a new process needs: the roles of its lanes with users, and whether each exists. */
	public Collection<MetadataDetail> computeDependencies(Process process) throws RTXException {
		List<MetadataDetail> details = new ArrayList<MetadataDetail>();
		List names = new ArrayList();
		for (Iterator it = process.getLanes().iterator(); it.hasNext();) {
			Lane lane = (Lane) it.next();
			// A null iterator skips manual and service lanes without a separate if; the loop
			// condition ends at once.
			for (Iterator it2 = lane.isManual() || lane.isService() ? null : lane.getRoles().iterator(); it2 != null
					&& it2.hasNext();) {
				String name = ((Role) it2.next()).getName();
				// A role used by several lanes is looked up and reported once.
				if (!names.contains(name)) {
					names.add(name);
					// The HQL is built from the entity and field names the helper maps, and the
					// group name goes in as a bound parameter. Any matching row counts as
					// existing.
					boolean exists = !session.createQuery("from " + getEntityClassName("Group") + " g where g."
							+ getAttributeFieldName("groupName") + " = :name").setParameter("name", name).list().isEmpty();
					details.add(new MetadataDetail("group", name + (exists ? "" : " (to create)"), false));
				}
			}
		}
		return details;
	}

	/**
	 * Returns true at the first ready or active instance. A type with no instances is not in use.
	 */
	private boolean isInUse(Object activityType) throws RTXException {
		for (Iterator it = getConnectedObjects(activityType, "activityType2ActivityInstances").iterator(); it.hasNext();) {
			String status = BeanHelper.asString(getAttributeValue(it.next(), "activityInstanceStatus"));
			if ("ready".equals(status) || "active".equals(status)) {
				return true;
			}
		}
		return false;
	}
}
