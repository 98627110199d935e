package com.cyderex.rtx;

import com.cyderex.rtx.core.AbstractService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Element;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Stand-in for the runtime host's job manager (service "_job.manager"). Its job models are the
 * application's descriptors of class RTXJobModel. Its runtime jobs run on a Quartz scheduler of
 * its own (in-memory job store, no update check), started when the first job is scheduled and
 * holding the manager in its context under "_job.manager"; dispose stops it. A runtime job of a
 * model is named "group.name": the model's id and a number. It runs the model's operation chain
 * with the job's input parameters at the times its cron expression gives: a Quartz cron
 * expression, "NOW" (once, at once), "TS_yyyy-mm-dd hh:mm:ss" (once, then) or "everyXSeconds.n"
 * (from now on, every n seconds). Other jobs (e.g. the process engine's) are scheduled by id and
 * group with a Quartz job class and its data, at the same cron forms, and cancelled by id and
 * group or by group. The manager also notices that a session's user logs out, while the session
 * still holds the user and group: it logs it.
 */
public class RTXJobManagerService extends AbstractService {

	private Scheduler scheduler;

	private int jobCount;

	public RTXJobManagerService(String id, RTXManager mgr, Element descr) {
		super(id, mgr, descr);
	}

	/** Schedules the Quartz job class as job (id, group) by its cron expression, with the data (may be null). */
	public synchronized void scheduleRuntimeJob(String id, String group, Class jobClass, String cron, Map data)
			throws RTXException {
		schedule(JobBuilder.newJob(jobClass).withIdentity(id, group)
				.usingJobData(data == null ? new JobDataMap() : new JobDataMap(data)).build(), cron);
	}

	/** Cancels the runtime jobs of the group. */
	public synchronized void cancelRuntimeJobs(String group) throws RTXException {
		try {
			if (scheduler != null) {
				scheduler.deleteJobs(new ArrayList(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(group))));
			}
		} catch (SchedulerException e) {
			throw new RTXException("Cannot cancel the jobs of " + group, e);
		}
	}

	public void userAboutToLogout(Map sessionContext) {
		logInfo("User " + sessionContext.get("UserCtxParam") + " of group " + sessionContext.get("GroupCtxParam")
				+ " logs out");
	}

	/** The job model of that id. */
	public RTXJobModel getJobModel(String jobId) throws RTXException {
		Object model = getManager().getService(jobId);
		if (!(model instanceof RTXJobModel)) {
			throw new RTXException("No job " + jobId);
		}
		return (RTXJobModel) model;
	}

	/** Schedules a runtime job of the model; returns its id, "group.name". */
	public synchronized String scheduleRuntimeJob(RTXJobModel jobModel, String cronExpression, Map inputParameters)
			throws RTXException {
		String name = String.valueOf(++jobCount);
		schedule(JobBuilder.newJob(ChainJob.class).withIdentity(name, jobModel.getId())
				.usingJobData(new JobDataMap(inputParameters)).build(), cronExpression);
		return jobModel.getId() + "." + name;
	}

	/** Cancels the runtime job of that name, in whichever group it is. */
	public synchronized void cancelRuntimeJob(String instanceId) throws RTXException {
		try {
			if (scheduler != null) {
				for (Iterator iter = scheduler.getJobKeys(GroupMatcher.anyJobGroup()).iterator(); iter.hasNext();) {
					JobKey key = (JobKey) iter.next();
					if (key.getName().equals(instanceId)) {
						cancelRuntimeJob(instanceId, key.getGroup());
						return;
					}
				}
			}
		} catch (SchedulerException e) {
			throw new RTXException("Cannot cancel the job " + instanceId, e);
		}
		throw new RTXException("No runtime job " + instanceId);
	}

	public synchronized void cancelRuntimeJob(String instanceId, String group) throws RTXException {
		try {
			if (scheduler == null || !scheduler.deleteJob(JobKey.jobKey(instanceId, group))) {
				throw new RTXException("No runtime job " + group + "." + instanceId);
			}
		} catch (SchedulerException e) {
			throw new RTXException("Cannot cancel the job " + group + "." + instanceId, e);
		}
	}

	private void schedule(JobDetail job, String cronExpression) throws RTXException {
		try {
			getScheduler().scheduleJob(job, newTrigger(cronExpression));
			logDebug("Scheduled job " + job.getKey() + " at " + cronExpression);
		} catch (ParseException e) {
			throw new RTXException("Invalid cron expression " + cronExpression, e);
		} catch (IllegalArgumentException e) {
			throw new RTXException("Invalid cron expression " + cronExpression, e);
		} catch (SchedulerException e) {
			throw new RTXException("Cannot schedule the job " + job.getKey(), e);
		}
	}

	private static Trigger newTrigger(String cronExpression) throws ParseException {
		TriggerBuilder trigger = TriggerBuilder.newTrigger();
		if ("NOW".equals(cronExpression)) {
			return trigger.startNow().build();
		} else if (cronExpression.startsWith("TS_")) {
			return trigger.startAt(Timestamp.valueOf(cronExpression.substring(3))).build();
		} else if (cronExpression.startsWith("everyXSeconds.")) {
			int seconds = Integer.parseInt(cronExpression.substring("everyXSeconds.".length()));
			return trigger.startNow().withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(seconds)).build();
		}
		return trigger.withSchedule(CronScheduleBuilder.cronSchedule(new CronExpression(cronExpression))).build();
	}

	private Scheduler getScheduler() throws SchedulerException {
		if (scheduler == null) {
			Properties settings = new Properties();
			settings.setProperty("org.quartz.scheduler.instanceName", getId() + "@" + System.identityHashCode(this));
			settings.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			settings.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
			settings.setProperty("org.quartz.threadPool.threadCount", "2");
			scheduler = new StdSchedulerFactory(settings).getScheduler();
			scheduler.getContext().put("_job.manager", this);
			scheduler.start();
		}
		return scheduler;
	}

	/** Stops the scheduler, once the jobs running have ended. */
	public synchronized void dispose() {
		if (scheduler != null) {
			try {
				scheduler.shutdown(true);
			} catch (SchedulerException e) {
				logError("Cannot stop the scheduler", e);
			}
			scheduler = null;
		}
	}

	/** The Quartz job of a runtime job: runs the chain of the model its group names. */
	public static class ChainJob implements Job {

		public void execute(JobExecutionContext context) throws JobExecutionException {
			RTXJobManagerService manager;
			try {
				manager = (RTXJobManagerService) context.getScheduler().getContext().get("_job.manager");
			} catch (SchedulerException e) {
				throw new JobExecutionException(e);
			}
			try {
				manager.getJobModel(context.getJobDetail().getKey().getGroup()).run(context.getMergedJobDataMap());
			} catch (Exception e) {
				manager.logError("Job " + context.getJobDetail().getKey() + " failed", e);
				throw new JobExecutionException(e);
			}
		}
	}
}
