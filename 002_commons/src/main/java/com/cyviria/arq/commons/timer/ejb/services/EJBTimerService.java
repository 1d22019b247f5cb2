package com.cyviria.arq.commons.timer.ejb.services;

import commonj.timers.TimerManager;

/**
 * Interface to be implemented for all timer that use the classes
 * {@link TimerControllersManager} and {@link TimerController}
 * 
 */
public interface EJBTimerService {

  /**
   * Returns the TimerManager that will be used to schedule the timer.
   * 
   * @return the TimerManager for the current EJB.
   */
  public TimerManager getTimerManager();

  /**
   * Code to be executed when the {@link Timer} this interface is assigned to
   * fires.
   * 
   */
  public void executeTimerAction();

}
