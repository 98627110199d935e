package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.OperationModuleService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.Contexts;
import com.cyderex.units.bpm.exceptions.BPPermissionException;
import com.cyderex.units.bpm.model.Activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Offers the user activities to users and assigns them. A new instance is distributed by the
 * activity's distribution policy: "default" offers it to the groups of its activity type,
 * "offerToAll" to every user of these groups as candidates, "previousGroup" to the group and
 * "previousUser" to the user (and group) of the instance before it, "balanced" to the user of
 * these groups with the fewest open activities, and "custom" as the distribution module says
 * (outputs userOid, groupOid, candidateUserOids, else its fallbackPolicy). A user who starts or
 * resumes an instance is assigned to it, when it is offered to him; saving and leaving it apply
 * the save and leave policies.
 */
public class ActivityDistributor extends BPHelper {

	private final ExecutionContext executionCtx;

	protected ActivityDistributor(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/** User activities are distributed; service and manual ones are not. */
	public boolean isDistributableActivity(Activity activityModel, Object activityInstance) {
		return activityModel.isUserExecution();
	}

	public void distributeActivity(Activity activityModel, Object activityInstance) throws RTXException {
		if (!isDistributableActivity(activityModel, activityInstance)) {
			return;
		}
		distribute(activityModel, activityInstance, activityModel.getDistributionPolicy());
	}

	private void distribute(Activity activityModel, Object activityInstance, String policy) throws RTXException {
		Object previous = getPreviousInstance(activityInstance);
		Object previousUser = previous != null ? getConnectedObject(previous, "activityInstance2User") : null;
		Object previousGroup = previous != null ? getConnectedObject(previous, "activityInstance2Group") : null;
		Collection groups = getConnectedObjects(getActivityType(activityInstance), "activityType2Groups");
		if ("previousGroup".equals(policy) && previousGroup != null) {
			connect(activityInstance, previousGroup, "activityInstance2Group");
		} else if ("previousUser".equals(policy) && previousUser != null) {
			connect(activityInstance, previousUser, "activityInstance2User");
			connect(activityInstance, previousGroup, "activityInstance2Group");
		} else if ("offerToAll".equals(policy)) {
			for (Iterator it = getGroupsUsers(groups).iterator(); it.hasNext();) {
				connect(activityInstance, it.next(), "activityInstance2CandidateUsers", true);
			}
		} else if ("balanced".equals(policy)) {
			Object user = getLeastBusyUser(getGroupsUsers(groups));
			if (user != null) {
				connect(activityInstance, user, "activityInstance2User");
				connect(activityInstance, getMatchingGroup(user, groups), "activityInstance2Group");
			}
		} else if ("custom".equals(policy) && !StringUtils.isBlank(activityModel.getDistributionModuleId())) {
			distributeByModule(activityModel, activityInstance, previousUser, previousGroup);
		}
		executionCtx.hbSession.update(activityInstance);
	}

	private void distributeByModule(Activity activityModel, Object activityInstance, Object previousUser,
			Object previousGroup) throws RTXException {
		String moduleId = activityModel.getDistributionModuleId();
		RTXManager moduleRtx = rtx;
		if (moduleId.indexOf(".") > 0) {
			moduleRtx = moduleRtx.getApplication().getRuntimeManager(StringUtils.substringBefore(moduleId, "."));
			moduleId = StringUtils.substringAfter(moduleId, ".");
		}
		OperationModuleService module = (OperationModuleService) moduleRtx.getService(moduleId);
		Map ctx = Contexts.newLocalContext(executionCtx.localCtx);
		ctx.put("activityInstanceOid", getActivityInstanceOid(activityInstance));
		ctx.put("previousUserOid", previousUser != null ? getAttributeValue(previousUser, "userOID") : null);
		ctx.put("previousGroupOid", previousGroup != null ? getAttributeValue(previousGroup, "groupOID") : null);
		Object result = module.execute(ctx, executionCtx.sessionCtx);
		Object userOid = BeanHelper.getBeanProperty(result, "userOid", service);
		Object groupOid = BeanHelper.getBeanProperty(result, "groupOid", service);
		Object[] candidateOids = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(result, "candidateUserOids", service));
		if (userOid == null && groupOid == null && (candidateOids == null || candidateOids.length == 0)) {
			String fallback = BeanHelper.asString(BeanHelper.getBeanProperty(result, "fallbackPolicy", service));
			distribute(activityModel, activityInstance, StringUtils.defaultIfEmpty(fallback, "default"));
			return;
		}
		connect(activityInstance, getUserByOid(userOid, executionCtx.hbSession), "activityInstance2User");
		connect(activityInstance, getGroupByOid(groupOid, executionCtx.hbSession), "activityInstance2Group");
		for (int i = 0; candidateOids != null && i < candidateOids.length; i++) {
			connect(activityInstance, getUserByOid(candidateOids[i], executionCtx.hbSession), "activityInstance2CandidateUsers", true);
		}
	}

