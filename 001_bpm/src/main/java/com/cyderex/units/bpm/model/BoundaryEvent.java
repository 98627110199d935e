package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.Map;

import org.dom4j.Element;

/**
 * An event attached to the boundary of an activity (its host). When it fires, the host is
 * cancelled, completed or aborted as the event's cancelActivity, completeActivity or
 * abortActivity attribute says; with none of them the host goes on (non-interrupting event).
 */
public class BoundaryEvent extends Activity {

	protected BoundaryEvent(Element element, Activity activity, Map localMap, Map globalMap, RTXManager rtx) throws RTXException {
		super(element, activity, localMap, globalMap, rtx);
	}

	/** The host activity. */
	public Activity getActivity() {
		return (Activity) parentNode;
	}

	/** The host's lane (read through the parent node: it is called while the event is built). */
	public Lane getLane() {
		return ((Activity) parentNode).getLane();
	}

	public Process getProcess() {
		return ((Activity) parentNode).getProcess();
	}

	public boolean cancelActivity() {
		return "true".equals(getAttribute("cancelActivity"));
	}

	public boolean completeActivity() {
		return "true".equals(getAttribute("completeActivity"));
	}

	public boolean abortActivity() {
		return "true".equals(getAttribute("abortActivity"));
	}
}
