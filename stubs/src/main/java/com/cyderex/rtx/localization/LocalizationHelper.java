package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXManager;

import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's localization helper: whether a page's module is localized,
 * which its descriptor says with localized="true".
 */
public final class LocalizationHelper {

	private LocalizationHelper() {
	}

	public static boolean isModuleLocalized(String pageId, Map pageContext, RTXManager manager) {
		Element page = pageId == null ? null : manager.getDescriptor(pageId);
		return page != null && "true".equals(page.attributeValue("localized"));
	}
}
