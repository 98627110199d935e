package com.cyderex.units.bpm.jobs;

import com.cyderex.rtx.log.LogFactory;
import com.cyderex.units.bpm.Logger;

import org.quartz.Job;

/**
 * Base class for all BPM {@link Job} components
 */
public abstract class AbstractBPMJob implements Job {

    /**
     * Built from getClass(), so log entries carry the concrete job subclass name.
     */
    protected final Logger logger = new Logger(LogFactory.getLog(getClass()));

    protected AbstractBPMJob() {}

}
