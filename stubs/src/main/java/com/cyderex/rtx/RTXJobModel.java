package com.cyderex.rtx;

import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's model of a job, read from its descriptor: the unit its
 * operation chain starts at (InitUnit). Running the job runs that chain on a new context
 * holding the job's input parameters (name to value) and a session of its own.
 */
public class RTXJobModel extends AbstractService {

	private final String initUnitId;

	public RTXJobModel(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		this.initUnitId = DescriptorHelper.getChildValue(descr, "InitUnit", true, this);
	}

	/** Runs the job's chain with the input parameters; logs the units passed. */
	public void run(Map inputParameters) throws RTXException {
		Map context = ContextFactory.createNewLocalContext();
		context.putAll(inputParameters);
		List trace = new ArrayList();
		getManager().executeChain(initUnitId, context, ContextFactory.createNewSessionContext(), trace);
		logInfo("Job ran: " + trace);
	}

	public String toString() {
		return getId();
	}
}
