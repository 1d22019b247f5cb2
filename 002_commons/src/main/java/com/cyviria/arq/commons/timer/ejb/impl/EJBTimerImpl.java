package com.cyviria.arq.commons.timer.ejb.impl;

import com.cyviria.arq.commons.timer.ejb.services.EJBTimerService;

import commonj.timers.TimerManager;

import javax.annotation.Resource;

/**
 * A helper class to set all timer working info. This class has injected the
 * TimerManager in charge of handle timer.
 * 
 */
public abstract class EJBTimerImpl implements EJBTimerService {

  /** The timer manager assigned to Latam EJBs. */
  @Resource(
      name = "LatamEJBTimerManager",
      mappedName = "LatamEJBTimerManager",
      type = TimerManager.class,
      authenticationType = Resource.AuthenticationType.CONTAINER,
      shareable = true)
  protected TimerManager timerManager;

  /**
   * Constructor with no args.
   */
  public EJBTimerImpl() {
  }

  /**
   * Obtain the timer manager for this timer implementation.
   * 
   * @return the timer manager
   */
  public TimerManager getTimerManager() {
    // Injected by the container from the LatamEJBTimerManager resource; null on an instance
    // created outside container injection.
    return timerManager;
  }

  /**
   * The current timer action hook.
   */
  public abstract void executeTimerAction();

}
