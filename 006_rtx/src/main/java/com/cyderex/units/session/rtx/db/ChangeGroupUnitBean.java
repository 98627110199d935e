package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

/**
 * The result of a change of group: the user and group oids given, with the result code.
 */
public class ChangeGroupUnitBean extends BasicOperationUnitBean {

	private static final long serialVersionUID = 1L;

	private String userOid;

	private String groupOid;

	public String getUserOid() {
		return userOid;
	}

	public void setUserOid(String userOid) {
		this.userOid = userOid;
	}

	public String getGroupOid() {
		return groupOid;
	}

	public void setGroupOid(String groupOid) {
		this.groupOid = groupOid;
	}
}
