package com.cyderex.rtx.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the runtime host's loop handler: the loops running in an operation context,
 * innermost last, kept in that context.
 */
public class LoopHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String KEY = "com.cyderex.rtx.LOOP_HANDLER";

	private final List loops = new ArrayList();

	public static LoopHandler get(Map context) {
		LoopHandler handler = (LoopHandler) context.get(KEY);
		if (handler == null) {
			handler = new LoopHandler();
			context.put(KEY, handler);
		}
		return handler;
	}

	public void startLoop(String loopId, Map context) {
		if (!loops.contains(loopId)) {
			loops.add(loopId);
		}
	}

	public void endLoop(String loopId) {
		loops.remove(loopId);
	}
}
