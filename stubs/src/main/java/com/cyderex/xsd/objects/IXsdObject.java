package com.cyderex.xsd.objects;

import com.cyderex.xsd.XsdBaseType;

import java.util.List;

/**
 * Stand-in for the host library's object of an XSD-typed document, which the digesters write to
 * and read from a document: its nodes are values of XSD base types or nodes of objects.
 */
public interface IXsdObject {

	/** The names of the object's nodes, in document order. */
	List getNodeNames() throws Exception;

	/** The base type of a value node; null for a node of objects. */
	XsdBaseType getNodeType(String name) throws Exception;

	/** Whether a node of objects repeats (holds many). */
	boolean isNodeRepeated(String name) throws Exception;

	/** The value of a value node, or the objects (IXsdObject) of a node of objects. */
	Object getNodeValue(String name) throws Exception;

	void setNodeValue(String name, Object value) throws Exception;

	/** A new object of a node of objects, added to it once this object is saved. */
	IXsdObject createNodeObject(String name) throws Exception;

	/** Saves the object and adds the objects created for its nodes; gives what it holds. */
	Object save() throws Exception;
}
