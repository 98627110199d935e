package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's service type: anything the host creates from a descriptor.
 */
public interface RTXService {

	String getId();

	RTXManager getManager();
}
