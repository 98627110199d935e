package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Map;

/**
 * Stand-in for the runtime host's reader of a content unit's output parameters from its bean:
 * "dataSize" is the size of its data (0 when the bean has none); any other name is a property
 * path of the bean (e.g. "data.name", "nameArray"), null while the bean has no data.
 */
public class UnitServiceHelper {

	private final RTXService service;

	public UnitServiceHelper(RTXService service) {
		this.service = service;
	}

	public Object computeParameterValue(Object unitBean, String outputParamName, Map pageContext, Map sessionContext)
			throws RTXException {
		if (unitBean == null) {
			return null;
		}
		Object dataSize = BeanHelper.getBeanProperty(unitBean, "dataSize", service);
		if ("dataSize".equals(outputParamName)) {
			return dataSize == null ? new Integer(0) : dataSize;
		}
		if (dataSize == null || ((Integer) dataSize).intValue() == 0) {
			return null;
		}
		return BeanHelper.getBeanProperty(unitBean, outputParamName, service);
	}
}
