package com.cyderex.units.bpm.core.handlers;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.blob.FileTransaction;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.QueryHelper;
import com.cyderex.units.bpm.core.BPHelper;
import com.cyderex.units.bpm.core.ProcessParameters;
import com.cyderex.units.bpm.model.BusinessObject;
import com.cyderex.units.bpm.model.Parameter;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * Reads and writes process parameter values, kept as parameter instances of a process instance.
 * Multiple values, including business object oids, are stored as one string joined with
 * VALUE_SEPARATOR.
 */
public class ParametersHandler extends BPHelper {

	/**
	 * a String representing the null value 
	 */
	public static final String NULL_VALUE = "N/D";
	
	/**
	 * Divider used for multiValued String 
	 */
	public static final String VALUE_SEPARATOR = "_$$_";
	
	
	private final ExecutionContext executionCtx;

	protected ParametersHandler(ExecutionContext executionCtx) throws RTXException {
		super(executionCtx.service);
		this.executionCtx = executionCtx;
	}

	/**
	 * Sets the parameter values
	 * @param processInstance the process instance
	 * @param parameters the parameter values
	 * @param activityInstance
	 * @throws RTXException
	 */
	public void setParametersValues(Object processInstance, ProcessParameters parameters, Object activityInstance) throws RTXException {

		// A null parameter set is a no-op. Names not declared in the process model are skipped
		// without error.
		if (parameters == null) {
			return;
		}
		com.cyderex.units.bpm.model.Process processModel =
				  bpManager.getProcessModel(getProcessByProcessInstance(processInstance));
		Iterator iterator = parameters.iterator();
		while (iterator.hasNext()) {
			String name = (String)iterator.next();
			Parameter parameter = processModel.getParameterModel(name);
			if (parameter != null) {
				setParameterValue(processInstance, parameter, parameters.get(name), activityInstance);
			}
		}
	}

	/**
	 * Sets the parameter value
	 * @param processInstance the process instance
	 * @param parameter the parameter value
	 * @param value
	 * @param activityInstance
	 * @throws RTXException
	 */
	public void setParameterValue(Object processInstance, Parameter parameter, Object value, Object activityInstance) throws RTXException {
		this.setParameterValue(processInstance, parameter, value, activityInstance, true);
	}
	
