package com.cyderex.units.bpm.localization;

import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.units.bpm.model.Parameter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.Globals;

/**
 * Localizes the texts of processes (names, descriptions, messages) through the application's
 * message bundle, and the values of process parameters.
 */
public final class I18NUtils {

	private I18NUtils() {
	}

	/** The bundle's message of the text taken as a key; the text itself when the bundle lacks it. */
	public static String localize(Object textOrKey, Locale locale, RTXManager rtx) {
		String text = BeanHelper.asString(textOrKey);
		if (StringUtils.isBlank(text)) {
			return text;
		}
		return rtx.getLocalizationService().getMessage(text, null, locale);
	}

	/** The locale of the session (the struts locale attribute), else the application's default locale. */
	public static Locale getLocale(Map sessionContext, RTXLocalizationService localizationService) {
		Object locale = sessionContext != null ? sessionContext.get(Globals.LOCALE_KEY) : null;
		return locale instanceof Locale ? (Locale) locale : localizationService.getDefaultLocale();
	}

	/** The value as text: a date or time in the locale's format, the values of an array joined by ", ". */
	public static String localizeParameterValue(Parameter parameter, Object value, Locale locale) {
		if (value == null) {
			return "";
		}
		if (value.getClass().isArray()) {
			Object[] values = BeanHelper.asObjectArray(value);
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < values.length; i++) {
				buf.append(i > 0 ? ", " : "").append(localizeParameterValue(parameter, values[i], locale));
			}
			return buf.toString();
		}
		if (value instanceof Date) {
			locale = locale != null ? locale : Locale.getDefault();
			DateFormat format = "date".equals(parameter.getType()) ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
					: "time".equals(parameter.getType()) ? DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)
					: DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
			return format.format((Date) value);
		}
		return BeanHelper.asString(value);
	}
}
