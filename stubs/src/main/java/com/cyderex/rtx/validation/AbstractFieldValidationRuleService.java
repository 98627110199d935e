package com.cyderex.rtx.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.beans.Introspector;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Stand-in for the runtime host's base of field validation rules. The type name is the
 * descriptor's type attribute, or the class name without "ValidationRuleService"; the error's
 * bundle key is the descriptor's errorKey attribute (a custom message), or the type name.
 */
public abstract class AbstractFieldValidationRuleService extends AbstractService {

	private final String typeName;

	private final String customKey;

	public AbstractFieldValidationRuleService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
		String type = descr == null ? null : descr.attributeValue("type");
		this.typeName = StringUtils.isBlank(type)
				? Introspector.decapitalize(StringUtils.removeEnd(getClass().getSimpleName(), "ValidationRuleService"))
				: type;
		this.customKey = descr == null ? null : descr.attributeValue("errorKey");
	}

	public abstract NextValidationPolicy validate(RTXField field) throws RTXException;

	public String getTypeName() {
		return typeName;
	}

	public boolean hasCustomErrorMessage() {
		return !StringUtils.isBlank(customKey);
	}

	public String getBundleKey() {
		return hasCustomErrorMessage() ? customKey : typeName;
	}
}
