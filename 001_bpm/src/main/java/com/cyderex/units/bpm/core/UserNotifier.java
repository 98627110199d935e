/*
 * Keeps two sets of string OIDs: users whose data has changed, and user-executed activity
 * instances that are no longer alive. Change and removal events add the users of every group
 * linked to the activity type, plus the instance OID when the instance is dead or removed.
 * isUserDataChanged and isActivityAlive consume entries by removing them, so each event is
 * reported once. All public methods are synchronized on the instance. When
 * "bpm.enableUserNotifier" is false, every method except isActivityAlive returns at once.
 */
package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.handlers.StatusHandler;
import com.cyderex.units.bpm.model.Activity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.SetUtils;

public class UserNotifier extends BPHelper {
	private Set usersToNotify = new HashSet();
	private Set deathActivities = new HashSet();
	private final boolean enable;
	
	public UserNotifier(RTXService service) throws RTXException {
		super(service);
		// The notifier is on unless the configuration sets this property to false.
		enable = service.getManager().getConfiguration().getBooleanProperty("bpm.enableUserNotifier", true); 
	}

	public synchronized void addUsersToNotify(Set notify) {
		if (!enable)
			return;
		
		if (notify != null) {
			this.usersToNotify.addAll(notify);
		}
	}

	public synchronized void activityInstanceChanged(Activity activity, Object activityInstance) throws RTXException {
		if (!enable)
			return;
		
		if (!activity.isUserExecution()) {
			return;
		}else{
			// Once a set holds more than 1000 entries it is emptied, dropping pending entries
			// instead of growing without limit.
			if(this.usersToNotify.size() > 1000) {
				this.usersToNotify.clear();
			}
			// A status that StatusHandler does not count as alive records the instance as dead.
			if(!StatusHandler.isAliveStatus(BeanHelper.asString(getAttributeValue(activityInstance, "activityInstanceStatus")))) {
				if(this.deathActivities.size() > 1000) {
					this.deathActivities.clear();
				}
				this.deathActivities.add(BeanHelper.asString(getActivityInstanceOid(activityInstance)));
			}
		}
		this.usersToNotify.addAll(getUsersToNotify(activity, activityInstance));
	}

	public synchronized void activityInstanceRemoved(Activity activity, Object activityInstance) throws RTXException {
		if (!enable)
			return;
		
		if (!activity.isUserExecution()) {
			return;
		}else{
			if(this.deathActivities.size() > 1000) {
				this.deathActivities.clear();
			}
			this.deathActivities.add(BeanHelper.asString(getActivityInstanceOid(activityInstance)));
		}
		this.usersToNotify.addAll(getUsersToNotify(activity, activityInstance));
	}

	public synchronized Set getUsersToNotify(Activity activity, Object activityInstance) throws RTXException  {
		if (!enable)
			return SetUtils.EMPTY_SET;
		
		if (!activity.isUserExecution()) {
			return SetUtils.EMPTY_SET;
		}
		
		Set notify = new HashSet();
		// Users come from the groups connected to the activity type through "activityType2Groups";
		// a user in several groups is added only once, since the set holds strings.
		Collection groups = getConnectedObjects(getActivityType(activityInstance), "activityType2Groups");
		
		for (Iterator it = groups.iterator(); it.hasNext();) {
			Collection users = getGroupUsers(it.next());
			
			for (Iterator it2 = users.iterator(); it2.hasNext();) {
				notify.add(BeanHelper.asString(this.getAttributeValue(it2.next(), "userOID")));
			}
		}
		
		return notify;
	}
	
	public synchronized boolean isUserDataChanged(Object userOID) {
		if (!enable)
			return false;
		
		if (this.usersToNotify.remove(BeanHelper.asString(userOID)))
			return true;
		else 
			return false;
	}
	
	public synchronized boolean isActivityAlive(Object activityOID){
		// Returns false only on the first query after the instance was recorded dead. This ignores
		// the enable flag, but with the notifier off the set stays empty, so the answer is always
		// true.
		return !this.deathActivities.remove(BeanHelper.asString(activityOID));
	}
}