	/**
	 * Assigns the instance to the session's user, in his group that it is offered to; a service
	 * session assigns it to nobody. Fails with ASSIGNED_ACTIVITY when another user has it, and with
	 * WRONG_CREDENTIALS when it is not offered to the user.
	 */
	public void assignActivity(Activity activityModel, Object activityInstance) throws RTXException {
		Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
		if (isServiceSession(executionCtx.sessionCtx) && user == null) {
			return;
		}
		Object assignee = getConnectedObject(activityInstance, "activityInstance2User");
		if (assignee != null && !assignee.equals(user)) {
			throw new BPPermissionException(BPPermissionException.ASSIGNED_ACTIVITY, "The activity '" + activityModel
					+ "' is assigned to another user", user, activityModel, activityInstance, service);
		}
		Collection candidates = getConnectedObjects(activityInstance, "activityInstance2CandidateUsers");
		Object group = getConnectedObject(activityInstance, "activityInstance2Group");
		Collection groups = getConnectedObjects(getActivityType(activityInstance), "activityType2Groups");
		boolean offered = assignee != null || (!candidates.isEmpty() ? candidates.contains(user)
				: group != null ? getUserGroups(user).contains(group) : groups.isEmpty() || getMatchingGroup(user, groups) != null);
		if (user == null || !offered) {
			throw new BPPermissionException(BPPermissionException.WRONG_CREDENTIALS, "The activity '" + activityModel
					+ "' is not offered to the user", user, activityModel, activityInstance, service);
		}
		connect(activityInstance, user, "activityInstance2User");
		if (group == null) {
			connect(activityInstance, getMatchingGroup(user, groups), "activityInstance2Group");
		}
		executionCtx.hbSession.update(activityInstance);
	}

	/** The session's group when it is one of the groups and the user's, else the user's first such group; or null. */
	public Object getMatchingGroup(Object user, Collection activityGroups) throws RTXException {
		Collection userGroups = getUserGroups(user);
		Object current = getGroup(executionCtx.sessionCtx, executionCtx.hbSession);
		if (current != null && userGroups.contains(current) && activityGroups.contains(current)) {
			return current;
		}
		for (Iterator it = activityGroups.iterator(); it.hasNext();) {
			Object group = it.next();
			if (userGroups.contains(group)) {
				return group;
			}
		}
		return null;
	}

	public void applySavePolicy(Activity activityModel, Object activityInstance) throws RTXException {
		applyPolicy(activityModel, activityInstance, activityModel.getSavePolicy());
	}

	public void applyLeavePolicy(Activity activityModel, Object activityInstance) throws RTXException {
		applyPolicy(activityModel, activityInstance, activityModel.getLeavePolicy());
	}

	/**
	 * "reset" undoes the assignment made when the user took the instance, back to its
	 * distribution; "offerToAll" offers it to all its groups and "offerToGroup" to the group it
	 * has; "reDistribute" distributes it anew; "none" keeps it assigned.
	 */
	private void applyPolicy(Activity activityModel, Object activityInstance, String policy) throws RTXException {
		if ("none".equals(policy)) {
			return;
		}
		disconnect(activityInstance, "activityInstance2User");
		if (!"offerToGroup".equals(policy)) {
			disconnect(activityInstance, "activityInstance2Group");
			disconnect(activityInstance, "activityInstance2CandidateUsers");
		}
		if ("reset".equals(policy) || "reDistribute".equals(policy)) {
			distributeActivity(activityModel, activityInstance);
		}
		executionCtx.hbSession.update(activityInstance);
	}

	private Object getPreviousInstance(Object activityInstance) throws RTXException {
		Collection previous = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
		return previous.isEmpty() ? null : previous.iterator().next();
	}

	private List getGroupsUsers(Collection groups) throws RTXException {
		List users = new ArrayList();
		for (Iterator it = groups.iterator(); it.hasNext();) {
			for (Iterator it2 = getGroupUsers(it.next()).iterator(); it2.hasNext();) {
				Object user = it2.next();
				if (!users.contains(user)) {
					users.add(user);
				}
			}
		}
		return users;
	}

	private Object getLeastBusyUser(List users) throws RTXException {
		Object best = null;
		int bestCount = Integer.MAX_VALUE;
		for (Iterator it = users.iterator(); it.hasNext();) {
			Object user = it.next();
			int count = 0;
			for (Iterator it2 = getConnectedObjects(user, "user2ActivityInstances").iterator(); it2.hasNext();) {
				Object status = getAttributeValue(it2.next(), "activityInstanceStatus");
				if ("ready".equals(status) || "active".equals(status)) {
					count++;
				}
			}
			if (count < bestCount) {
				best = user;
				bestCount = count;
			}
		}
		return best;
	}
}
