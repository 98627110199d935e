package com.cyderex.rtx.core;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Stand-in for the runtime host's cron expression builder: a Quartz cron expression
 * ("s m h day-of-month month day-of-week") from a schedule policy and its parameters (minutes,
 * hours, day, month, dayOfWeek), at the time of the call. Policies: "startup" (the expression
 * "startup": at once), "specificDate" (once a year on that date), "delay" (at the time the delay
 * from now leads to), "daily", "weekly" (on dayOfWeek, 1 = Sunday), "monthly" (on day) and
 * "yearly" (on day and month, a month name); any other gives null. A subclass gives the policy
 * and the parameters, or the fields of the expression itself; -1 is "every".
 */
public abstract class CronExpressionBuilder {

	public static final long MINUTE_DEFAULT = 0;
	public static final long HOUR_DEFAULT = 0;
	public static final long DAY_OF_MONTH_DEFAULT = -1;
	public static final long MONTH_DEFAULT = -1;
	public static final long DAY_OF_WEEK_DEFAULT = -1;

	public static final List MONTHS = Arrays.asList(new String[] { "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY",
			"JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" });

	private static final List POLICIES = Arrays.asList(new String[] { "startup", "specificDate", "delay", "daily",
			"weekly", "monthly", "yearly" });

	/** The policy of the expression being built. */
	protected String schedulePolicy;

	/** The time the expression is built at. */
	protected Calendar timestamp;

	protected String getSchedulePolicy() {
		return null;
	}

	protected String getParameterValue(String parameter) {
		return null;
	}

	private long parameter(String name, long defaultValue) {
		return NumberUtils.toLong(getParameterValue(name), defaultValue);
	}

	public long getScheduleMinute() {
		if ("delay".equals(schedulePolicy))
			return (timestamp.get(Calendar.MINUTE) + parameter("minutes", 0)) % 60L;
		return parameter("minutes", MINUTE_DEFAULT);
	}

	public long getScheduleHour() {
		if ("delay".equals(schedulePolicy))
			return (timestamp.get(Calendar.HOUR_OF_DAY) + parameter("hours", 0)) % 24L;
		return parameter("hours", HOUR_DEFAULT);
	}

	public long getScheduleDayOfMonth() {
		if ("specificDate".equals(schedulePolicy) || "monthly".equals(schedulePolicy) || "yearly".equals(schedulePolicy))
			return parameter("day", 1);
		return DAY_OF_MONTH_DEFAULT;
	}

	public long getScheduleMonth() {
		if ("specificDate".equals(schedulePolicy) || "yearly".equals(schedulePolicy))
			return MONTHS.indexOf(StringUtils.upperCase(getParameterValue("month"))) + 1L;
		return MONTH_DEFAULT;
	}

	public long getScheduleDayOfWeek() {
		if ("weekly".equals(schedulePolicy))
			return parameter("dayOfWeek", 1);
		return DAY_OF_WEEK_DEFAULT;
	}

	/** The expression, or null for an unknown policy. */
	public String getCronExpression() {
		schedulePolicy = getSchedulePolicy();
		timestamp = Calendar.getInstance();
		if (!POLICIES.contains(schedulePolicy)) {
			return null;
		}
		if ("startup".equals(schedulePolicy)) {
			return "startup";
		}
		long dayOfMonth = getScheduleDayOfMonth();
		long dayOfWeek = getScheduleDayOfWeek();
		// Quartz takes a day of the month or a day of the week, the other one "?"
		boolean byWeek = dayOfWeek >= 0 && dayOfMonth < 0;
		return new StringBuffer("0 ").append(field(getScheduleMinute())).append(' ').append(field(getScheduleHour()))
				.append(' ').append(byWeek ? "?" : field(dayOfMonth)).append(' ').append(field(getScheduleMonth()))
				.append(' ').append(byWeek ? field(dayOfWeek) : "?").toString();
	}

	private static String field(long value) {
		return value < 0 ? "*" : Long.toString(value);
	}
}
