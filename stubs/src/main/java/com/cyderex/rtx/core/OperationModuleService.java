package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationModuleService;

import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's operation module: its descriptor names the input collector
 * (InputCollector); executing the module runs the operation chain from there on the given context
 * and gives the result of its last unit, the output collector.
 */
public class OperationModuleService extends AbstractService implements RTXOperationModuleService {

	private final String inputCollectorId;

	public OperationModuleService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		this.inputCollectorId = DescriptorHelper.getChildValue(descr, "InputCollector", true, this);
	}

	/** An input of the module is an input of its input collector: "<collector>.<name>". */
	public String getInputParameterId(String name) {
		return inputCollectorId + "." + name;
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		return getManager().executeChain(inputCollectorId, operationContext, sessionContext, null);
	}
}
