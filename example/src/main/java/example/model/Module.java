/*
 * Holds an application module with a string ID, name and domain name besides its oid, plus raw
 * sets of groups and default groups. The sets start empty and the setters store the passed sets
 * themselves, so edits made through a getter change this module.
 */
package example.model;

import java.util.HashSet;
import java.util.Set;

/** A module of the application that groups may use. */
public class Module {

	private Integer oid;

	private String moduleID;

	private String moduleName;

	private String moduleDomainName;

	private Set groups = new HashSet();

	/**
	 * Kept apart from groups; nothing here requires a default group to be in groups too.
	 */
	private Set defaultGroups = new HashSet();

	public Integer getOid() {
		return oid;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleDomainName() {
		return moduleDomainName;
	}

	public void setModuleDomainName(String moduleDomainName) {
		this.moduleDomainName = moduleDomainName;
	}

	public Set getGroups() {
		return groups;
	}

	public void setGroups(Set groups) {
		this.groups = groups;
	}

	public Set getDefaultGroups() {
		return defaultGroups;
	}

	public void setDefaultGroups(Set defaultGroups) {
		this.defaultGroups = defaultGroups;
	}
}
