/*
 * Holds an operation unit's result together with a collector code formed from a result code and
 * unit id, which its string form puts in front of the inherited output.
 */
package com.cyderex.units.module.rtx;

import com.cyderex.rtx.beans.ExtendedOperationUnitBean;

import org.apache.commons.lang.StringUtils;

public final class ModuleResultBean extends ExtendedOperationUnitBean {

	private static final long serialVersionUID = 1L;

	public static final String RESULT_BEAN_KEY_SUFFIX = ".RESULT_BEAN";

	private String collectorCode;

	/**
	 * Empty or null operationResultCode falls back to "success", so (null, "u7") yields
	 * "success.u7".
	 */
	public void setResultCollectorCode(String operationResultCode,
			String unitId) {
		this.collectorCode = new StringBuffer(StringUtils.defaultIfEmpty(
				operationResultCode, "success")).append(".")
				.append(unitId).toString();
	}

	public String getResultCollectorCode() {
		return this.collectorCode;
	}

	public Object get(Object key) {
		return super.get(key);
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when no collector code was set yet.
		return new StringBuffer(String.valueOf(this.collectorCode)).append(":").append(
				super.toString()).toString();
	}
}
