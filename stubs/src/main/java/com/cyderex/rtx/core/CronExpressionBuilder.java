package com.cyderex.rtx.core;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.quartz.CronExpression;

/**
 * Stand-in for the runtime host's builder of the cron expression of a schedule: a schedule
 * policy (getSchedulePolicy) and its parameters (getParameterValue) give an expression that
 * the job manager takes. "startup" gives "NOW" (once, at once); "everyXSeconds" with parameter
 * seconds (a positive number) gives "everyXSeconds.n"; "specificDate" and "delay" give a Quartz
 * cron expression built from the minute, hour, day of month, month and day of week that the
 * getSchedule... methods give, by default from the policy's parameters: specificDate at minutes,
 * hours, day and month (a number from 1, or a name of MONTHS), delay at hours and minutes after
 * the builder's timestamp (its creation), then again each day. A blank policy builds the
 * expression from the getSchedule... methods alone (each value by default any); any other
 * policy, or an everyXSeconds without seconds, gives null. A value out of its range is an
 * IllegalArgumentException.
 */
public abstract class CronExpressionBuilder {

	/** The value of a field of the cron expression that any value matches. */
	public static final long MINUTE_DEFAULT = -1, HOUR_DEFAULT = -1, DAY_OF_MONTH_DEFAULT = -1, MONTH_DEFAULT = -1,
			DAY_OF_WEEK_DEFAULT = -1;

	public static final List MONTHS = Arrays.asList(new String[] { "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY",
			"JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" });

	/**
	 * The policy, as getCronExpression read it. Private: a subclass's own code names its own
	 * policy field, not this one.
	 */
	private String policy;

	/** The time the builder was made, which a delay counts from. */
	protected Calendar timestamp = Calendar.getInstance();

	protected String getSchedulePolicy() {
		return null;
	}

	protected String getParameterValue(String parameter) {
		return null;
	}

	public long getScheduleMinute() {
		if ("specificDate".equals(policy)) {
			return number("minutes");
		}
		return "delay".equals(policy) ? (timestamp.get(Calendar.MINUTE) + number("minutes")) % 60 : MINUTE_DEFAULT;
	}

	public long getScheduleHour() {
		if ("specificDate".equals(policy)) {
			return number("hours");
		}
		return "delay".equals(policy) ? (timestamp.get(Calendar.HOUR_OF_DAY) + number("hours")
				+ (timestamp.get(Calendar.MINUTE) + number("minutes")) / 60) % 24 : HOUR_DEFAULT;
	}

	public long getScheduleDayOfMonth() {
		return "specificDate".equals(policy) ? number("day") : DAY_OF_MONTH_DEFAULT;
	}

	public long getScheduleMonth() {
		if (!"specificDate".equals(policy)) {
			return MONTH_DEFAULT;
		}
		String month = StringUtils.upperCase(getParameterValue("month"));
		return MONTHS.contains(month) ? MONTHS.indexOf(month) + 1 : number("month");
	}

	public long getScheduleDayOfWeek() {
		return DAY_OF_WEEK_DEFAULT;
	}

	/** A number parameter; none is 0. */
	private long number(String parameter) {
		String value = getParameterValue(parameter);
		return StringUtils.isBlank(value) ? 0 : Long.parseLong(value.trim());
	}

	public String getCronExpression() {
		policy = getSchedulePolicy();
		if ("startup".equals(policy)) {
			return "NOW";
		} else if ("everyXSeconds".equals(policy)) {
			long seconds = NumberUtils.toLong(getParameterValue("seconds"));
			return seconds > 0 ? "everyXSeconds." + seconds : null;
		} else if (!StringUtils.isBlank(policy) && !"specificDate".equals(policy)
				&& !"delay".equals(policy)) {
			return null;
		}
		long dayOfWeek = getScheduleDayOfWeek();
		String cron = "0 " + field(getScheduleMinute()) + " " + field(getScheduleHour()) + " "
				+ (dayOfWeek == DAY_OF_WEEK_DEFAULT ? field(getScheduleDayOfMonth()) : "?") + " " + field(getScheduleMonth())
				+ " " + (dayOfWeek == DAY_OF_WEEK_DEFAULT ? "?" : field(dayOfWeek));
		if (!CronExpression.isValidExpression(cron)) {
			throw new IllegalArgumentException("Invalid schedule: " + cron);
		}
		return cron;
	}

	private static String field(long value) {
		return value < 0 ? "*" : String.valueOf(value);
	}
}
