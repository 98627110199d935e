package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's form unit type: a content unit whose fields a page's form
 * bean holds.
 */
public interface RTXFormUnitService extends RTXService {
}
