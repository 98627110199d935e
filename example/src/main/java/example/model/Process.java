/*
 * Holds a process definition: code, name, default instance name, description, uuid and a version
 * kept as a String, plus raw sets of its activity types, parameter types and instances. Those sets
 * are one side of links whose other side is the process field of ActivityType, ParameterType and
 * ProcessInstance, and nothing here keeps the two sides in step.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's Process (001_bpm). */
public class Process {

	private Integer oid;
	private String code;
	private String name;
	private String defaultInstanceName;
	private String description;
	private String uuid;
	/**
	 * Held as text, so any ordering of versions is up to callers; a plain text order would put
	 * "10" before "9".
	 */
	private String version;
	private Set activityTypes = new HashSet();
	private Set parameterTypes = new HashSet();
	private Set processInstances = new HashSet();

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaultInstanceName() {
		return defaultInstanceName;
	}

	public void setDefaultInstanceName(String defaultInstanceName) {
		this.defaultInstanceName = defaultInstanceName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Set getActivityTypes() {
		return activityTypes;
	}

	public void setActivityTypes(Set activityTypes) {
		this.activityTypes = activityTypes;
	}

	public Set getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(Set parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	public Set getProcessInstances() {
		return processInstances;
	}

	public void setProcessInstances(Set processInstances) {
		this.processInstances = processInstances;
	}
}
