/*
 * Holds a text note written by a User at a timestamp, with raw sets of the process and activity
 * instances it is attached to and a single nextActivityInstance link. Setters replace references
 * without copying and keep no other side of a link in step.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's Note (001_bpm). */
public class Note {

	private Integer oid;
	private String text;
	private java.sql.Timestamp timestamp;
	private User user;
	private Set processInstances = new HashSet();
	private Set activityInstances = new HashSet();
	/**
	 * A single reference, unlike the two sets above; it stays null until set.
	 */
	private ActivityInstance nextActivityInstance;

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public java.sql.Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(java.sql.Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Set getProcessInstances() {
		return processInstances;
	}

	public void setProcessInstances(Set processInstances) {
		this.processInstances = processInstances;
	}

	public Set getActivityInstances() {
		return activityInstances;
	}

	public void setActivityInstances(Set activityInstances) {
		this.activityInstances = activityInstances;
	}

	public ActivityInstance getNextActivityInstance() {
		return nextActivityInstance;
	}

	public void setNextActivityInstance(ActivityInstance nextActivityInstance) {
		this.nextActivityInstance = nextActivityInstance;
	}
}
