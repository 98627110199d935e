/*
 * Builds a month calendar bean for a content unit and attaches to each day the rows, loaded
 * through Hibernate, whose date attribute falls on that day. The calendar helper creates the bean
 * and localizes it. createUnitBean stores the month's first and last day in the page context,
 * lists the rows and spreads them over the bean's DateBean entries. getUnitBean caches the bean
 * under the underscore-prefixed unit id and rebuilds it when none is stored or the stored one is
 * empty.
 */
package com.cyderex.units.content.rtx.db;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.db.AbstractDBService;
import com.cyderex.rtx.db.DataProvider;
import com.cyderex.units.content.rtx.DateBean;
import com.cyderex.units.content.rtx.EventCalendarUnitHelper;
import com.cyderex.units.content.rtx.GregorianCalendar2;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;
import org.hibernate.Session;

public class EventCalendarUnitService extends AbstractDBService implements RTXCachedContentUnitService {
	protected DataProvider dataProvider;
	protected String dateAttribute;
	private EventCalendarUnitHelper calendarHelper;

    public EventCalendarUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);

		// Only the exact string "true" turns on short month or weekday names; YearsBlockSize falls
		// back to 5 when missing or not a number.
		boolean shortMonths = "true".equals(DescriptorHelper.getChildValue(descr, "ShortMonths", true, this));
		boolean shortWeekdays = "true".equals(DescriptorHelper.getChildValue(descr, "ShortWeekdays", true, this));
		int numberOfYears = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "YearsBlockSize", true, this), 5);
		this.calendarHelper = new EventCalendarUnitHelper(getId(), shortMonths, shortWeekdays, numberOfYears);

		dataProvider = new DataProvider(DescriptorHelper.getChild(descr, "Query", true, this), this);
		dateAttribute = DescriptorHelper.getChildValue(descr, "DateAttribute", true, this);
		// The configured attribute is replaced by the model's field name, which is the property
		// read from each row bean.
		dateAttribute = getManager().getModelService().getAttributeFieldName(dateAttribute);
	}
    
	protected Object getUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		Object bean = pageContext.get(new StringBuffer().append('_').append(getId()).toString());
		
		if (bean == null) {
			bean = createUnitBean(pageContext, sessionContext);
		}
		else {
			// Check if unit bean does not contain data
			int dataSize = ((Integer) BeanHelper.getBeanProperty(bean, "dataSize", this)).intValue();
			if (dataSize == 0) {
				bean = createUnitBean(pageContext, sessionContext);
			}
		}
		pageContext.put(new StringBuffer().append('_').append(getId()).toString(), bean);
		
		// Localization runs on every call, for cached beans as well as new ones.
		if (bean instanceof ExtendedContentUnitBean) {
			this.calendarHelper.localizeCalendarBean((ExtendedContentUnitBean)bean, pageContext, sessionContext, this);
		}
		
		return bean;
	}

    public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
        Object unitBean = getUnitBean(pageContext, sessionContext);
        if (unitBean == null) {
        	return null;
        }
        // Only date[].date is answered, with the bean's currentDate; any other name yields null.
        if ("date[].date".equals(outputParamName)) {
            return BeanHelper.getBeanProperty(unitBean, "currentDate", this);
        }
        return null;
    }
    
    public Object execute(Map pageContext, Map sessionContext) throws RTXException {
        return getUnitBean(pageContext, sessionContext);
    }
    
    public Object createUnitBean(Map pageContext, Map sessionContext) throws RTXException {
		ExtendedContentUnitBean bean = this.calendarHelper.createCalendarBean(pageContext, sessionContext);
		
		// Under the empty policy the bare calendar bean is returned, with no query and no date
		// bounds stored.
		if (dataProvider.isEmptyPolicyApplicable(pageContext, sessionContext)) {
            return bean;
        }
        
		GregorianCalendar2 calendar = (GregorianCalendar2) bean.get("calendar");
		
		int year = ((Integer) bean.get("currentYear"));
		// currentMonth is zero-based, so 1 becomes month 2; with year 2024 and a 29-day maximum
		// the bounds are 2024-02-01 and 2024-02-29.
		int month = ((Integer) bean.get("currentMonth")).intValue() + 1;
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		String firstDay = new StringBuffer().append(year).append('-').append(month < 10? "0": "").append(month).append("-01").toString();
		String lastDay = new StringBuffer().append(year).append('-').append(month < 10? "0": "").append(month).append('-').append(maxDay).toString();
		
		// The bounds are stored under the unit id with .gteq and .lteq suffixes before list is
		// called with the same page context.
		pageContext.put(new StringBuffer().append(getId()).append(".gteq").toString(), java.sql.Date.valueOf(firstDay));
		pageContext.put(new StringBuffer().append(getId()).append(".lteq").toString(), java.sql.Date.valueOf(lastDay));

		Session hbSession = null;
		try {
			hbSession = openSession(dataProvider.getHibernateService(), pageContext, sessionContext); 
			List data = dataProvider.list(hbSession, pageContext, sessionContext);
			// With no rows, data and dataSize are left as the helper created them.
			if (data.isEmpty()) {
				return bean;
			}
			
			bean.put("data", data);
			bean.put("dataSize", new Integer(data.size()));
			logOIDs("", data, dataProvider.getEntityId(), pageContext, this);

			// Compute event calendar
			DateBean[] eventCalendarArray = (DateBean[]) bean.get("date");

			for (int i = 0; i < eventCalendarArray.length; i++) {
				DateBean dateBean = eventCalendarArray[i];
				Date date = dateBean.getDate();
				
				List dateData = new ArrayList();
				// Every row is checked against every day; toString comparison matches on year,
				// month and day only.
				for (int j = 0; j < data.size(); j++) {
					Object rowBean = data.get(j);
					Object eventDate = BeanHelper.getBeanProperty(rowBean, dateAttribute, this);
					if (eventDate instanceof Date) {
						if (date.toString().equals(eventDate.toString())) {
							dateData.add(rowBean);
						}
					} 
					else if (eventDate instanceof Timestamp) {
						eventDate = new Date(((Timestamp)eventDate).getTime());
						if (date.toString().equals(eventDate.toString())) {
							dateData.add(rowBean);
						}
					}
				}
				// Every day gets a count and an array, empty when no row matched.
				dateBean.setDataSize(dateData.size());	
				dateBean.setData(dateData.toArray());
			}
			return bean;
		} 
		catch (Throwable e) {
			logError("Could not execute service", e);
			throw new RTXException(e);
		}
		finally {
			commitAndClose(hbSession, true);
		}
	}
    
    public void dispose() {
		
    }
}
