/*
 * An operation unit that does no work: execute ignores both contexts and returns a new bean whose
 * result code is always "success", so any flow that reaches it continues down its success path.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;

import java.util.Map;

import org.dom4j.Element;

public class InitJobUnitService extends AbstractService implements
		RTXOperationUnitService {
	public InitJobUnitService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	@Override
	public Object execute(Map pageContext, Map sessionContext)
			throws RTXException {
		BasicOperationUnitBean bean = new BasicOperationUnitBean();
		bean.setResultCode("success");
		return bean;
	}
}
