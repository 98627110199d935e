package com.cyderex.rtx;

import com.cyderex.rtx.validation.ValidationSupport;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the runtime host's form unit type: a unit whose fields the page's form bean holds.
 * The host fills the form bean from a request (populateFields), localizes it and reads the
 * fields' values from it (getFieldValue).
 */
public interface RTXFormUnitService extends RTXService {

	Object getFieldValue(RTXFormBean formBean, String fieldName) throws RTXException;

	void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext) throws RTXException;

	void populateFields(RTXFormBean formBean, Map requestParameters, String linkId) throws RTXException;

	ValidationSupport getValidationSupport();

	List getFields();

	RTXFormUnitField getFieldById(String fieldId);
}
