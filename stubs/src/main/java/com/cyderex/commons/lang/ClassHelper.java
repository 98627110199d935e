package com.cyderex.commons.lang;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Stand-in for the maker's Java-name helper: names turned into Java identifiers.
 */
public final class ClassHelper {

	private ClassHelper() {
	}

	/** A class name: the words of the name capitalized and joined, other characters dropped ("new order" gives "NewOrder"). */
	public static String toValidClassName(String name) {
		return identifier(WordUtils.capitalize(StringUtils.defaultString(name).replaceAll("[^A-Za-z0-9_$]+", " ")));
	}

	/** A field name: the class name with its first letter in lower case ("New order" gives "newOrder"). */
	public static String toValidFieldName(String name) {
		return StringUtils.uncapitalize(toValidClassName(name));
	}

	private static String identifier(String words) {
		String s = StringUtils.deleteWhitespace(words);
		return s.length() > 0 && Character.isDigit(s.charAt(0)) ? "_" + s : s;
	}
}
