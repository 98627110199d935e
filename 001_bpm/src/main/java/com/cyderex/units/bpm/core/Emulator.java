package com.cyderex.units.bpm.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.units.bpm.model.Activity;

import java.util.Map;

import org.hibernate.Session;

/**
 * Runs processes without their users and services: when BPManager holds one, it gives the clock,
 * performs the activities and assigns them.
 */
public interface Emulator {

	long currentTimeMillis();

	/** Performs the activity instance and gives the oids of the next activity types. */
	Object[] executeActivity(Activity activity, Object activityInstance, Map localContext, Map sessionContext,
			Session session) throws RTXException;

	void assignActivity(Activity activity, Object activityInstance, Session session) throws RTXException;
}
