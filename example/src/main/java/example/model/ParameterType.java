/*
 * Holds a named, typed parameter of a Process with the raw set of its values. The type is a free
 * String, and setting process does not add this object to that Process's parameterTypes.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** The engine's ParameterType (001_bpm). */
public class ParameterType {

	private Integer oid;
	private String name;
	private String type;
	private String description;
	private Process process;
	/**
	 * Starts empty; the setter stores the passed set itself.
	 */
	private Set parameterInstances = new HashSet();

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	public Set getParameterInstances() {
		return parameterInstances;
	}

	public void setParameterInstances(Set parameterInstances) {
		this.parameterInstances = parameterInstances;
	}
}
