package com.cyderex.json.objects;

/**
 * Stand-in for the host library's value of an object in a JSON document: its type (a model
 * type, e.g. integer), its name in the document and the value.
 */
public interface IJsonValueProperty {

	String getType();

	String getMappingName();

	Object getValue();
}
