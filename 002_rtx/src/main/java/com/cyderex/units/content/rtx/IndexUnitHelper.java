/*
 * Resolves output parameters of an index unit against its bean. It picks a "current" row of the
 * bean's data list by matching the entity's key attribute values, which are read from ctx.
 * computeParameterValue returns dataSize directly and takes plain property names straight from the
 * bean. Indexed names are read from the current row, or from the first row when
 * useFirstRowAsDefaultCurrent is set and no row matches. getCurrentIndex builds the key map
 * through the model service and scans the rows in order.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.math.NumberUtils;

public class IndexUnitHelper {
	
	private final RTXContentUnitService unitService;

	private final String entityId;

	private final boolean useFirstRowAsDefaultCurrent;

	
	public IndexUnitHelper(String entityId, boolean useFirstRowAsDefaultCurrent, RTXContentUnitService unitService) throws RTXException {		
		this.unitService = unitService;
		this.entityId = entityId;
		this.useFirstRowAsDefaultCurrent = useFirstRowAsDefaultCurrent;
	}
	 
	
	public boolean useFirstRowAsDefaultCurrent() {
		return useFirstRowAsDefaultCurrent;
	}
	

	public Object computeParameterValue(Object unitBean, String outputParamName, Map ctx, Map sctx) throws RTXException {
		if (unitBean == null) {
			return null;					
		}
		
		// A missing dataSize counts as zero, which makes every other parameter come back null.
		Integer dataSize = (Integer) ObjectUtils.defaultIfNull(BeanHelper.getBeanProperty(unitBean, "dataSize", unitService), NumberUtils.INTEGER_ZERO);
		if ("dataSize".equals(outputParamName)) {
			return dataSize;
		}

		if (dataSize.intValue() > 0) {
            int index = outputParamName.indexOf("[");
            if (index == -1) {
            	return BeanHelper.getBeanProperty(unitBean, outputParamName, unitService);
            }
                        
            ModelService modelService = unitService.getManager().getModelService();
            // Skips "[" and the two characters after it: for "data[].name", index is 4 and
            // substring(7) gives "name", which is then mapped to its bean field name.
            String fieldName = outputParamName.substring(index + 3);
			fieldName = modelService.getAttributeFieldName(fieldName);
			List data = (List) BeanHelper.getBeanProperty(unitBean, "data", unitService);

			int currentIndex = this.getCurrentIndex(data, ctx);
			if (currentIndex != -1) {
				return BeanHelper.getBeanProperty(data.get(currentIndex), fieldName, unitService);
			} else if (useFirstRowAsDefaultCurrent) {
				return BeanHelper.getBeanProperty(data.get(0), fieldName, unitService);
			}
		}

		return null;
	}
	
	
	public int getCurrentIndex(List data, Map ctx) throws RTXException {
		if (data == null || data.isEmpty()) {
			return -1;
		}

		ModelService ms = unitService.getManager().getModelService();
		List keyAttributes = ms.getKeyAttributeIds(this.entityId);
		if (keyAttributes ==  null || keyAttributes.isEmpty()) {
			return -1;
		}
		Map currentKeys = new HashMap();
		Iterator iter = keyAttributes.iterator();
		while (iter.hasNext()) {
			String attr = (String) iter.next();
			// Each key comes from ctx as "<unitId>.current.<attr>"; if any key is absent, no row
			// can be current.
			String value = BeanHelper.asString(ctx.get(new StringBuffer(String.valueOf(unitService.getId())).append(".current.").append(attr).toString()));
			if (value == null) {
				return -1;
			}
			currentKeys.put(ms.getAttributeFieldName(attr), value);
		}
		for (int i = 0; i < data.size(); i++) {
			boolean found = true;
			Iterator fieldIter = currentKeys.keySet().iterator();
			while (fieldIter.hasNext()) {
				String fieldName = (String) fieldIter.next();
				Object value = currentKeys.get(fieldName);
				// Rows are compared by the string form of each key field; a row must match every
				// key, and the first such row wins.
				Object fieldValue = BeanHelper.asString(BeanHelper.getBeanProperty(data.get(i), fieldName, unitService));
				if (!ObjectUtils.equals(value, fieldValue)) {
					found = false;
					break;
				}
			}
			if (found)
				return i;
		}
		return -1;
	}

}
