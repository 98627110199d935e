package com.cyderex.units.session.rtx.db;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

/**
 * The result of a login: the user name and password given, with the result code.
 */
public class LoginUnitBean extends BasicOperationUnitBean {

	private static final long serialVersionUID = 1L;

	private String username;

	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
