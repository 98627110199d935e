/*
 * Derives scheduling data for timer and conditional elements, either as a cron expression string
 * or as a concrete catch timestamp. The activity-based constructor gives conditional activities an
 * "everyXSeconds" expression built from their polling frequency, and lets a catchtimer activity
 * whose name contains a dot name an ITimestampProvider class to load. The element-based
 * constructor builds the expression from schedulePolicy through an anonymous
 * CronExpressionBuilder. getCatchTimestamp asks the provider first, then falls back to the
 * element's own date or delay attributes.
 */
package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.CronExpressionBuilder;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;

import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class Trigger extends BPMElement {
	/**
	 * Returning null makes getCatchTimestamp fall back to the attribute-based computation.
	 */
	public static interface ITimestampProvider {
		Timestamp getCatchTimestamp(Trigger trigger, Timestamp timestamp) throws RTXException;
	}

	private static final Logger logger;
	private Activity activityModel;
	private String cronExpression;
	private ITimestampProvider timestampProvider;

	/**
	 * If loading or instantiating the named class fails, the error is swallowed and
	 * timestampProvider stays null; for activity types other than the three checked,
	 * cronExpression also stays null.
	 */
	protected Trigger(Activity activityModel, RTXManager rtxManager) throws RTXException {
		super(activityModel.element, rtxManager);
		this.activityModel = activityModel;
		if ("startconditional".equals(activityModel.getType())
			|| "catchconditional".equals(activityModel.getType())) {
			cronExpression = (new StringBuffer("everyXSeconds."))
				.append(activityModel.getPollingFrequency()).toString();
		} else if ("catchtimer".equals(activityModel.getType()) && getName().indexOf(".") > 0)
			try {
				Class clz = Class.forName(getName());
				timestampProvider = (ITimestampProvider)clz.newInstance();
			} catch (Exception e) {
			}
	}

	protected Trigger(Element element, RTXManager rtxManager) throws RTXException {
		super(element, rtxManager);
		try {
			cronExpression = buildCronExpression();
		} catch (Exception e) {
			throw new RTXException((new StringBuffer(
			"Unable to compute the cron expression for the trigger "))
			.append(getName()).append(" [").append(getId())
			.append("]").toString(), e);
		}
	}

	/**
	 * The overrides read the timestamp inherited from CronExpressionBuilder and return the builder
	 * defaults for policies other than specificDate and delay.
	 */
	private String buildCronExpression() {
		final String schedulePolicy = getAttribute("schedulePolicy");
		CronExpressionBuilder builder = new CronExpressionBuilder() {
			protected String getSchedulePolicy() {
				return schedulePolicy;
			}

			public long getScheduleMinute() {
				if ("specificDate".equals(schedulePolicy))
					return timestamp.get(Calendar.MINUTE);
				// Delay minute example: current minute 50 plus 20 minutes gives 70 % 60 = 10.
				if ("delay".equals(schedulePolicy))
					return ((long)timestamp.get(Calendar.MINUTE) + NumberUtils
						.toLong(getAttribute("minutes")))
						% 60L;
				else
					return CronExpressionBuilder.MINUTE_DEFAULT;
			}

			public long getScheduleHour() {
				if ("specificDate".equals(schedulePolicy))
					return timestamp.get(Calendar.HOUR_OF_DAY);
				// The hour adds the carry from the minutes: hour 22, 1 hour, minute 50 plus 20
				// gives 22 + 1 + 1 = 24 % 24 = 0.
				if ("delay".equals(schedulePolicy))
					return ((long)timestamp.get(Calendar.HOUR_OF_DAY) + NumberUtils
						.toLong(getAttribute("hours"))
						+ ((long)timestamp.get(Calendar.MINUTE)
						+ NumberUtils.toLong(getAttribute("minutes"))) / 60L)
						% 24L;
				else
					return CronExpressionBuilder.HOUR_DEFAULT;
			}

			public long getScheduleDayOfMonth() {
				if ("specificDate".equals(schedulePolicy))
					return timestamp.get(Calendar.DAY_OF_MONTH);
				else
					return CronExpressionBuilder.DAY_OF_MONTH_DEFAULT;
			}

			// Calendar months are zero-based, hence the +1.
			public long getScheduleMonth() {
				if ("specificDate".equals(schedulePolicy))
					return (long)timestamp.get(Calendar.MONTH) + 1L;
				else
					return CronExpressionBuilder.MONTH_DEFAULT;
			}

			// DAY_OF_WEEK runs 1 to 7, so % 7 + 1 wraps day 7 to 1; the day moves forward by
			// exactly one.
			public long getScheduleDayOfWeek() {
				if ("specificDate".equals(schedulePolicy))
					return timestamp.get(Calendar.DAY_OF_WEEK);
				// The day of week can move forward by one when the added hours, with any carry
				// from the added minutes, pass 23.
				if ("delay".equals(schedulePolicy)
					&& (long)timestamp.get(Calendar.HOUR_OF_DAY)
					+ NumberUtils.toLong(getAttribute("hours"))
					+ ((long)timestamp.get(Calendar.MINUTE)
					+ NumberUtils.toLong(getAttribute("minutes"))) / 60L > 23L)
					return (long)timestamp.get(Calendar.DAY_OF_WEEK) % 7L + 1L;
				else
					return CronExpressionBuilder.DAY_OF_WEEK_DEFAULT;
			}
		};
		return builder.getCronExpression();
	}

	public String getCronExpression() {
		return cronExpression;
	}

	/**
	 * A provider exception is logged and the fallback is used. With specificDate, the month name's
	 * position in MONTHS plus one becomes the month number, and all fields are zero-padded into
	 * the yyyy-mm-dd hh:mm:ss form Timestamp.valueOf requires.
	 */
	public Timestamp getCatchTimestamp(Timestamp ts) {
		Timestamp res = null;
		if (timestampProvider != null) {
			try {
				res = timestampProvider.getCatchTimestamp(this, ts);
				if (res != null)
					return res;
			} catch (RTXException e) {
				logger.error((new StringBuffer(
					"Unable to compute the catching timestamp using class '"))
					.append(timestampProvider.getClass()).append("'")
					.toString(), e);
			}
		}
		if ("specificDate".equals(getAttribute("schedulePolicy"))) {
			String year = normalize(getAttribute("year"));
			String month = normalize(Integer
				.toString(CronExpressionBuilder.MONTHS.indexOf(getAttribute("month")
					.toUpperCase()) + 1));
			String day = normalize(getAttribute("day"));
			String hour = normalize(getAttribute("hours"));
			String min = normalize(getAttribute("minutes"));
			String sec = normalize(getAttribute("seconds"));
			String value = year + "-" + month + "-" + day + " " + hour
				+ ":" + min + ":" + sec;
			res = Timestamp.valueOf(value);
		} else {
			// Other policies add the day, hour, minute and second attributes as an offset to ts;
			// non-numeric values count as 0, so 1 hour and 30 minutes add 5,400,000 ms.
			long time = ts.getTime();
			time += NumberUtils.toLong(getAttribute("day"))
				* 24L * 3600L * 1000L;
			time += NumberUtils.toLong(getAttribute("hours")) * 3600L * 1000L;
			time += NumberUtils.toLong(getAttribute("minutes"))
				* 60L * 1000L;
			time += NumberUtils.toLong(getAttribute("seconds")) * 1000L;
			res = new Timestamp(time);
		}
		return res;
	}

	/**
	 * Blank values become "00" and one-character values get a leading zero, so "5" becomes "05".
	 */
	private String normalize(String value) {
		if (StringUtils.isBlank(value))
			return "00";
		if (value.length() == 1)
			return (new StringBuffer("0")).append(value).toString();
		else
			return value;
	}

	/**
	 * Activity-based triggers show their catch time computed from now; the others show their cron
	 * expression.
	 */
	public String toString() {
		if (activityModel != null)
			return getCatchTimestamp(new Timestamp(System.currentTimeMillis()))
				.toString();
		else
			return getCronExpression();
	}


	static {
		logger = new Logger(LogFactory.getLog(Trigger.class));
	}
}