	/**
	 * Sets the parameter's value into the running process instance
	 * @param processInstance the process instance
	 * @param parameter the parameter model
	 * @param value the value of the parameter
	 * @param activityInstance the activity instance
	 * @param deletePreviousBOs whether to to delete the previous BOs when overriding the parameter value
	 * @throws RTXException
	 */
	private void setParameterValue(Object processInstance, Parameter parameter, Object value, Object activityInstance, boolean deletePreviousBOs) throws RTXException {

		String parameterName = parameter.getName();
		try {
			Set clobPersisterSet = new HashSet();
			if (logDebugEnabled()) {
				logDebug(new StringBuffer("Setting parameter: '").append(parameterName).append("' = ").append(ArrayUtils.toString(value, "")).toString());
			}
			Object process = getProcessByProcessInstance(processInstance);
			Query query = bpManager.getParameterTypeQuery(executionCtx.hbSession, parameterName, getProcessOid(process));
			Object parameterType = firstResult(query);
			if (parameterType == null) {
				throw new Exception(new StringBuffer("Unable to locate output parameter named '")
						.append(parameterName).append("' for the process '").append(processInstance).append("'")
						.toString());
			}
			// Normalizes the value to its stored string form before the comparison below, so an
			// equal value given as an array or typed object is recognized as unchanged. For
			// example, {"4", "9"} becomes "4_$$_9".
			value = computeValueToSave(value, parameter.getType());
			Object parameterTypeOid = getAttributeValue(parameterType, "parameterTypeOid");
			Object processInstanceOid = getProcessInstanceOid(processInstance);
			query = bpManager.getCurrentParameterInstanceQuery(executionCtx.hbSession, parameterTypeOid, processInstanceOid);
			Object parameterInstance = firstResult(query);
			if (parameterInstance != null) {
				// parameter unchanged
				if(ObjectUtils.equals(value, getAttributeValue(parameterInstance, "parameterInstanceValue"))){
					// When the value did not change, no new history row is written and no business
					// object is deleted. Two nulls also count as equal.
					return;
				}
			}
			Object  previousBOOids = null;
			if (parameterInstance != null) {
				// Old business object oids are remembered only when deletion is requested.
				if (deletePreviousBOs && parameter.isBO()) {
					previousBOOids = getAttributeValue(parameterInstance, "parameterInstanceValue");
				}
				// Parameter instances form a history: the old row is kept and only flagged as no
				// longer current, and a new current row is saved below.
				setAttributeValue(parameterInstance, "parameterInstanceCurrent", Boolean.FALSE);
				executionCtx.hbSession.update(parameterInstance);
			}
			Class clazz = ms.getEntityClass("ParameterInstance");
			parameterInstance = BeanHelper.newInstance(clazz, service);
			setAttributeValue(parameterInstance, "parameterInstanceCurrent", Boolean.TRUE);
			setAttributeValue(parameterInstance, "parameterInstanceTimestamp", now());
			// The declared type of the value column decides the setter. Text values go through a
			// LOB persister collected in clobPersisterSet and completed after the flush.
			if ("text".equals(ms.getAttributeProperty("parameterInstanceValue", "type")))
				setTextAttributeValue(parameterInstance, "parameterInstanceValue", value, executionCtx.hbSession,clobPersisterSet);
			else
				setAttributeValue(parameterInstance, "parameterInstanceValue", value);
			connect(parameterInstance, parameterType, "parameterInstance2ParameterType");
			connect(parameterInstance, processInstance, "parameterInstance2ProcessInstance");
			if (activityInstance != null) {
				connect(parameterInstance, activityInstance, "parameterInstance2ActivityInstance");
			}
			executionCtx.hbSession.save(parameterInstance);
			// The flush writes the new row before the LOB persisters collected for text values are
			// completed.
			executionCtx.hbSession.flush();
			Iterator iter = clobPersisterSet.iterator();
			while (iter.hasNext()) {
				((RTXLobPersister) iter.next()).postUpdateField(executionCtx.hbSession, service);
			}
			if (logDebugEnabled()) {
				logDebug(new StringBuffer("Parameter set: '").append(parameterName).append("' = ").append(value).toString());
			}
			// Delete previous value if is a BO
			if (previousBOOids != null && parameter.isBO()) {
				// Deletes only the objects referenced by the old value and not by the new one,
				// after the new value is saved. For example, old "3_$$_5_$$_7" and new "5" deletes
				// 3 and 7.
				Set oidsToDelete = new HashSet();
				String[] previousOids = StringUtils.splitByWholeSeparator(BeanHelper.asString(previousBOOids), VALUE_SEPARATOR);
				if (previousOids != null) {
					oidsToDelete.addAll(Arrays.asList(previousOids));
				}
				if (value != null) {
					String[] newOids = StringUtils.splitByWholeSeparator(BeanHelper.asString(value), VALUE_SEPARATOR);
					oidsToDelete.removeAll(Arrays.asList(newOids));
				}
				if (!oidsToDelete.isEmpty()) {
					Iterator iterator = oidsToDelete.iterator();
					while (iterator.hasNext()) {
						String boOid = (String)iterator.next();
						try {
							Object bo = loadBOInstance(parameter.getBusinessObject(), boOid);
							// An oid whose object is no longer found is skipped, not treated as an
							// error.
							if (bo == null) {
								continue;
							}
							executionCtx.getProcessObjectsDisposer().deleteObject(parameter.getBusinessObject().entityId, bo);
						} catch (Throwable e) {
							throw new RTXException(new StringBuffer("Unable to delete business object '")
									.append(clazz).append("[boOID:").append(boOid).append("]").append("'")
									.toString(), e);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including the missing parameter type above and a failed deletion,
			// reaches the caller as an RTXException naming the parameter and the value.
			throw new RTXException(new StringBuffer("Unable to set parameter '").append(parameterName).append("' value: ").append(value).toString(), e);
		}
	}

	/**
	 * Returns the single string stored for a parameter. Null or an empty array gives null, nested
	 * arrays are flattened one level, and the elements are joined with VALUE_SEPARATOR. A lone
	 * value has no separator, so "7" stays "7".
	 */
	private String computeValueToSave(Object value, String type) throws RTXException {
		if(value instanceof String){
			// A string already containing the separator is taken as encoded and returned
			// untouched, with no blob or boolean conversion.
			if(((String)value).indexOf(VALUE_SEPARATOR)>-1){
				return (String)value;
			} 
		}
		Object[] objects = BeanHelper.asObjectArray(value);
		if (ArrayUtils.isEmpty(objects)) {
			return null;
		}
		List flattened = new ArrayList();
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && objects[i].getClass().isArray()) {
				flattened.addAll(Arrays.asList((Object[])objects[i]));
			} else {
				flattened.add(objects[i]);
			}
		}
		objects = flattened.toArray();
		if ("blob".equals(type)) {
			RTXBLOBService blobService = rtx.getBLOBService();
			for (int i = 0; i < objects.length; i++) {
				RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(objects[i], rtx);
				// Empty blob entries are left as given.
				if (BLOBHelper.isEmpty(blobData)) {
					continue;
				}
				// Blob data without a stored file is written to a fresh file under the upload
				// directory and replaced by the string of the data built from its relative path.
				// Data already backed by a file keeps its own string form.
				if (!blobData.fileExists()) {
					// Set transaction
					blobData.setTransaction(executionCtx.localCtx);
					File targetFile = getNewFile(blobData.getName());
					blobService.writeBLOB(blobData, targetFile);
					String path = blobService.getRelativePath(targetFile);
					objects[i] = BeanHelper.asString(BLOBHelper.getRTXBLOBData(path, rtx));
				} else {
					objects[i] = blobData.toString();
				}
			}
		} else if ("boolean".equals(type)) {
			for (int i = 0; i < objects.length; i++) {
				// Booleans are stored as strings, so convertValue can turn them back with
				// toBoolean.
				objects[i] = BeanHelper.asString(toBoolean(objects[i]));
			}
		}
		return StringUtils.join(BeanHelper.asStringArray(objects), VALUE_SEPARATOR);
	}

	/**
	 * Gets the parameter's value of the running process instance
	 * @param processInstance the process instance
	 * @param activityInstance
	 * @param parameter the parameter model
	 * @return the value of the parameter
	 * @throws RTXException
	 */
	public Object getParameterValue(Object processInstance, Object activityInstance, Parameter parameter)
		throws RTXException {

		if (processInstance == null) {
			throw new InvalidParameterException("Invalid 'processInstance' null value");
		}
		if (parameter == null) {
			throw new InvalidParameterException("Invalid 'parameter' null value");
		}
		try {
			logDebug(new StringBuffer("Reading parameter: ").append(parameter).toString());
			Object processOid = getProcessOid(getProcessByProcessInstance(processInstance));
			Object parameterType = firstResult(
					bpManager.getParameterTypeQuery(executionCtx.hbSession, parameter.getName(), processOid));
			// Unlike setting, reading a parameter the process does not declare yields null instead
			// of failing.
			if (parameterType == null) {
				return null;
			}
			Object parameterTypeOid = getAttributeValue(parameterType, "parameterTypeOid");
			Object processInstanceOid = getProcessInstanceOid(processInstance);
			// Any override for this activity type is written as the current value before the
			// current instance is read, so the returned value already reflects it.
			setParameterOverrideValue(processInstance, activityInstance, parameterType, parameter);
			Query query = bpManager.getCurrentParameterInstanceQuery(executionCtx.hbSession, parameterTypeOid, processInstanceOid);
			
			Object parameterInstance = firstResult(query);
			if (parameterInstance == null) {
				return null;
			}
			String value = BeanHelper.asString(getAttributeValue(parameterInstance, "parameterInstanceValue"));
			Object typedValue = convertValue(value, parameter.getType());
			// Parameters with the multiple edit policy always come back as an array, even for a
			// single stored value.
			if (parameter.multipleEditPolicy()) {
				typedValue = BeanHelper.asObjectArray(typedValue);
			}
			if (logDebugEnabled()) {
				logDebug(
					new StringBuffer("Read parameter: ")
						.append(parameter.getName())
						.append(" = ")
						.append(ArrayUtils.toString(typedValue, ""))
						.toString());
			}
			return typedValue;
		} catch (Throwable e) {
			throw new RTXException(
				new StringBuffer("Unable to get value of the parameter '")
					.append(parameter.getName())
					.append("'")
					.toString(),
				e);
		}
	}
	
	/**
	 * Sets the override value of the parameter
	 * @param processInstance the process instance
	 * @param activityInstance the activity instance
	 * @param parameterType the parameter type
	 * @param parameter the parameter model
	 * @throws RTXException
	 */
	private void setParameterOverrideValue(Object processInstance, Object activityInstance, Object parameterType, Parameter parameter) throws RTXException {

		// Overrides apply only when reading in the context of an activity.
		if (activityInstance == null || processInstance == null) {
			return;
		}
		try {
			Object activityType = getActivityType(activityInstance);
			Object parameterOverride = getParameterOverride(processInstance, activityType, parameterType, parameter);
			if (parameterOverride != null) {
				Object value = BeanHelper.getBeanProperty(parameterOverride, "value", service);
				// Passing false keeps the objects referenced by the replaced value, so applying an
				// override never deletes business objects.
				setParameterValue(processInstance, parameter, value, activityInstance, false);
			}
		} catch (Throwable e) {
			throw new RTXException(new StringBuffer("Unable to set the override value of the parameter '")
		            .append(parameter.getName()).append("'").toString(), e);
		}
	}

	/**
	 * Gets the parameter override value for the activity type applied to the hierarchical process instances
	 * @param processInstance the process instance
	 * @param activityType the activity type
	 * @param parameterType the parameter type
	 * @param parameter the parameter model
	 * @return the parameter override value
	 * @throws RTXException
	 */
	public Object getParameterOverride(Object processInstance, Object activityType, Object parameterType, Parameter parameter) throws RTXException {

		if (processInstance == null || activityType == null) {
			return null;
		}
		try {
			Object processInstanceOid = getProcessInstanceOid(processInstance);
			Object activityTypeOid = getActivityTypeOid(activityType);
			Object parameterTypeOid = getAttributeValue(parameterType, "parameterTypeOid");
			Query query = bpManager.getParameterOverrideQuery(executionCtx.hbSession, processInstanceOid, activityTypeOid, parameterTypeOid);
			if (query == null) {
				return null;
			}
			Object parameterOverride = QueryHelper.firstResult(query);
			if (parameterOverride != null) {
				return parameterOverride;
			}
			// Without an override on this instance the search moves to the parent process
			// instance. It ends at the first match, at a null query, or at a null parent, which is
			// checked on entry.
			Object parentProcessInstance = getConnectedObject(processInstance, "subprocessInstance2ParentProcessInstance");
			return getParameterOverride(parentProcessInstance, activityType, parameterType, parameter);
		} catch (Throwable e) {
			throw new RTXException(new StringBuffer("Unable to get the parameter override '")
					.append(parameter.getName()).append("' for activity type ").append(activityType).toString(), e);
		}
	}

	/**
	 * Converts the parameter value into the Java type corresponding to the parameter data type
	 * @param value the parameter value
	 * @param type the parameter data type
	 * @return the converted value
	 */
	private Object convertValue(String value, String type) {

		if (StringUtils.isBlank(value)) {
			return null;
		}
		// Multiple values are split on the separator and each one is converted. A result with one
		// element is unwrapped to that element.
		if (value.indexOf(VALUE_SEPARATOR) != -1) {
			String[] values = StringUtils.splitByWholeSeparator(value, VALUE_SEPARATOR);
			if (values == null) {
				return null;
			}
			Object[] result = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = _convertValue(values[i], type);
			}
			if (result.length == 1) {
				return result[0];
			}
			return result;
		}
		return _convertValue(value, type);
	}
	
	private Object _convertValue(Object value, String type) {
		try {
			if ("blob".equals(type)) {
				return BLOBHelper.getRTXBLOBData(value, rtx);
			} else if ("boolean".equals(type)) {
				return toBoolean(value);
			}
			return ConvertUtils.convert(BeanHelper.asString(value), getJavaType(type));
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Gets the values for all the parameter of a running process instance
	 * @param processInstance the process instance
	 * @return the parameter values
	 * @throws RTXException
	 */
	public ProcessParameters getProcessParameters(Object processInstance) throws RTXException {

		if (processInstance == null) {
			throw new InvalidParameterException("Invalid 'processInstance' null value");
		}
		ProcessParameters parameters = ProcessParameters.createNew();
		Object process = getProcessByProcessInstance(processInstance);
		com.cyderex.units.bpm.model.Process processModel =	bpManager.getProcessModel(process);
		Query query = bpManager.getProcessInstanceParametersQuery(executionCtx.hbSession, getProcessInstanceOid(processInstance));
		Iterator iterator = query.iterate();
		while (iterator.hasNext()) {
			Object[] row = BeanHelper.asObjectArray(iterator.next());
			String name = BeanHelper.asString(row[0]);
			Parameter parameterModel = processModel.getParameterModel(name);
			if (parameterModel != null) {
				// Each row holds the parameter name and its stored value. Names not in the process
				// model keep their value unconverted.
				parameters.set(name, convertValue(BeanHelper.asString(row[1]), parameterModel.getType()));
			} else {
				parameters.set(name, row[1]);
			}
		}
		if (logDebugEnabled()) {
			Iterator i = parameters.iterator();
			while (i.hasNext()) {
				String parameter = (String)i.next();
				logDebug(new StringBuffer("Read parameter: ")
						.append(parameter)
						.append(" = ")
						.append(ArrayUtils.toString(parameters.get(parameter), ""))
						.toString());
			}
		}
		return parameters;
	}
	
	/**
	 * Returns the list of possible values associated with the parameter 
	 * (including values used to filter the possible values associated with the BO properties)
	 * @param processInstance the process instance
	 * @param parameterName the name of the parameter
	 * @return the list of the possible case values
	 * @throws RTXException
	 */	
	public List getCaseValues(Object processInstance, String parameterName)throws RTXException {
		Object process = getProcessByProcessInstance(processInstance);
		com.cyderex.units.bpm.model.Process processModel = bpManager.getProcessModel(process);
		Parameter parameterModel = processModel.getParameterModel(parameterName);
		if (parameterModel == null)
			return ListUtils.EMPTY_LIST;
		return parameterModel.getCaseValues();
	}
	
	/**
	 * Returns the list of possible values associated with the BO property of the parameter 
	 * (including values used to filter the possible values associated with the BO properties)
	 * @param processInstance the process instance
	 * @param parameterName the name of the parameter
	 * @param boPropertyUUID the UUID of the BO property of the parameter
	 * @return the list of the possible case values
	 * @throws RTXException
	 */	
	public List getCaseValues(Object processInstance, String parameterName, String boPropertyUUID)throws RTXException {
		Object process = getProcessByProcessInstance(processInstance);
		com.cyderex.units.bpm.model.Process processModel = bpManager.getProcessModel(process);
		Parameter parameterModel = processModel.getParameterModel(parameterName);
		if (parameterModel == null)
			return ListUtils.EMPTY_LIST;
		return parameterModel.getCaseValues(boPropertyUUID);
	}
	
	private File getNewFile(String name) throws RTXException {
		File uploadDir = new File(rtx.getUploadDirectory());
		// Only the part after the last "/" is kept as the file name.
		if (StringUtils.contains(name, "/"))
			name = StringUtils.substringAfterLast(name, "/");

		File uploadFolder = new File(uploadDir, "parameter");
		uploadFolder.mkdirs();
		File file = null;
		try {
			// Create a new directory inside the upload one and return the new file inside
			int subDirIndex = 1;
			// Tries numbered subdirectories 1, 2, ... of "parameter" until one holds no file of
			// that name, so an existing file is never overwritten. If "parameter/1/a.pdf" exists,
			// "parameter/2/a.pdf" is created.
			File subDir = new File(uploadFolder, String.valueOf(subDirIndex));
			subDir.mkdir();
			file = new File(subDir, name);
			boolean correct = subDir.isDirectory() && file.createNewFile();
			if (!correct) {
				do {
					subDir = new File(uploadFolder, String.valueOf(++subDirIndex));
					subDir.mkdir();
					file = new File(subDir, name);
					correct = subDir.isDirectory() && file.createNewFile();
				} while (!correct);
			}
			return file;
		} catch (Throwable t) {
			throw new RTXException("An exception occurred creating a new file", t);
		}
	}
	
	// BUSINESS OBJECTS	
	
	/**
	 * Gets the associated business object instances for the specified parameter of a running process instance
	 * @param processInstance the process instance
	 * @param activityInstance the activity instance
	 * @param boParameter the parameter model
	 * @return the array of the business objects associated with the specified parameter
	 * @throws RTXException
	 */
	public Object[] getBusinessObjects(Object processInstance, Object activityInstance, Parameter boParameter)
		throws RTXException {

		if (processInstance == null) {
			throw new InvalidParameterException("Invalid 'processInstance' null value");
		}
		if (boParameter == null) {
			throw new InvalidParameterException("Invalid 'boParameter' null value");
		}
		if (boParameter.getBusinessObject() == null) {
			throw new InvalidParameterException(
					new StringBuffer("The parameter '").append(boParameter)
							.append("' does not reference any business object").toString());
		}
		Object[] oids = BeanHelper.asObjectArray(getParameterValue(processInstance, activityInstance, boParameter));
		if (ArrayUtils.isEmpty(oids)) {
			// No stored oids gives null, not an empty array.
			return null;
		}
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		String entityName = getEntityClassName(bo.entityId);
		String oidAttrName = getAttributeFieldName(bo.keyAttributeId);
		Query query = executionCtx.hbSession.createQuery(
		    new StringBuffer("from ").append(entityName).append(" _ent where _ent.").append(oidAttrName).append(" in(:oids)").toString());
		query.setParameterList("oids", oids);
		Object[] boBeans = query.list().toArray();
		for (int i = 0; i < boBeans.length; i++) {
			// Beans are evicted so that changes callers make to them are not written back by this
			// session.
			executionCtx.hbSession.evict(boBeans[i]);
			BeanHelper.updateBLOBData(bo.entityId, boBeans[i], service);
		}
		return boBeans;
	}

	/**
	 * Gets the business object instance having the specified oid
	 * @param oid the business object oid
	 * @param boParameter the business object parameter
	 * @return the business object value
	 * @throws RTXException
	 */
	public Object getBusinessObject(Object oid, Parameter boParameter) throws RTXException {

		if (oid == null) {
			throw new InvalidParameterException("Invalid 'oid' null value");
		}
		if (boParameter == null) {
			throw new InvalidParameterException("Invalid 'boParameter' null value");
		}
		if (boParameter.getBusinessObject() == null) {
			throw new InvalidParameterException(
					new StringBuffer("The parameter '").append(boParameter)
							.append("' does not reference any business object").toString());
		}
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		String entityName = getEntityClassName(bo.entityId);
		String oidAttrName = getAttributeFieldName(bo.keyAttributeId);
		Query query = executionCtx.hbSession.createQuery(
		    new StringBuffer("from ").append(entityName).append(" _ent where _ent.").append(oidAttrName).append(" = :oid)").toString());
		query.setParameter("oid", getTypedValue(oid, bo.keyAttributeId));
		Object boBean = query.uniqueResult();
		if (boBean == null) {
			return null;
		}
		executionCtx.hbSession.evict(boBean);
		BeanHelper.updateBLOBData(bo.entityId, boBean, service);
		return boBean;
	}

	/**
	 * For each property in the <code>boParameter</code> business object with the corresponding 
	 * <code>uuid</code>, returns the values of the properties of the business object instances associated 
	 * with the specified parameter of a running process instance
	 * @param processInstance the process instance
	 * @param activityInstance the activity instance
	 * @param boParameter the parameter model
	 * @param uuids a list of UUIDs identifying the properties of the business object 
	 * @return a list of an array (or list) containing the values of the properties with the corresponding <code>uuid</code>
	 * @throws RTXException
	 */
	public List getBOPropertiesValues(Object processInstance, Object activityInstance, Parameter boParameter, List uuids)
		throws RTXException {

		if (processInstance == null) {
			throw new InvalidParameterException("Invalid 'processInstance' null value");
		}
		if (boParameter == null) {
			throw new InvalidParameterException("Invalid 'boParameter' null value");
		}
		if (boParameter.getBusinessObject() == null) {
			throw new InvalidParameterException(
					new StringBuffer("The parameter '").append(boParameter)
							.append("' does not reference any business object").toString());
		}
		if (uuids == null) {
			throw new InvalidParameterException("Invalid 'propUUIDs' null value");
		}
		Object[] oids = BeanHelper.asObjectArray(getParameterValue(processInstance, activityInstance, boParameter));
		if (ArrayUtils.isEmpty(oids)) {
			return null;
		}
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		// The property array follows the order of uuids, which fixes the column order of each row.
		BusinessObject.Property[] boProperties = new BusinessObject.Property[uuids.size()];
		for (int i = 0; i < uuids.size(); i++) {
			boProperties[i] = bo.getProperty((String)uuids.get(i));
			boProperties[i].assertMappingIsValid();
		}
		Query query = executionCtx.hbSession.createQuery(computeHQLBusinessObjectQuery(bo, boProperties));
		query.setParameterList("oids", oids);
		List result = new ArrayList();
		// With the multiple edit policy the result is column-wise: one array per uuid, each
		// holding that property's value for every object. Otherwise only the first row is used.
		if (boParameter.multipleEditPolicy()) {
			List[] columnValues = new List[uuids.size()];
			for (int i = 0; i < columnValues.length; i++) {
				columnValues[i] = new ArrayList();
			}
			Iterator iterator = QueryHelper.iterate(query);
			while (iterator.hasNext()) {
				Object[] row = BeanHelper.asObjectArray(iterator.next());
				Object oid = row[row.length - 1];
				for (int i = 0; i < row.length - 1; i++) {
					if ("blob".equals(boProperties[i].attributeType)) {
						columnValues[i].add(getBLOBData(boProperties[i].attributeId, oid, row[i]));
					} else {
						columnValues[i].add(row[i]);
					}
				}
			}
			for (int i = 0; i < columnValues.length; i++) {
				result.add(columnValues[i].toArray());
			}
		} else {
			Object[] row = BeanHelper.asObjectArray(firstResult(query));
			if (ArrayUtils.isEmpty(row)) {
				// No matching object yields one null per requested uuid, keeping positions aligned
				// with uuids.
				for (int i = 0; i < uuids.size(); i++) {
					result.add(null);
				}
			} else {
				Object oid = row[row.length - 1];
				for (int i = 0; i < row.length - 1; i++) {
					if ("blob".equals(boProperties[i].attributeType)) {
						result.add(getBLOBData(boProperties[i].attributeId, oid, row[i]));
					} else if (boProperties[i].multipleSelection) {
						result.add(StringUtils.splitByWholeSeparator(BeanHelper.asString(row[i]), VALUE_SEPARATOR));
					}else {
						result.add(row[i]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the value of specified property of one or all the business objects associated with the specified parameter
	 * @param processInstance the process instance
	 * @param activityInstance the activity instance
	 * @param boParameter the parameter model
	 * @param boProperty the property of the business object
	 * @param firstResult whether to return just the value of the first business object instance instead of all of them
	 * @return the value (or the array of values) of the business object property of the business object instances
	 * @throws RTXException
	 */
	public Object getBOPropertyValue(Object processInstance, Object activityInstance, Parameter boParameter,
			                            BusinessObject.Property boProperty, boolean firstResult)
		throws RTXException {

		if (processInstance == null) {
			throw new InvalidParameterException("Invalid 'processInstance' null value");
		}
		if (boParameter == null) {
			throw new InvalidParameterException("Invalid 'boParameter' null value");
		}
		if (boParameter.getBusinessObject() == null) {
			throw new InvalidParameterException(
					new StringBuffer("The parameter '").append(boParameter)
							.append("' does not reference any business object").toString());
		}
		if (boProperty == null) {
			throw new InvalidParameterException("Invalid 'boProperty' null value");
		}
		Object[] oids = BeanHelper.asObjectArray(getParameterValue(processInstance, activityInstance, boParameter));
		if (ArrayUtils.isEmpty(oids)) {
			return null;
		}
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		boProperty.assertMappingIsValid();
		Query query = executionCtx.hbSession.createQuery(
		    computeHQLBusinessObjectQuery(bo, new BusinessObject.Property[] { boProperty }));
		query.setParameterList("oids", oids);
		if (firstResult) {
			query.setMaxResults(1);
		}
		List result = new ArrayList();
		// Each row holds the property value first and the owning oid second.
		for (Iterator iterator = query.iterate(); iterator.hasNext();) {
			Object[] row = BeanHelper.asObjectArray(iterator.next());
			if ("blob".equals(boProperty.attributeType)) {
				result.add(getBLOBData(boProperty.attributeId, row[1], row[0]));
			} else {
				result.add(row[0]);
			}
		}
		if (result.isEmpty()) {
			return null;
		}
		if (boParameter.multipleEditPolicy()) {
			return result.toArray();
		}
		if (boProperty.multipleSelection) {
			return StringUtils.splitByWholeSeparator(BeanHelper.asString(result.get(0)), VALUE_SEPARATOR);
		}else{
			return result.get(0);
		}
	}

	/**
	 * For each couple <code>uuids</code>, <code>propertyValues</code>, sets the value of the properties of one
	 * or all the business objects associated with the specified parameter of a running process instance
	 * @param processInstance the process instance
	 * @param boParameter the parameter model
	 * @param oids the oids of the existing business object instance to which assign the values (if not null)
	 * @param uuids the uuids identifying the properties of the business object
	 * @param propertyValues the values of the properties of all instances of a business object
	 * @param activityInstance the activity instance
	 * @throws RTXException
	 */
	public void setBOPropertiesValues(Object processInstance, Parameter boParameter,
			                                 String[] oids, List uuids, List propertyValues, Object activityInstance)
		throws RTXException {

		if (processInstance == null) {
			throw new InvalidParameterException("Invalid 'processInstance' null value");
		}
		if (boParameter == null) {
			throw new InvalidParameterException("Invalid 'boParameter' null value");
		}
		if (boParameter.getBusinessObject() == null) {
			throw new InvalidParameterException(
					new StringBuffer("The parameter '").append(boParameter)
							.append("' does not reference any business object").toString());
		}
		boolean multipleEditPolicy = boParameter.multipleEditPolicy();
		// A null list counts as size -1, so uuids and propertyValues must be both null or of equal
		// size.
		int s1 = uuids != null ? uuids.size() : -1;
		int s2 = propertyValues != null ? propertyValues.size(): -1;
		if (s1 != s2) {
			throw new RTXException(
				new StringBuffer("Invalid method parameters size ")
					.append("uuids:").append(s1)
					.append("  propertyValues:").append(s2)
					.toString());
		}
		BusinessObject bo = boParameter.getBusinessObject();
		bo.assertMappingIsValid();
		Class clazz = ms.getEntityClass(bo.entityId);
		List boInstances = new ArrayList();
		if (oids != null) {
			for (int i = 0; i < oids.length; i++) {
				// Null oids are skipped. An oid that loads no object gets a fresh instance in its
				// place.
				if (oids[i] != null) {
					Object oid = getTypedValue(oids[i], bo.keyAttributeId);
					Object boInstance = loadBOInstance(bo, oid);
					if (boInstance == null) {
						boInstance = BeanHelper.newInstance(clazz, bpManager);
					}
					boInstances.add(boInstance);
				}
			}
		}
		if (multipleEditPolicy) {
			// New instances are added until the longest value array is covered. Two oids with
			// value arrays of lengths 3 and 1 give one extra instance, three in all.
			int size = (oids != null) ? oids.length : 0;
			for (Iterator i = (propertyValues != null) ? propertyValues.iterator() : Collections.EMPTY_LIST.iterator(); i.hasNext();) {
				Object[] value = BeanHelper.asObjectArray(i.next());
				size = Math.max(size, value != null ? value.length : 0);
			}
			size -= boInstances.size();
			for (int n = 0; n < size; n++) {
				boInstances.add(BeanHelper.newInstance(clazz, bpManager));
			}
		}else {
			// Without the multiple edit policy at least one instance is edited, created new when
			// no oid was given.
			if (boInstances.isEmpty()) {
				boInstances.add(BeanHelper.newInstance(clazz, bpManager));
			}
		}
		FileTransaction ft = null;
		// Inside a transaction, written and removed files are recorded on the file transaction.
		// Without one, old files are deleted directly below.
		if (Boolean.TRUE.equals(executionCtx.localCtx.get("com.cyderex.rtx.IN_TRANSACTION"))) {
			ft = BLOBHelper.locateFileTransaction(executionCtx.localCtx);
			if (ft == null) {
				BLOBHelper.createAndStoreFileTransaction(executionCtx.localCtx, rtx);
				ft = BLOBHelper.locateFileTransaction(executionCtx.localCtx);
			}
		}
		Set lobPersisterSet = new HashSet();
		if (uuids != null && !uuids.isEmpty()) {
			for (int i = 0; i < propertyValues.size(); i++) {
				String uuid = (String)uuids.get(i);
				BusinessObject.Property property = bo.getProperty(uuid);
				property.assertMappingIsValid();
				String attrId = property.attributeId;
				String type = ms.getAttributeProperty(attrId, "type");
				Object[] values = BeanHelper.asObjectArray(propertyValues.get(i));
				if(values!=null){
					for (int e = 0; e < boInstances.size(); e++) {
						Object boBean = boInstances.get(e);
						// Without the multiple edit policy, a multiple-selection property stores
						// all given values as one joined string on every instance. A joined value
						// equal to "$$NULL$$" clears it.
						if (!multipleEditPolicy && property.multipleSelection && values.length>0) {
							Object value = StringUtils.join(BeanHelper.asStringArray(values), VALUE_SEPARATOR);
							if ("$$NULL$$".equals(value))
								value = null;
							if ("text".equals(type)) {
								value = value!=null?value.toString():null;
								setTextAttributeValue(boInstances.get(e), attrId, value, executionCtx.hbSession,lobPersisterSet);
							}else {
								setAttributeValue(boInstances.get(e), attrId, getTypedValue(value, attrId));
							}
						}else{
							// A single value applies to every instance. Otherwise the value at the
							// instance's position is used, and an instance past the end of the
							// array gets null and keeps its current value.
							Object value = (values.length == 1) ? values[0] : (e < values.length) ? values[e] : null;
							if (value != null) {
								// The "$$NULL$$" marker clears the attribute explicitly, unlike a
								// missing value, which leaves it untouched.
								if(value.equals("$$NULL$$"))
									value = null;
								if ("blob".equals(type)) {
									RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(value, rtx);
									if (blobData != null) {
										// Set transaction
										blobData.setTransaction(executionCtx.localCtx);
										String storageType = ms.getAttributeProperty(attrId, "storageType");
										String refFieldName = ms.getBLOBRefFieldName(attrId);
										String oldPath = (String)BeanHelper.getBeanProperty(boBean, refFieldName, service);
										// Database-stored blobs keep the file name in the
										// reference field and the content in the binary field,
										// through a LOB persister completed after the flush below.
										// An empty blob clears both.
										if ("database".equals(storageType)) {
											String binaryFieldName = ms.getBLOBBinaryFieldName(attrId);
											RTXLobPersister blobPersister = bpManager.getHibernateService().createBlobPersister();
											lobPersisterSet.add(blobPersister);
											if (BLOBHelper.isEmpty(blobData)) {
												BeanHelper.setBeanProperty(boBean, refFieldName, null, service);
												blobPersister.updateField(boBean, binaryFieldName, null, executionCtx.hbSession, service);
											} else {
												BeanHelper.setBeanProperty(boBean, refFieldName, blobData.getName(), service);
												blobPersister.updateField(boInstances.get(e), binaryFieldName, blobData, executionCtx.hbSession, service);
											}
										} else {
											RTXBLOBService blobService = rtx.getBLOBService();
											if (!BLOBHelper.isEmpty(blobData)) {
												File targetFile = blobService.getNewFile(blobData.getName(), attrId);
												// With the overwrite upload policy the target file
												// is backed up in the file transaction before it is
												// written.
												if (ft != null && "overwrite".equals(ms.getAttributeProperty(attrId, "uploadPolicy"))) {
													ft.backupFile(targetFile);
												}
												blobService.writeBLOB(blobData, targetFile);
												String path = blobService.getRelativePath(targetFile);
												BeanHelper.setBeanProperty(boBean, refFieldName, path, service);
												if (ft != null) {
													ft.addAddedFile(path);
												}
											} else {
												BeanHelper.setBeanProperty(boBean, refFieldName, null, service);
											}
											// With the delete policy the previous file is removed
											// only when the reference actually changed. Inside a
											// transaction the removal is handed to it.
											if ("delete".equals(ms.getAttributeProperty(attrId, "deletePolicy"))) {
												String path = BeanHelper.asString(BeanHelper.getBeanProperty(boBean, refFieldName, service));
												if (!StringUtils.isBlank(oldPath) && !oldPath.equals(path)) {
													File file = blobService.getFile(oldPath);
													if (ft != null) {
														ft.addFileToRemove(oldPath);
													} else if (file != null && file.exists()) {
														file.delete();
													}
												}
											}
										}
									}
								} else if ("boolean".equals(type)) {
									setAttributeValue(boInstances.get(e), attrId, toBoolean(value));
								} else if ("text".equals(type)) {
									value = value!=null?value.toString():null;
									setTextAttributeValue(boInstances.get(e), attrId, value, executionCtx.hbSession,lobPersisterSet);
								} else {
									setAttributeValue(boInstances.get(e), attrId, getTypedValue(value, attrId));
								}
							}
						}
					}
				}
			}
		}
		List newOids = new ArrayList();
		for (Iterator iterator = boInstances.iterator(); iterator.hasNext();) {
			Object boObject = iterator.next();
			executionCtx.hbSession.saveOrUpdate(boObject);
			newOids.add(getAttributeValue(boObject, bo.keyAttributeId));
		}
		// Instances are flushed before the collected LOB persisters are completed.
		executionCtx.hbSession.flush();
		Iterator iter = lobPersisterSet.iterator();
		while (iter.hasNext()) {
			((RTXLobPersister) iter.next()).postUpdateField(executionCtx.hbSession, service);
		}
		// The parameter then references exactly the saved objects. Objects it referenced before
		// but no longer does are deleted by setParameterValue.
		setParameterValue(processInstance, boParameter, newOids.toArray(), activityInstance);
	}
	
	/**
	 * Loads business object entity having the given oid
	 * @param bo business object information
	 * @param oid business object oid
	 * @return loaded business object entity, null if none found
	 * @throws RTXException
	 */
	private Object loadBOInstance(BusinessObject bo, Object oid) throws RTXException {

		// The oid is converted to the key attribute's type before binding.
		oid = getTypedValue(oid, bo.keyAttributeId);
		StringBuffer buf = new StringBuffer();
		buf.append("from ");
		buf.append(new StringBuffer(String.valueOf(bo.entityClassName)).append(" _e where _e.").toString());
		buf.append(bo.keyAttributeFieldName);
		buf.append(" = :oid)");
		Query query = executionCtx.hbSession.createQuery(buf.toString());
		query.setParameter("oid", oid);
		return firstResult(query);
	}

	/**
	 * Gets blob data from oid owner and blobValue
	 * @param attributeId
	 * @param oid
	 * @param blobRef
	 * @return {@link RTXBLOBData}
	 * @throws RTXException
	 */
	private RTXBLOBData getBLOBData(String attributeId, Object oid, Object blobRef) throws RTXException {

		RTXBLOBData blobData = null;
		if ("database".equals(ms.getAttributeProperty(attributeId, "storageType"))) {
			// Database storage locates content by the owner's key, so the first key attribute of
			// the attribute's entity is mapped to the oid.
			String keyAttributeId = (String)ms.getKeyAttributeIds(ms.getEntityId(attributeId)).get(0);
			Map keyValues = new HashMap();
			keyValues.put(keyAttributeId, oid);
			blobData = BLOBHelper.getRTXBLOBData(BeanHelper.asString(blobRef), attributeId, keyValues, rtx);
		} else {
			blobData = BLOBHelper.getRTXBLOBData(BeanHelper.asString(blobRef), rtx);
		}
		// An empty blob is reported as null.
		if (BLOBHelper.isEmpty(blobData)) {
			return null;
		}
		return blobData;
	}
	
	/**
	 * Gets the query to get values of properties of a business object
	 * @param bo information about the business object
	 * @param boProperties information a business object properties
	 * @return HQL query
	 * @throws RTXException
	 */
	private String computeHQLBusinessObjectQuery(BusinessObject bo, BusinessObject.Property[] boProperties)
		throws RTXException {

		List selectAttributes = new ArrayList();
		for (int i = 0; i < boProperties.length; i++) {
			BusinessObject.Property boProperty = boProperties[i];
			String attrId = boProperty.attributeId;
			String importPath = ms.getAttributeProperty(attrId, "importPath");
			if (StringUtils.isBlank(importPath)){
				selectAttributes.add(new StringBuffer().append(bo.entityId).append(".").append(attrId).toString());
			}else{
				selectAttributes.add(new StringBuffer().append(bo.entityId).append(".").append(importPath).toString());			
			}
		}
		// The key is always appended last. Callers therefore read the owning oid from the final
		// column of each row and the property values from the columns before it, in the order of
		// boProperties.
		selectAttributes.add(new StringBuffer().append(bo.entityId).append(".").append(bo.keyAttributeId).toString());
		BOQueryComposer queryComposer = new BOQueryComposer(selectAttributes,
				new StringBuffer().append(bo.entityId).append(".").append(bo.keyAttributeId).toString(), ms);
		return queryComposer.computeQuery();
	}

	/**
	 * HQL query composer for BO properties
	 */
	private static class BOQueryComposer {

		private static final String ALIAS_PREFIX = "_al";
		private final List attributes;
		private final String oidAttr;
		private final ModelService ms;
		private final Map aliases;
		private final Set derivedAttributes;
		private int aliasIndex = 0;

		/**
		 * Constructor
		 * @param attributes connected attributes
		 * @param oidAttr oid attribute of the BO
		 * @param ms the ModelService
		 */
		BOQueryComposer(List attributes, String oidAttr, ModelService ms) {

			this.attributes = attributes;
			this.oidAttr = oidAttr;
			this.ms = ms;
			aliases = new HashMap();
			derivedAttributes = new HashSet();
		}

		public String computeQuery() {

			for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
				String attrId = (String)iterator.next();
				// Registers an alias for every prefix of an attribute's role chain, so attributes
				// reached through the same roles share one join. For "E.r1.a" the keys "E" and
				// "E.r1" get "_al1" and "_al2", and a later "E.r1.b" adds nothing. A derived
				// target also gets its own alias, keyed by the full attribute id, which the select
				// and from clauses look up.
				String[] chain = StringUtils.split(StringUtils.substringBeforeLast(attrId, "."), ".");
				List chainPart = new ArrayList();
				for (int j = 0; j < chain.length; j++) {
					chainPart.add(chain[j]);
					String key = StringUtils.join(chainPart, ".");
					if (!aliases.containsKey(key)) {
						aliases.put(key, new StringBuffer(ALIAS_PREFIX).append(++aliasIndex).toString());
					}
				}
				String targetAttr = StringUtils.substringAfterLast(attrId, ".");
				if ("true".equals(ms.getAttributeProperty(targetAttr, "derived"))) {
					derivedAttributes.add(targetAttr);
					aliases.put(attrId, new StringBuffer(ALIAS_PREFIX).append(++aliasIndex).toString());
				}
			}
			StringBuffer query = new StringBuffer();
			query.append(computeSelectClause());
			query.append(computeFromClause());
			query.append(computeWhereClause());
			return query.toString();
		}

		/**
		 * Select clause of BO query
		 * @return select clause
		 */
		private String computeSelectClause() {

			List selectAttributes = new ArrayList();
			for (Iterator iterator = attributes.iterator(); iterator.hasNext();) {
				String attrId = (String)iterator.next();
				String rolesChain = StringUtils.substringBeforeLast(attrId, ".");
				String targetAttrId = StringUtils.substringAfterLast(attrId, ".");
				String field = "";
				if (derivedAttributes.contains(targetAttrId)) {
					field = new StringBuffer().append(aliases.get(attrId)).append(".").append("value").toString();
				} else {
					String fieldName = ms.getAttributeFieldName(targetAttrId);
					field = new StringBuffer().append(aliases.get(rolesChain)).append(".").append(fieldName).toString();
					// For blob attributes the reference field, named with a "Ref" suffix, is
					// selected instead of the content.
					if ("blob".equals(ms.getAttributeProperty(targetAttrId, "type"))) {
						field += "Ref";
					}
				}
				selectAttributes.add(field);
			}
			return new StringBuffer("select ").append(StringUtils.join(selectAttributes, ", ")).toString();
		}

		/**
		 * From clause of BO query
		 * @return from clause
		 */
		private String computeFromClause() {

			List roleChains = new ArrayList(new HashSet(aliases.keySet()));
			StringBuffer buf = new StringBuffer(" from ");
			// Sorting puts every key after its own prefixes ("E" before "E.r1"), so the alias a
			// join starts from is declared before the join that uses it.
			Collections.sort(roleChains);
			// chain holds, for each key, the part not yet written. After a segment is written it
			// is stripped from the front of every entry, so a join's parent key is the full key
			// minus its remaining suffix and the dot. With keys "E" and "E.r1", once "E" is
			// written the second entry is "r1" and its parent key is "E".
			String[] chain = (String[])roleChains.toArray(new String[0]);
			String[] fullChain = (String[])roleChains.toArray(new String[0]);
			for (int i = 0; i < chain.length; i++) {
				if (StringUtils.isBlank(chain[i]) || chain[i].equals("."))
					continue;
				String[] chainParts = StringUtils.split(chain[i], ".");
				for (int j = 0; j < chainParts.length; j++) {
					// A segment that is an entity id starts a root in the from list. Any other
					// segment is a role or derived attribute, left-joined from its parent alias.
					if (ms.getEntityIds().contains(chainParts[j])) {
						if (i > 0) {
							buf.append(", ");
						}
						buf.append(ms.getEntityClassName(chainParts[j]));
						buf.append(new StringBuffer(" ").append(aliases.get(chainParts[j])).toString());
					} else {
						String key = fullChain[i].substring(0, fullChain[i].length() - chain[i].length() - 1);
						buf.append(new StringBuffer(" left join ").append(aliases.get(key)).append(".").toString());
						// Derived attributes are joined through their "Bean" field and read as
						// "value" in the select clause.
						if (derivedAttributes.contains(chainParts[j])) {
							buf.append(
								new StringBuffer().append(ms.getAttributeFieldName(chainParts[j])).append("Bean").toString());
						} else {
							buf.append(ms.getRoleFieldName(chainParts[j]));
						}
						buf.append(
							new StringBuffer().append(" ").append(
									aliases.get(new StringBuffer().append(key).append(".").append(chainParts[j]).toString())).toString());
					}
					for (int e = 0; e < chain.length; e++) {
						chain[e] = StringUtils.removeStart(chain[e], chainParts[j]);
						chain[e] = StringUtils.removeStart(chain[e], ".");
					}
				}
			}
			return buf.toString();
		}

		/**
		 * Where clause of BO query
		 * @return where clause
		 */
		private String computeWhereClause() {

			// Filters on the key attribute through the alias of its role chain, matching the :oids
			// list bound by callers. For "E.k" this gives " where _al1.<field of k> in(:oids)".
			String rolesChain = StringUtils.substringBeforeLast(oidAttr, ".");
			String fieldName = ms.getAttributeFieldName(StringUtils.substringAfterLast(oidAttr, "."));
			return new StringBuffer(" where ").append(aliases.get(rolesChain)).append(".")
					.append(fieldName).append(" in(:oids)").toString();
		}
	}
}
