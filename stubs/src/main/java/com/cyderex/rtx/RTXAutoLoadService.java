package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's auto-load service type: a service that the manager creates and
 * starts when it starts, and stops when it stops.
 */
public interface RTXAutoLoadService extends RTXService {

	void start() throws RTXException;

	void stop(Map context);
}
