/*
 * Runs a scheduled EJB action each time a commonj timer expires. The fields are read from the
 * listener attached to the expired timer, not from this instance. The interface name is used to
 * find a TimerController in the TimerControllersManager singleton. The controller's action runs
 * only if the run's schedule time is not before the controller's enable time, and the controller
 * is then asked to schedule its next run.
 */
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
 * Timer listener for the EJB Timer Service.
 * Handles the execution of the timer and schedules its next execution.
 */
public final class EJBTimerListener implements TimerListener, Serializable {
    

	private static final Logger logger = LoggerFactory.getLogger(EJBTimerListener.class);

    private static final long serialVersionUID = 4015366141485384688L;

    private String controllerId;
    private String timerInterface;
    /**
     * Defaults to the construction time; setScheduleTimeInMillis can override it before the timer
     * fires. It is compared with the controller's enable time in timerExpired.
     */
    private long scheduleTimeInMillis = System.currentTimeMillis();

    public EJBTimerListener(String pControllerId, String pTimerInterface) {
        this.controllerId = pControllerId;
        this.timerInterface = pTimerInterface;
        
        if(logger.isDebugEnabled())
			logger.debug("Created timer listener for "+pControllerId+" with "+pTimerInterface+" interface.");
    }

    public void setScheduleTimeInMillis(long pScheduleTimeInMillis) {
        this.scheduleTimeInMillis = pScheduleTimeInMillis;
    }

    @Override
    public void timerExpired(Timer pTimer) {
        // The state is taken from the timer's own listener, so a timer that carries any other
        // listener type ends in the IllegalStateException below.
        TimerListener timerListener = pTimer.getTimerListener();
        
        if(timerListener instanceof EJBTimerListener) {
        	if(logger.isDebugEnabled()) {
        		String ctrId = ((EJBTimerListener)timerListener).controllerId;
        		logger.debug("Executing controller: "+ctrId);
        	}
        	
        	String ejbInterface = ((EJBTimerListener)timerListener).timerInterface;
        	long scheduleTimeInMillis = ((EJBTimerListener)timerListener).scheduleTimeInMillis;
        	
        	TimerControllersManager timerControllersManager = TimerControllersManager.getInstance();
        	TimerController ctr = timerControllersManager.getControllerForClass(ejbInterface);
        	
        	if(ctr != null) {
        		long enableTime = ctr.getEnableTimeInMillis();
        		// Example: with a schedule time of 900 and an enable time of 1000, the action is
        		// skipped and a warning is logged. With 1000 and 1000 the action runs.
        		if(scheduleTimeInMillis >= enableTime) {// prevents firing an execution scheduled before the timer was enabled
        			try {
		        		ctr.executeEJBAction();
        			} catch(EJBException ex) {
        				logger.error(ex.getMessage(), ex);
        			}
        		} else {
        			logger.warn("An execution of \""+ejbInterface+"\" was scheduled before the timer was enabled. Ignoring this timer execution.");
        		}
	        	// Reached whether the action ran, was skipped, or failed with EJBException, so the
	        	// chain of runs goes on in each of those cases.
	        	ctr.scheduleExecution();
        	} else {
        		// With no controller, nothing is executed or rescheduled for this interface.
        		logger.error("The controller for \""+ejbInterface+"\" was not found in the TimerControllersManager.");
        	}
        	
        	return;
        }
        
        throw new IllegalStateException(timerListener.getClass() + " isn't a valid EJBTimerListener implementation.");
    }
}
