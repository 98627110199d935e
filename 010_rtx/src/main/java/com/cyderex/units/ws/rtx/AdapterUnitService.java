/*
 * Builds an input XML document from the operation context and runs the configured XMLTransformer
 * on it, passing named input parameters alongside. The constructor reads the transformer name, the
 * number of input documents and the input parameter names from the AdapterUnit descriptor element.
 * execute stores the output document under "xmlDocument" and each output parameter as an array in
 * an AdapterUnitBean. Any failure is caught and recorded in the bean with result code "error"
 * instead of being thrown.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.xml.XMLTransformer;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.units.ws.rtx.beans.AdapterUnitBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Adapter RTX operation service implementation.
 */
public class AdapterUnitService extends AbstractService implements RTXOperationUnitService {
	protected XMLTransformer transformer;

	protected String[] inputParameters;

	protected int inputDocCount;

	/**
	 * Constructor
	 * 
	 * @param id
	 * @param mgr
	 * @param descr
	 * @throws RTXException
	 */
	public AdapterUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		String inputDocCountString = descr.valueOf("AdapterUnit/@inputDocCount");
		try {
			// The count defaults to 1 and is never below 1: "3" gives 3, while "0", "-2", blank or
			// non-numeric input gives 1.
			inputDocCount = Math.max(NumberUtils.toInt(inputDocCountString, 1), 1);
		} catch (Throwable e) {
			logError("Wrong input document cound value", e);
			throw new RTXException("Wrong input document count value", e);
		}
		transformer = new XMLTransformer(descr.valueOf("AdapterUnit/@transformer"), mgr);
		List<?> inputParameterList = descr.selectNodes("AdapterUnit/InputParameters/InputParameter");
		inputParameters = new String[inputParameterList.size()];
		for (int i = 0; i < inputParameterList.size(); i++) {
			// Each InputParameter element's text is a parameter name; its value is later looked up
			// in the operation context under "<id>.<name>".
			inputParameters[i] = ((Element) inputParameterList.get(i)).valueOf(".");
		}
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		AdapterUnitBean resultBean = new AdapterUnitBean();
		try {
			Document inputDoc = null;
			// With several inputs, the keys are "<id>.inputDocument1" to "<id>.inputDocumentN",
			// and each is copied under a new "root" element. Null entries are skipped. An Element
			// contributes a copy of itself, and a Document a copy of its root element.
			if (inputDocCount != 1) {
				inputDoc = XMLUtils.newDocument();
				Element root = inputDoc.addElement("root");
				for (int i = 1; i <= inputDocCount; i++) {
					Branch childBranch = (Branch) operationContext.get(getId() + ".inputDocument" + i);
					if (childBranch instanceof Document) {
						childBranch = ((Document) childBranch).getRootElement();
					}
					if (childBranch instanceof Element) {
						root.add(((Element) childBranch).createCopy());
					}
				}
			} else {
				Branch inputBranch = (Branch) operationContext.get(getId() + ".inputDocument");
				if (inputBranch instanceof Document) {
					// A Document input is used as is, without copying; an Element is copied into a
					// new document, and a missing input gives an empty document.
					inputDoc = (Document) inputBranch;
				} else if (inputBranch instanceof Element) {
					inputDoc = XMLUtils.newDocument();
					inputDoc.add(((Element) inputBranch).createCopy());
				} else {
					inputDoc = XMLUtils.newDocument();
				}
			}
			if (getLog().isTraceEnabled()) {
				logTrace("Input document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString(inputDoc));
			}

			Map<String, Object> trInputs = new HashMap<String, Object>();
			for (int i = 0; i < inputParameters.length; i++) {
				Object value = operationContext.get(getId() + "." + inputParameters[i]);
				// Parameters with no value in the operation context are left out of the
				// transformer inputs rather than passed as null.
				if (value != null) {
					trInputs.put(inputParameters[i], value);
				}
			}

			XMLTransformer.Result trResult = transformer.transform(inputDoc.getDocument(), trInputs, this, operationContext, sessionContext);
			Document outputDoc = trResult.getDocument();
			resultBean.put("xmlDocument", outputDoc);
			if (getLog().isTraceEnabled()) {
				logTrace("Output document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString(outputDoc));
			}

			Map params = trResult.getOutputParameters();
			for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
				Map.Entry param = (Map.Entry) i.next();
				String name = param.getKey().toString();
				// Each output parameter value is a List, stored in the bean as an array of the
				// same elements.
				List valueList = (List) param.getValue();
				resultBean.setParameterValue(name, valueList.toArray());
				if (getLog().isTraceEnabled()) {
					logTrace(name + "=" + computeLogMessage(valueList, 300));
				}
			}
			resultBean.setResultCode("success");
		} catch (Throwable e) {
			resultBean.setResultCode("error");
			fail("Unable to execute service", e, resultBean);
		}
		return resultBean;
	}

	/**
	 * Logs the error and stores it in the result bean.
	 * 
	 * @param msg
	 * @param t
	 * @param resultBean
	 */
	private void fail(String msg, Throwable t, AdapterUnitBean resultBean) {
		logError(msg, t);
		// The stored error message is prefixed with the service id, e.g. "[myId] Unable to execute
		// service", while the log gets the plain message.
		resultBean.setErrorMessage("[" + getId() + "] " + msg);
		resultBean.setException(t);
		resultBean.setResultCode("error");
	}

	/**
	 * Drops the transformer and parameter names.
	 */
	public void dispose() {
		transformer = null;
		inputParameters = null;
	}
}
