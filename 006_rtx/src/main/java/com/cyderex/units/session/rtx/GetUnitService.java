/*
 * Publishes a configured list of context parameters both as computed output values and as the
 * result of an operation. The names come from the descriptor's ContextParameters value, split on
 * "|". For each listed name the page or operation context value is used, with the session context
 * as the fallback, and names outside the list resolve to null.
 */
package com.cyderex.units.session.rtx;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class GetUnitService extends AbstractService implements RTXOperationUnitService, RTXContentUnitService{
	protected String[] contextParameters;
	
	public GetUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		
		// A value such as "a|b" gives {"a", "b"}, and split drops empty tokens, so "a||b" gives
		// the same two names.
		this.contextParameters = StringUtils.split(DescriptorHelper.getChildValue(descr, "ContextParameters", true, this), "|");
	}

	public Object computeParameterValue(String outputParamName, Map pageContext,
			Map sessionContext) throws RTXException {
		// Only configured names are answered; any other output name gets null without either map
		// being read.
		if (!ArrayUtils.contains(contextParameters, outputParamName)) {
			return null;
		}
		Object value = pageContext.get(outputParamName);
		// A null in the page context, whether absent or stored as null, falls through to the
		// session value.
		return value != null ? value : sessionContext.get(outputParamName);
	}

	public Object execute(Map operationContext, Map sessionContext)
			throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		for (int i = 0; i < contextParameters.length; i++) {
			// Every configured name is put into the bean, even when both contexts lack it and the
			// value is null.
			bean.put(contextParameters[i], computeParameterValue(contextParameters[i], operationContext, sessionContext));
		}
		return bean;
	}

	public void dispose() {
	}
	
}
