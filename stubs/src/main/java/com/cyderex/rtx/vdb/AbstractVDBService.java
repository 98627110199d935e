package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's base of units that use the virtual database: the objects of
 * volatile entities, held in the session (see VirtualEntityTable).
 */
public abstract class AbstractVDBService extends AbstractService {

	public AbstractVDBService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}
}
