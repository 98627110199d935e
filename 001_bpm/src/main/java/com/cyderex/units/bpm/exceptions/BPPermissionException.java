/*
 * Exception for refused access to an activity instance. It keeps an error type code and the
 * activity model, and at construction time it fills a property map with the user's and the
 * instance's details so a handler can report them.
 */
package com.cyderex.units.bpm.exceptions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Exception thrown when the user requires to access to an activity without required permissions.
 *
 */
public class BPPermissionException extends RTXException {
	private static final long serialVersionUID = 1L;

	/**
	 * These codes are the values expected for the errorType constructor argument and are exposed
	 * through getErrorType and the "errorType" property.
	 */
	public static final String WRONG_CREDENTIALS = "WRONG_CREDENTIALS";
	public static final String ASSIGNED_ACTIVITY = "ASSIGNED_ACTIVITY";
	public static final String COMPLETED_ACTIVITY = "COMPLETED_ACTIVITY";
	public static final String ABORTED_ACTIVITY = "ABORTED_ACTIVITY";
	public static final String CANCELLED_ACTIVITY = "CANCELLED_ACTIVITY";

	private String errorType;
	private Activity activityModel;
	/**
	 * Filled only by the constructor; its keys are "errorType", "activityModel" and the user,
	 * instance, assignee and group entries below.
	 */
	private Map props = new HashMap();
	
	public BPPermissionException(String errorType, String msg, Object user, Activity activityModel, Object activityInstance, RTXService service) {
		super(msg);
		this.errorType=errorType;
		this.activityModel=activityModel;
		// These two entries are stored before the try block, so they are present even when the
		// later lookups fail.
		props.put("errorType",getErrorType());
		props.put("activityModel", getActivityModel());
		// If any lookup in this block throws, the keys that follow it are never added, but the
		// exception is still constructed with its message and type.
		try{
			BPHelper bpHelper = new BPHelper(service);
			props.put("userName", bpHelper.getAttributeValue(user,"userName"));
			props.put("userOid", bpHelper.getAttributeValue(user,"userOID"));
			props.put("activityInstanceOid", bpHelper.getActivityInstanceOid(activityInstance));
			// This name comes from the activity model, not from the instance.
			props.put("activityInstanceName",activityModel.getName());
			Object activityUser = bpHelper.getConnectedObject(activityInstance, "activityInstance2User");
			Object activityGroup = bpHelper.getConnectedObject(activityInstance, "activityInstance2Group");
			props.put("activityUserOid", bpHelper.getAttributeValue(activityUser,"userOID"));
			props.put("activityUserName", bpHelper.getAttributeValue(activityUser,"userName"));
			props.put("activityGroupOid", bpHelper.getAttributeValue(activityGroup,"groupOID"));
			props.put("activityGroupName", bpHelper.getAttributeValue(activityGroup, "groupName"));
		}catch(Exception e){}
	}
	
	public String getErrorType() {
		return errorType;
	}

	public Activity getActivityModel() {
		return activityModel;
	}
	
	/**
	 * Returns the internal map itself, so callers that change it change this exception's
	 * properties.
	 */
	public Map getProperties(){
		return props;
	}
	
}
