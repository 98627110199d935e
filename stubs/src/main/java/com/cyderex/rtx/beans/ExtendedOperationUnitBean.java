package com.cyderex.rtx.beans;

import java.util.HashMap;

/**
 * Stand-in for the runtime host's operation result with free outputs: a map of output name to
 * value, holding the result code under "resultCode" ("success", or "error" for the failure
 * bean), the error message under "errorMessage" and the exception under "exception".
 */
public class ExtendedOperationUnitBean extends HashMap {

	private static final long serialVersionUID = 1L;

	public ExtendedOperationUnitBean() {
		this(true);
	}

	public ExtendedOperationUnitBean(boolean success) {
		put("resultCode", success ? "success" : "error");
	}

	public String getResultCode() {
		return (String) get("resultCode");
	}

	public void setResultCode(String resultCode) {
		put("resultCode", resultCode);
	}

	public void setErrorMessage(String errorMessage) {
		put("errorMessage", errorMessage);
	}

	public void setException(Throwable exception) {
		put("exception", exception);
	}
}
