package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's unit type: a service that the host runs for a page or an
 * operation.
 */
public interface RTXUnitService extends RTXService {
}
