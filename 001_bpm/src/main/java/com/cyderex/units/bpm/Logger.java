package com.cyderex.units.bpm;

import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.log.Log;

/**
 * A convenience class to log data. It is just a wrapper around a specific log.
 */
public final class Logger {

  /**
   * Every method calls through this field, so a null log given to the constructor surfaces as a
   * NullPointerException on first use.
   */
  private final Log log;

  public Logger(Log log) {
    this.log = log;
  }

  /**
   * Lets callers skip building a costly message, since debug() formats its text even when debug
   * output is off.
   */
  public boolean isDebugEnabled() {
    return log.isDebugEnabled();
  }

  /**
   * Log a debug message
   * 
   * @param mess the message
   */
  public void debug(Object mess) {
    // String.valueOf turns a null qualifier into "null", and append(Object) does the same for a
    // null message, so neither throws here.
    log.debug(new StringBuffer(String.valueOf(LogHelper.getQualifier())).append(mess).toString());
  }

  /**
   * Log a debug message with an exception
   * 
   * @param mess the message
   * @param th the error
   */
  public void debug(Object mess, Throwable th) {
    log.debug(new StringBuffer(String.valueOf(LogHelper.getQualifier())).append(mess).toString(), th);
  }

  /**
   * Log an error message
   * 
   * @param mess the message
   */
  public void error(Object mess) {
    log.error(new StringBuffer(String.valueOf(LogHelper.getQualifier())).append(mess).toString());
  }

  /**
   * Log an error message with an exception
   * 
   * @param mess the message
   * @param th the error
   */
  public void error(Object mess, Throwable th) {
    log.error(new StringBuffer(String.valueOf(LogHelper.getQualifier())).append(mess).toString(), th);
  }

  /**
   * Log an info message
   * 
   * @param mess the message
   */
  public void info(Object mess) {
    log.info(new StringBuffer(String.valueOf(LogHelper.getQualifier())).append(mess).toString());
  }
}
