/*
 * Holds an application user: name, password and email strings, a default Group, and raw sets of
 * groups, activity instances, candidate activity instances, notes, notifications and attachments.
 * Every set starts empty and its setter stores the passed set itself, so a set from a getter is
 * live. Nothing keeps defaultGroup inside groups, and nothing updates the Group, Note,
 * Notification or Attachment on the other side of a link.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** A user of the application: the groups it belongs to and its default group. */
public class User {

	private Integer oid;

	private String userName;

	private String password;

	private String email;

	private Set groups = new HashSet();

	private Group defaultGroup;

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Set getGroups() {
		return groups;
	}

	public void setGroups(Set groups) {
		this.groups = groups;
	}

	public Group getDefaultGroup() {
		return defaultGroup;
	}

	public void setDefaultGroup(Group defaultGroup) {
		this.defaultGroup = defaultGroup;
	}

	/**
	 * Declared after the earlier accessors, but these five sets are still initialised at
	 * construction, like groups.
	 */
	private Set activityInstances = new HashSet();

	/**
	 * Kept apart from activityInstances; nothing here stops an instance from being in either set,
	 * in both, or in neither.
	 */
	private Set candidateActivityInstances = new HashSet();

	private Set notes = new HashSet();

	private Set notifications = new HashSet();

	private Set attachments = new HashSet();

	public Set getActivityInstances() {
		return activityInstances;
	}

	public void setActivityInstances(Set activityInstances) {
		this.activityInstances = activityInstances;
	}

	public Set getCandidateActivityInstances() {
		return candidateActivityInstances;
	}

	public void setCandidateActivityInstances(Set candidateActivityInstances) {
		this.candidateActivityInstances = candidateActivityInstances;
	}

	public Set getNotes() {
		return notes;
	}

	public void setNotes(Set notes) {
		this.notes = notes;
	}

	public Set getNotifications() {
		return notifications;
	}

	public void setNotifications(Set notifications) {
		this.notifications = notifications;
	}

	public Set getAttachments() {
		return attachments;
	}

	public void setAttachments(Set attachments) {
		this.attachments = attachments;
	}
}
