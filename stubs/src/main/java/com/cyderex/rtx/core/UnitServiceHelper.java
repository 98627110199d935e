package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.Map;

/**
 * Stand-in for the runtime host's helper of content units: the output parameters of a unit's
 * bean.
 */
public class UnitServiceHelper {

	private final RTXService service;

	public UnitServiceHelper(RTXService service) {
		this.service = service;
	}

	/** The bean's property of that name (a map's entry, a nested path a.b). */
	public Object computeParameterValue(Object bean, String name, Map pageContext, Map sessionContext) throws RTXException {
		return BeanHelper.getBeanProperty(bean, name, service);
	}
}
