/*
 * Carries notes written at one activity instance forward to the user activities that follow it.
 * createNextActivityNote stores a note on an activity instance. Later, updateNotes links to a
 * user-executed activity the notes left on the nearest preceding user activities, walking back
 * through automatic activities until it meets a start event.
 */
package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.model.Activity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NoteHandler extends BPHelper {

	private final ExecutionContext executionCtx;

	protected NoteHandler(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * Creates a Note, sets its text through a setter that collects lob persisters into
	 * clobPersisterSet, and stamps the current time. It links the note as a next-activity note of
	 * activityInstance, and to the current user when one is found.
	 */
	public void createNextActivityNote(String text, Object activityInstance) throws RTXException {
		Class clazz = ms.getEntityClass("Note");
		Object note = BeanHelper.newInstance(clazz, service);
		Set clobPersisterSet = new HashSet();
		setTextAttributeValue(note, "noteText", text, executionCtx.hbSession, clobPersisterSet);
		setAttributeValue(note, "noteTimestamp", now());
		connect(activityInstance, note, "nextActivityInstance2Notes", false);
		Object user = getUser(executionCtx.sessionCtx, executionCtx.hbSession);
		if (user != null) {
			connect(note, user, "note2User", false);
		}
		// The lob persisters run postUpdateField only after the note is saved, the activity
		// instance updated and the session flushed.
		executionCtx.hbSession.save(note);
		executionCtx.hbSession.update(activityInstance);
		executionCtx.hbSession.flush();
		for (Iterator iter = clobPersisterSet.iterator(); iter.hasNext();) {
			((RTXLobPersister) iter.next()).postUpdateField(executionCtx.hbSession, service);
		}

		if (logDebugEnabled()) {
			logDebug(new StringBuffer("Next activity instance(s) note '").append(text).append("' created").toString());
		}
	}

	/**
	 * Only user-executed activities receive notes; for others this returns without changes.
	 */
	public void updateNotes(Object activityInstance) throws RTXException {
		Activity activityModel = bpManager.getActivityTypeModel(getActivityType(activityInstance));
		if (!activityModel.isUserExecution()) {
			return;
		}
		Set notes = getNotes(activityInstance);
		for (Iterator iterator = notes.iterator(); iterator.hasNext();) {
			Object note = iterator.next();
			connect(note, activityInstance, "note2ActivityInstances");
		}
	}

	/**
	 * Collects notes from predecessors: a user-executed predecessor contributes its own
	 * next-activity notes, and any other predecessor is searched recursively. As soon as a
	 * predecessor is a start event, the notes gathered so far are returned and the remaining
	 * predecessors are skipped. The HashSet keeps a note reached along two paths only once.
	 */
	private Set getNotes(Object activityInstance) throws RTXException {
		Set result = new HashSet();
		Collection previousInstances = getConnectedObjects(activityInstance, "nextActivityInstance2PreviousActivityInstances");
		for (Iterator iterator = previousInstances.iterator(); iterator.hasNext();) {
			Object previousInstance = iterator.next();
			Object previousType = getActivityType(previousInstance);
			Activity activityModel = bpManager.getActivityTypeModel(previousType);
			if (activityModel.isStartEvent()) {
				return result;
			}
			if (!activityModel.isUserExecution()) {
				result.addAll(getNotes(previousInstance));
			} else {
				result.addAll(getConnectedObjects(previousInstance, "nextActivityInstance2Notes"));
			}
		}
		return result;
	}
}
