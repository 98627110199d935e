package com.cyderex.rtx.beans;

import java.io.Serializable;

/**
 * Stand-in for the runtime host's plain operation result: a result code ("success" unless set),
 * with the error message and exception of a failure.
 */
public class BasicOperationUnitBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resultCode = "success";

	private String errorMessage;

	private Throwable exception;

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}
}
