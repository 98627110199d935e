/*
 * Serves an event-calendar content unit by handing bean construction to EventCalendarUnitHelper,
 * which is configured once from the descriptor values ShortMonths, ShortWeekdays and
 * YearsBlockSize. Both execute and computeParameterValue go through getUnitBean. It reuses a bean
 * cached in ctx under "_" plus the unit id unless that bean's dataSize is zero, stores the result
 * back under the same key, and then localizes month and weekday names. dispose clears the helper
 * reference.
 */
package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The "Event calendar" content unit service
 */
public class EventCalendarUnitService extends AbstractService implements RTXCachedContentUnitService {

	private EventCalendarUnitHelper calendarHelper;

	public EventCalendarUnitService(String id, RTXManager manager, Element descriptor) throws RTXException {
		super(id, manager, descriptor);
		// Only the exact string "true" turns on abbreviated names; any other value leaves full
		// names.
		boolean shortMonths = "true".equals(DescriptorHelper.getChildValue(descriptor, "ShortMonths", true, this));
		boolean shortWeekdays = "true".equals(DescriptorHelper.getChildValue(descriptor, "ShortWeekdays", true, this));
		// NumberUtils.toInt returns 5 when YearsBlockSize is missing or not a number.
		int numberOfYears = NumberUtils.toInt(DescriptorHelper.getChildValue(descriptor, "YearsBlockSize", true, this), 5);
		calendarHelper = new EventCalendarUnitHelper(getId(), shortMonths, shortWeekdays, numberOfYears);
	}

	protected Object getUnitBean(Map ctx, Map sctx) throws RTXException {
		// Compute bean
		Object bean = ctx.get(new StringBuffer("_").append(getId()).toString());
		if (bean == null) {
			bean = createUnitBean(ctx, sctx);
		} else {
			// Retrieve post-action unit dataSize from page
			int dataSize = (Integer) BeanHelper.getBeanProperty(bean, "dataSize", this);
			// A cached bean that reports zero data is rebuilt rather than reused.
			if (dataSize == 0) {
				bean = createUnitBean(ctx, sctx);
			}
		}
		// Storing the bean under the same key lets later calls in the same request reuse it.
		ctx.put(new StringBuffer("_").append(getId()).toString(), bean);

		if (bean instanceof ExtendedContentUnitBean) {
        	ExtendedContentUnitBean eunitBean = (ExtendedContentUnitBean) bean;
        	// Localization runs on every call, even for a cached bean, so monthNames and
        	// dayOfWeekNames always match the current locale.
        	calendarHelper.localizeCalendarBean(eunitBean, ctx, sctx, this);
        }
		
		return bean;
	}
	
	public Object computeParameterValue(String outputParamName, Map ctx, Map sctx) throws RTXException {
		 Object unitBean = getUnitBean(ctx, sctx);
		 if (unitBean == null) {
			return null;
		 }
		 
	 	// The per-day "date[].date" parameter is answered with the bean's single currentDate, the
	 	// selected day.
	 	if ("date[].date".equals(outputParamName)) {
	 		outputParamName="currentDate";
	 	}
	 	
		return BeanHelper.getBeanProperty(unitBean, outputParamName, this);
	}
	
	
	public Object execute(Map ctx, Map sctx) throws RTXException {
		return getUnitBean(ctx, sctx);
	}
	
	
	public Object createUnitBean(Map ctx, Map sctx) throws RTXException {
		return calendarHelper.createCalendarBean(ctx, sctx);
	}
	
	
	public void dispose() {
		calendarHelper = null;
	}
	
}
