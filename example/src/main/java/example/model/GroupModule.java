package example.model;

import java.io.Serializable;

/**
 * A row of the join table of the role Group2Module (its entityClass): the SQL that the engine's
 * metadata updater writes for a module of a view names its columns.
 */
public class GroupModule implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer groupOid;

	private Integer moduleOid;

	public Integer getGroupOid() {
		return groupOid;
	}

	public void setGroupOid(Integer groupOid) {
		this.groupOid = groupOid;
	}

	public Integer getModuleOid() {
		return moduleOid;
	}

	public void setModuleOid(Integer moduleOid) {
		this.moduleOid = moduleOid;
	}

	public boolean equals(Object o) {
		return o instanceof GroupModule && String.valueOf(groupOid).equals(String.valueOf(((GroupModule) o).groupOid))
				&& String.valueOf(moduleOid).equals(String.valueOf(((GroupModule) o).moduleOid));
	}

	public int hashCode() {
		return String.valueOf(groupOid).hashCode() * 31 + String.valueOf(moduleOid).hashCode();
	}
}
