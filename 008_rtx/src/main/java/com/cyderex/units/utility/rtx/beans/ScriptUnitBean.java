/*
 * Carries a script run's result, which is either its output map or its return value. It also
 * carries a flag that makes ScriptUnitService rebuild the cached bean on the next lookup.
 */
package com.cyderex.units.utility.rtx.beans;

import com.cyderex.rtx.beans.BasicOperationUnitBean;

public class ScriptUnitBean extends BasicOperationUnitBean {

	private Object result;

	/**
	 * Set by the script's recomputeUnitBean closure and never reset on the same bean.
	 */
	private boolean recomputeUnitBean;

	public boolean isRecomputeUnitBean() {
		return recomputeUnitBean;
	}

	public void setRecomputeUnitBean(boolean recomputeUnitBean) {
		this.recomputeUnitBean = recomputeUnitBean;
	}

	/**
	 * @return the result
	 */
	public Object getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(Object result) {
		this.result = result;
	}

}
