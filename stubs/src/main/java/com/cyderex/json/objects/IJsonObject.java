package com.cyderex.json.objects;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host library's object of a JSON document of entities, which the digesters
 * write to and read from a document. Attributes are named by their ids or by the names of their
 * values in the document.
 */
public interface IJsonObject {

	/** The values (IJsonValueProperty) of the named attributes. */
	List getValueProperties(Set attributes) throws Exception;

	/** The objects (IJsonObject) of the entity related to this one along the role. */
	List getRelatedObjects(String roleId, String entityId) throws Exception;

	/** Whether the role relates this object to many. */
	boolean isMaxCardMany(String roleId);

	/**
	 * Sets the values (by their names in the document) on the object whose key attributes have the
	 * values given for them, or on a new one.
	 */
	void setValues(Map values, Set keyAttributes) throws Exception;

	/** A new object of the entity, related to this one along the role once this one is saved. */
	IJsonObject createRelatedObject(String roleId, String entityId) throws Exception;

	/** Saves the object and relates it to the objects created for it; gives what it holds. */
	Object save() throws Exception;
}
