package com.cyviria.arq.commons.timer.beans;

import com.cyviria.arq.commons.timer.TimerControllersManager;
import com.cyviria.arq.commons.timer.abstracts.TimerController;

import commonj.timers.Timer;
import commonj.timers.TimerListener;

import java.io.Serializable;

import javax.ejb.EJBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event listener to be invoked on each timer.
 * <p>
 * The {@code EJBTimerListener} instance must be serializable to be invoked on
 * each timer.
 * 
 */
public final class EJBTimerListener implements TimerListener, Serializable {

  private static final long serialVersionUID = 4015366141485384688L;

  /** The entitiy logger. */
  private static final Logger logger = LoggerFactory.getLogger(EJBTimerListener.class);

  /** The controller id of this listener. */
  private String controllerId;
  /** The timer associated with the controller. */
  private String timerInterface;
  /** The time this execution was scheduled at. */
  private long scheduleTimeInMillis = System.currentTimeMillis();

  /**
   * Creates new instance of EJBTimerListener.
   * 
   * @param controllerId The controller id this listener belongs to.
   * @param timerInterface The timerInterface this listener belongs to.
   */
  public EJBTimerListener(final String controllerId, final String timerInterface) {
    // controllerId is only used for logging; timerInterface is the key for the controller lookup.
    this.controllerId = controllerId;
    this.timerInterface = timerInterface;

    if (logger.isDebugEnabled()) {
      logger.debug(new StringBuilder("Created timer listener for ")
          .append(controllerId)
          .append(" with ")
          .append(timerInterface)
          .append(" interface.")
          .toString());
    }
  }

  /**
   * Sets the schedule time.
   * 
   * @param scheduleTimeInMillis the time this execution was scheduled at.
   */
  public void setScheduleTimeInMillis(final long scheduleTimeInMillis) {
    // Must be set before the timer fires; otherwise the construction time is compared with the
    // controller's enable time.
    this.scheduleTimeInMillis = scheduleTimeInMillis;
  }

  /**
   * Executes the timer and schedules the next execution.
   * 
   * @param timer The timer.
   * 
   * @see commonj.timers.TimerListener#timerExpired(commonj.timers.Timer)
   */
  @Override
  public void timerExpired(final Timer timer) {
    // Values are read from the listener the firing timer holds, not from this instance, so the id,
    // interface and schedule time always belong to that timer.
    TimerListener timerListener = timer.getTimerListener();

    if (timerListener instanceof EJBTimerListener) {
      EJBTimerListener ejbTimerListener = (EJBTimerListener) timerListener;

      if (logger.isDebugEnabled()) {
        logger.debug(new StringBuilder("Executing controller: ").append(ejbTimerListener.controllerId)
            .toString());
      }

      String timerId = ejbTimerListener.timerInterface;
      long scheduletime = ejbTimerListener.scheduleTimeInMillis;

      TimerController controller = TimerControllersManager.getInstance()
          .getControllerForClass(timerId);

      // With no registered controller nothing is rescheduled, so this timer chain ends here.
      if (controller != null) {
        long enableTimeInMillis = controller.getEnableTimeInMillis();

        // Only execute the method if the schedule time is greater than
        // enableTimeMillis.
        // Otherwise, previously scheduled time will be ignored.
        if (scheduletime >= enableTimeInMillis) {
          // Only EJBException is caught; any other runtime exception escapes here and skips the
          // scheduleExecution call below.
          try {
            controller.executeEJBAction();

          } catch (EJBException e) {
            logger.error(e.getMessage(), e);
          }

        } else {
          logger.warn(new StringBuilder("An execution of \"")
              .append(timerId)
              .append(
                  "\" was scheduled before the timer was enabled. Ignoring this timer execution.")
              .toString());
        }

        // Runs after a successful, failed or skipped execution, so each of these paths schedules
        // the next run.
        controller.scheduleExecution();

      } else {
        logger.error(new StringBuilder("The controller for \"")
            .append(timerId)
            .append("\" was not found in the TimerControllersManager.")
            .toString());
      }
    } else {
      throw new IllegalStateException(new StringBuilder(
          String.valueOf(timerListener.getClass()))
              .append(" isn't a valid EJBTimerListener implementation.")
              .toString());
    }
  }

}
