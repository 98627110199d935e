package com.cyderex.units.ws.rtx.beans;

import com.cyderex.rtx.beans.ExtendedOperationUnitBean;

import java.util.HashMap;
import java.util.Map;

/*
 * Java Bean to be returned at the end of unit {@link #RequestResponse} execution
 */
public class RequestResponseUnitBean extends ExtendedOperationUnitBean {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Created with the bean and never replaced, so getMap never returns null and callers may write
	 * into the returned map directly.
	 */
	private Map<Object, Object> map = new HashMap<>();

	/**
	 * Returns the map containing the results of the operation
	 * 
	 * @return the map containing the results of the operation
	 */
	public Map<Object, Object> getMap() {
		return map;
	}

	/**
	 * Sets the result value by key
	 * 
	 * @param key
	 *            the value key
	 * @param value
	 *            the value
	 */
	public void setParameterValue( String key, Object value ) {
		// A key that is already present has its value overwritten.
		getMap().put( key, value );
	}

}
