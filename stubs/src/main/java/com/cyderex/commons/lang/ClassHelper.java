package com.cyderex.commons.lang;

/**
 * Stand-in for the maker's class helper: names turned into Java names.
 */
public final class ClassHelper {

	private ClassHelper() {
	}

	/**
	 * A valid Java field name for a name: its letters and digits, each word after the first
	 * capitalized ("e-mail address" gives "eMailAddress"), the first letter lower case, and "_"
	 * before a leading digit; null stays null.
	 */
	public static String toValidFieldName(String name) {
		if (name == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		boolean newWord = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isJavaIdentifierPart(c) || c == '$') {
				newWord = buf.length() > 0;
			} else {
				buf.append(newWord ? Character.toUpperCase(c) : buf.length() == 0 ? Character.toLowerCase(c) : c);
				newWord = false;
			}
		}
		if (buf.length() == 0 || Character.isDigit(buf.charAt(0))) {
			buf.insert(0, '_');
		}
		return buf.toString();
	}
}
