/*
 * Accumulates the details of a run (invalid addresses, failure reasons, exceptions, bodies,
 * subjects and message ids) through add methods. Each getter returns them as a new array.
 * Recording a non-blank failure reason also switches the inherited result code to error.
 */
package com.cyderex.units.utility.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class MailUnitBean extends BasicOperationUnitBean {
	/**
	 * Kept in a HashSet, so duplicate addresses collapse into one and the array order is
	 * unspecified.
	 */
	private Set invalidAddresses;

	private List failureReasons;

	private List exceptions;

	private List bodyList;

	private List subjectList;

	private List messageIds;

	public MailUnitBean() {
		invalidAddresses = new HashSet();
		failureReasons = new ArrayList();
		exceptions = new ArrayList();
		bodyList = new ArrayList();
		subjectList = new ArrayList();
		messageIds = new ArrayList();
	}

	/**
	 * 
	 * @return the failure reasons
	 */

	public String[] getFailureReasons() {
		// Each call allocates a new array, so callers can change it without affecting the stored
		// list.
		return (String[]) failureReasons
				.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	/**
	 *
	 * @return the invalid addresses
	 */

	public String[] getInvalidAddresses() {
		return (String[]) invalidAddresses
				.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	/**
	 * @return the list of send errors
	 */

	public Throwable[] getExceptions() {
		return (Throwable[]) exceptions.toArray(new Throwable[0]);
	}

	public String[] getBodyArray() {
		return (String[]) bodyList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	public String[] getSubjectArray() {
		return (String[]) subjectList.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	public String[] getMessageIdArray() {
		return (String[]) messageIds.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
	}

	public void addFailureReason(String failureReason) {
		// Only a non-blank reason sets the error code, but every reason, including null or blank,
		// is appended.
		if (!StringUtils.isBlank(failureReason))
			this.setResultCode("error");
		failureReasons.add(failureReason);
	}

	public void addInvalidAddress(String invalidAddress) {
		invalidAddresses.add(invalidAddress);
	}

	public void addException(Throwable exception) {
		exceptions.add(exception);
	}

	public void addBody(String body) {
		bodyList.add(body);
	}

	public void addSubject(String subject) {
		subjectList.add(subject);
	}

	public void addMessageId(String messageId) {
		messageIds.add(messageId);
	}
}
