package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXManager;

import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.dom4j.Element;

/**
 * Stand-in for the runtime host's localization helper: whether a page's module is localized,
 * which its descriptor says with localized="true", the localizers of values and booleans.
 */
public final class LocalizationHelper {

	private LocalizationHelper() {
	}

	public static boolean isModuleLocalized(String pageId, Map pageContext, RTXManager manager) {
		Element page = pageId == null ? null : manager.getDescriptor(pageId);
		return page != null && "true".equals(page.attributeValue("localized"));
	}

	/** The localizer of a generic type's values: dates, times, timestamps and numbers have one; null for others. */
	public static ValueLocalizer getLocalizer(String genericType) {
		return "string".equals(genericType) || "boolean".equals(genericType) ? null : new ValueLocalizer(genericType);
	}

	/** True for "true", "on" and "yes", in any case. */
	public static boolean toBoolean(String value) {
		return BooleanUtils.toBoolean(value);
	}
}
