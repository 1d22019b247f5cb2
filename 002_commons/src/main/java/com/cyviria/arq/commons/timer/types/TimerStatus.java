package com.cyviria.arq.commons.timer.types;

/**
 * The possible status for a {@link TimerController}.
 * 
 */
public class TimerStatus {

  /** Running status. */
  public static final String RUNNING = "Running";
  /** Stopped status. */
  public static final String STOPPED = "Stopped";

  /**
   * Hidden constructor for utility class.
   */
  private TimerStatus() {
  }

}
