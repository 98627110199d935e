package com.cyderex.units.content.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.beans.ExtendedContentUnitBean;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.localization.LocalizationHelper;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builds the bean for one calendar month: one DateBean per day of the month, the list of years to
 * offer, the weekday of each day, and the month and year on display.
 */
public class EventCalendarUnitHelper {
	
	private String unitId;
	
	private boolean shortMonths;
	
	private boolean shortWeekdays;
	
	private int numberOfYears;
	
	
	public EventCalendarUnitHelper(String unitId, boolean shortMonths, boolean shortWeekdays, int numberOfYears) {
		this.unitId = unitId;
		this.shortMonths = shortMonths;
		this.shortWeekdays = shortWeekdays;
		this.numberOfYears = numberOfYears;
	}

	
	public ExtendedContentUnitBean createCalendarBean(Map ctx, Map sctx) throws RTXException {
		
		ExtendedContentUnitBean bean = new ExtendedContentUnitBean();
	 	
	 	GregorianCalendar2 calendar = new GregorianCalendar2();
	 	// Taken before the time fields are cleared, so without an inputDate the current date keeps
	 	// the current time of day.
	 	Date currentDate = new Date(calendar.getTimeMillis());
		// HOUR is the 12-hour field, so AM_PM is also set to AM to land on midnight; otherwise an
		// afternoon time would stay in PM.
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);	
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		
		//If the calendar is driven by a inputDate input parameter then read it and set
		String inputDate = BeanHelper.asString(ctx.get(unitId + ".inputDate"));
		if (!StringUtils.isBlank(inputDate)) {
			// A space marks timestamp format (yyyy-mm-dd hh:mm:ss[.f]); anything else must be
			// yyyy-[m]m-[d]d, or valueOf throws IllegalArgumentException.
			if (inputDate.indexOf(" ") > 0) {			// Make the difference between date and timestamp
				Timestamp ts = Timestamp.valueOf(inputDate);
				currentDate = new Date(ts.getTime());
			} else {
				currentDate = Date.valueOf(inputDate);
			}
			// setTime replaces the midnight truncation above, so a timestamp input keeps its own
			// time of day.
			calendar.setTime(currentDate);
		}
		
		//Save current day of month
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		//set first day of month
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		// If the currentMonth parameter is defined then set the calendar on this month
		if (ctx.get(unitId + ".currentMonth") != null) {
			// Zero-based like Calendar.MONTH (0 = January). Moving to day 1 first keeps a day 31
			// from rolling past a shorter month. A non-numeric value throws NumberFormatException.
			int inputMonth = Integer.parseInt((String) ctx.get(unitId + ".currentMonth"));
			calendar.set(Calendar.MONTH, inputMonth);
		}
		// If the currentYear parameter is defined then set the calendar on this year
		if (ctx.get(unitId + ".currentYear") != null) {
			int inputYear = Integer.parseInt((String) ctx.get(unitId + ".currentYear"));
			calendar.set(Calendar.YEAR, inputYear);
		}
		
		//Set day of month as the minimum between the current day of month and the last day of the current month
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Restores the saved day, clamped to the month length: day 31 in a 30-day month becomes
		// 30.
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, maxDay));

		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		
		// Holds numberOfYears + 2 entries. With numberOfYears 5 and year Y it is {Y-1, Y-2, Y-1,
		// Y, Y+1, Y+2, Y+1}. The loop also fills the last slot, and the next statement replaces it
		// with Y+1.
		int[] years = new int[this.numberOfYears+2];
		int startYear = year+1-(this.numberOfYears/2+1);
		years[0] = year - 1;
		for(int i=0;i < (years.length-1);i++)
			years[i+1]=startYear+i;
		years[years.length-1] = year + 1;
		
		Date[] dates = new Date[calendar.getActualMaximum(Calendar.DAY_OF_MONTH)];
		int[] daysOfWeek = new int[calendar.getActualMaximum(Calendar.DAY_OF_MONTH)];
		for (int i=0; i<dates.length; i++){
			// Moves through the days of the month and leaves the calendar on its last day; the
			// bean's "calendar" entry holds that state.
			calendar.set(Calendar.DAY_OF_MONTH, i+1);
			dates[i] = new Date(calendar.getTimeMillis());
			daysOfWeek[i] = calendar.get(Calendar.DAY_OF_WEEK);
		}		
	
		bean.put("datesSize", new Integer(dates.length));
		bean.put("years", years);
		bean.put("daysOfWeek", daysOfWeek);
		// This is the input or current date. currentMonth and currentYear do not change it.
		bean.put("currentDate", currentDate);
		bean.put("currentMonth", new Integer(month));
		bean.put("currentYear", new Integer(year));
		bean.put("calendar", calendar);
		
		// Every day starts with no data (dataSize 0).
		DateBean[] eventCalendarArray = new DateBean[dates.length]; 
		for (int i=0; i<dates.length; i++) { 
			Object[] entityData = new Object[0];
			Date date = dates[i];
			DateBean dateBean = new DateBean();
			dateBean.setDate(date);
			dateBean.setDataSize(0);
			dateBean.setData(entityData);
			eventCalendarArray[i] = dateBean; 
		}
		bean.put("date", eventCalendarArray);
		
		return bean;		
	
	}
	
	
	@SuppressWarnings("unchecked")
	public void localizeCalendarBean(ExtendedContentUnitBean bean, Map ctx, Map sctx, RTXService unitService) throws RTXException {

		RTXManager manager = unitService.getManager();
		RTXLocalizationService i18nService = manager.getLocalizationService();
		List <Locale> userPreferredLocales = (List <Locale>) ctx.get("USER_PREFERRED_LOCALES");

		String pageId = BeanHelper.asString(ctx.get("com.cyderex.rtx.PAGE"));
		// Get the current Locale: don't localize if the page isn't localized.
		Locale currentLocale = i18nService.getDefaultLocale();
		// Uses the default locale unless the page's module is localized.
		if (LocalizationHelper.isModuleLocalized(pageId, ctx, manager)) {
			currentLocale = i18nService.getLocale(userPreferredLocales, ctx, sctx);
		}
		
		// Set months and days in the current Locale, using abbreviations if requested
		DateFormatSymbols symbols = new DateFormatSymbols(currentLocale);
		String[] calendarMonths = shortMonths ? symbols.getShortMonths() : symbols.getMonths();
		// getMonths returns 13 entries (the last is empty), so only the first twelve are copied.
		String[] months = { calendarMonths[0], calendarMonths[1], calendarMonths[2],calendarMonths[3], calendarMonths[4], calendarMonths[5], 
							calendarMonths[6], calendarMonths[7], calendarMonths[8], calendarMonths[9], calendarMonths[10], calendarMonths[11],};
		bean.put("monthNames", months);
		
		// Weekday names from Sunday to Saturday
		String[] calendarDays = shortWeekdays ? symbols.getShortWeekdays() : symbols.getWeekdays();
		// getWeekdays is indexed by Calendar.SUNDAY (1) to SATURDAY (7), and index 0 is empty.
		String[] days = { calendarDays[1], calendarDays[2], calendarDays[3],calendarDays[4], calendarDays[5], calendarDays[6], calendarDays[7]};
		bean.put("dayOfWeekNames", days);
	}
}
