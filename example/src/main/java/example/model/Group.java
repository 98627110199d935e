/*
 * Holds a user group as a mutable bean with raw sets of users, default users, modules, activity
 * types and activity instances, and one default module. Every set starts empty and its setter
 * stores the passed set itself, so a set taken from a getter stays live. The defaultModule link is
 * separate from modules, and nothing here checks that it is one of them.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** A group of users: its modules and its default module. */
public class Group {

	private Integer oid;

	private String groupName;

	private Set users = new HashSet();

	private Set defaultUsers = new HashSet();

	private Set modules = new HashSet();

	private Module defaultModule;

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Set getUsers() {
		return users;
	}

	public void setUsers(Set users) {
		this.users = users;
	}

	public Set getDefaultUsers() {
		return defaultUsers;
	}

	public void setDefaultUsers(Set defaultUsers) {
		this.defaultUsers = defaultUsers;
	}

	public Set getModules() {
		return modules;
	}

	public void setModules(Set modules) {
		this.modules = modules;
	}

	public Module getDefaultModule() {
		return defaultModule;
	}

	public void setDefaultModule(Module defaultModule) {
		this.defaultModule = defaultModule;
	}

	/**
	 * Declared after the accessors, but still initialised when the object is constructed, like the
	 * sets above.
	 */
	private Set activityTypes = new HashSet();

	private Set activityInstances = new HashSet();

	public Set getActivityTypes() {
		return activityTypes;
	}

	public void setActivityTypes(Set activityTypes) {
		this.activityTypes = activityTypes;
	}

	public Set getActivityInstances() {
		return activityInstances;
	}

	public void setActivityInstances(Set activityInstances) {
		this.activityInstances = activityInstances;
	}
}
