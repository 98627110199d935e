package com.cyderex.xsd;

/**
 * Stand-in for the host library's XSD base types: the built-in simple types of XML Schema that
 * values are converted from and to, by their local name in the XML Schema namespace.
 */
public enum XsdBaseType {

	STRING("string"), BOOLEAN("boolean"), INT("int"), INTEGER("integer"), LONG("long"), SHORT("short"),
	DECIMAL("decimal"), FLOAT("float"), DOUBLE("double"), DATE("date"), DATETIME("dateTime"), TIME("time"),
	BASE64BINARY("base64Binary"), HEXBINARY("hexBinary"), ANYTYPE("anyType");

	private final String xsdName;

	private XsdBaseType(String xsdName) {
		this.xsdName = xsdName;
	}

	/** The base type of values of a model type (integer, decimal, date, blob, ...); text types and others give STRING, none gives null. */
	public static XsdBaseType getByWebMlType(String type) {
		if (type == null) {
			return null;
		}
		String[][] types = { { "integer", "int" }, { "decimal", "decimal" }, { "float", "double" }, { "boolean", "boolean" },
				{ "date", "date" }, { "time", "time" }, { "timestamp", "dateTime" }, { "blob", "base64Binary" } };
		for (int i = 0; i < types.length; i++) {
			if (types[i][0].equals(type)) {
				return getByXsdName(types[i][1]);
			}
		}
		return STRING;
	}

	/** The base type of that local name (e.g. "int", "dateTime"); a name of no base type gives STRING, none gives null. */
	public static XsdBaseType getByXsdName(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		for (XsdBaseType type : values()) {
			if (type.xsdName.equals(name)) {
				return type;
			}
		}
		return STRING;
	}
}
