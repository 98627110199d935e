/*
 * Builds a month calendar bean and attaches to each day the rows of the configured entity whose
 * date attribute falls on that day. createUnitBean takes the calendar skeleton from the helper and
 * stores the month's first and last day in the page context under the service id with ".gteq" and
 * ".lteq" suffixes. It then evaluates the selector and matches every row against every day by
 * comparing date strings. The bean is cached in the page context like the other units, and it is
 * localized again on each getUnitBean call.
 */
package com.cyderex.units.content.rtx.vdb;

import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.vdb.AbstractVDBService;
import com.cyderex.rtx.vdb.Selector;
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

public class EventCalendarUnitService extends AbstractVDBService
    implements RTXCachedContentUnitService {

  protected String dateAttribute;

  protected String entityId;

  protected Selector selector;

  private EventCalendarUnitHelper calendarHelper;

  public EventCalendarUnitService(String id, RTXManager mgr, Element descr)
      throws RTXException {
    super(id, mgr, descr);
    // Only the exact text "true" enables short names. A missing or non-numeric YearsBlockSize
    // becomes 5 through toInt.
    boolean shortMonths = "true".equals(
        DescriptorHelper.getChildValue(descr, "ShortMonths", true, this));
    boolean shortWeekdays = "true".equals(
        DescriptorHelper.getChildValue(descr, "ShortWeekdays", true, this));
    int numberOfYears = NumberUtils.toInt(
        DescriptorHelper.getChildValue(descr, "YearsBlockSize", true, this), 5);

    calendarHelper = new EventCalendarUnitHelper(getId(), shortMonths,
        shortWeekdays, numberOfYears);

    entityId = DescriptorHelper.getChildValue(descr, "Entity", true, this);
    selector = new Selector(descr.element("Selector"), entityId, this);
    dateAttribute = DescriptorHelper.getChildValue(descr, "DateAttribute", true,
        this);
    // The attribute id is converted once into the bean field name used to read each row's date.
    dateAttribute = getManager().getModelService()
        .getAttributeFieldName(this.dateAttribute);
  }

  public Object computeParameterValue(String outputParamName, Map pageContext,
      Map sessionContext) throws RTXException {
    Object unitBean = getUnitBean(pageContext, sessionContext);
    if (unitBean == null) {
      return null;
    }

    // Only "date[].date" yields a value, the bean's currentDate; every other name gives null.
    if ("date[].date".equals(outputParamName)) {
      return BeanHelper.getBeanProperty(unitBean, "currentDate", this);
    }

    // Bean does not have requested attribute, return null
    return null;
  }

  protected Object getUnitBean(Map pageContext, Map sessionContext)
      throws RTXException {
    Object bean = pageContext
        .get(new StringBuffer().append('_').append(getId()).toString());
    if (bean == null) {
      bean = createUnitBean(pageContext, sessionContext);
    } else {
      // A cached bean with dataSize 0 is rebuilt rather than reused.
      int dataSize = (Integer) BeanHelper.getBeanProperty(bean, "dataSize", this);
      if (dataSize == 0) {
        bean = createUnitBean(pageContext, sessionContext);
      }
    }
    pageContext.put(new StringBuffer().append('_').append(getId()).toString(),
        bean);

    // Localization runs on every access, including for cached beans.
    if (bean instanceof ExtendedContentUnitBean) {
      calendarHelper.localizeCalendarBean((ExtendedContentUnitBean) bean, pageContext, sessionContext, this);
    }

    return bean;
  }

  public Object execute(Map pageContext, Map sessionContext)
      throws RTXException {
    return getUnitBean(pageContext, sessionContext);
  }

  public Object createUnitBean(Map pageContext, Map sessionContext)
      throws RTXException {

    ExtendedContentUnitBean bean = calendarHelper.createCalendarBean(pageContext, sessionContext);

    // When the empty policy applies, the blank calendar skeleton is returned without querying and
    // without setting the range keys.
    if (selector.isEmptyPolicyApplicable(pageContext, sessionContext)) {
      return bean;
    }

    GregorianCalendar2 calendar = (GregorianCalendar2) bean.get("calendar");
    int year = (Integer) bean.get("currentYear");
    int month = (Integer) bean.get("currentMonth");
    // One is added to the month for the date strings. For example, year Y with currentMonth 8
    // becomes month 9, giving "Y-09-01" and "Y-09-30".
    month = month + 1;
    // The last day comes from the calendar's actual maximum, so it varies with month and year; it
    // is at least 28, so it never needs zero padding.
    int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

    String firstDay = new StringBuffer().append(year).append("-")
        .append(month < 10 ? "0" : "").append(month).append("-")
        .append("01").toString();
    String lastDay = new StringBuffer().append(year).append("-")
        .append(month < 10 ? "0" : "").append(month).append("-").append(maxDay)
        .toString();
    // The bounds are stored under "<id>.gteq" and "<id>.lteq" before the selector is evaluated;
    // Date.valueOf parses the yyyy-mm-dd strings built above.
    pageContext.put(new StringBuffer().append(getId()).append(".gteq").toString(),
        java.sql.Date.valueOf(firstDay));
    pageContext.put(new StringBuffer().append(getId()).append(".lteq").toString(),
        java.sql.Date.valueOf(lastDay));

    try {
      // Passes -1 as the row limit, unlike the single-row unit.
      List data = selector.evaluate(pageContext, sessionContext, -1, this);
      if (data.isEmpty()) {
        return bean;
      }

      logOIDs("", data, entityId, pageContext, this);
      DateBean[] eventCalendarArray = (DateBean[]) bean.get("date");
      // Every row is scanned once for each calendar day, so the work grows as days times rows.
      for (int i = 0; i < eventCalendarArray.length; i++) {
        DateBean dateBean = eventCalendarArray[i];
        Date date = dateBean.getDate();
        List dateData = new ArrayList();

        for (int j = 0; j < data.size(); j++) {
          Object rowBean = data.get(j);
          Object eventDate = BeanHelper.getBeanProperty(rowBean, dateAttribute,
              this);

          // Matching compares the toString forms of the two dates (yyyy-mm-dd), so only the day
          // counts. A row whose date is neither a Date nor a Timestamp never matches.
          if (eventDate instanceof Date) {
            if (date.toString().equals(eventDate.toString())) {
              dateData.add(rowBean);
            }
          } else if (eventDate instanceof Timestamp) {
            // The Timestamp is turned into a java.sql.Date so that its toString drops the time
            // part and can be compared with the day.
            eventDate = new Date(((java.sql.Timestamp) eventDate).getTime());
            if (date.toString().equals(eventDate.toString())) {
              dateData.add(rowBean);
            }
          }
        }
        // Every day receives a size and an array, even when no row matched (size 0 and an empty
        // array).
        dateBean.setDataSize(dateData.size());
        dateBean.setData(dateData.toArray());
      }

      return bean;
    } catch (Throwable e) {
      logError("Could not execute service", e);
      throw new RTXException(e);
    }
  }

  public void dispose() {
  }
}
