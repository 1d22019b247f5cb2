/*
 * Drives one EJB timer service as a manageable bean. On construction it registers itself with
 * TimerControllersManager and reads its delay and start flags from application configuration,
 * falling back to a @TimerControllerProperties annotation on the subclass and then to fixed
 * defaults. It may then enable itself, and it schedules its EJBTimerListener once on the service's
 * commonj TimerManager. The status string gates the work: enableTimer and disableTimer flip it,
 * and executeEJBAction runs the service action only while it reads "Running", recording when it
 * last did so. The service is looked up through JNDI on every use, by the class name captured at
 * construction.
 */
package com.cyviria.arq.commons.timer.abstracts;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.mbeans.abstracts.AbstractMBean;
import com.cyviria.arq.commons.mbeans.annotations.MBeanMethod;
import com.cyviria.arq.commons.mbeans.annotations.MBeanProperty;
import com.cyviria.arq.commons.timer.TimerControllersManager;
import com.cyviria.arq.commons.timer.annotations.TimerControllerProperties;
import com.cyviria.arq.commons.timer.beans.EJBTimerListener;
import com.cyviria.arq.commons.timer.ejb.services.EJBTimerService;
import com.cyviria.arq.commons.util.LocalJNDI;

import commonj.timers.TimerManager;

import java.util.Date;
import java.util.Properties;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TimerController extends AbstractMBean{

	/**
	 * Kept as text because delayInterval is stored as text; it is also parsed as the fallback
	 * delay when no annotation is present.
	 */
	private static final String DEFAULT_DELAY = "5000";

	//Minimum timer delay is 1000 milliseconds.
	private static final long MINIMUM_TIMER_DELAY = 1000;
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	@MBeanProperty(description = "Timer deploy day.", writable = false)
	private String deployDay = new Date().toString();
	
	/**
	 * Only "Stopped" and "Running" are used: enableTimer acts only from "Stopped", and
	 * executeEJBAction runs only on an exact "Running".
	 */
	@MBeanProperty(description = "Status of timer.", writable = false)
	private String status = "Stopped";

	/**
	 * Stays "Never" until executeEJBAction first completes the service action.
	 */
	@MBeanProperty(description = "Last timer execution.", writable = false)
	private String lastExecution = "Never";
	
	/**
	 * Milliseconds as text, parsed with Long.valueOf each time a run is scheduled;
	 * setDelayInterval only accepts values of 1000 or more.
	 */
	@MBeanProperty(description = "Milliseconds of delay interval.")
	private String delayInterval = DEFAULT_DELAY;


	/**
	 * An id for instances of timer controllers.
	 */
	private final String controllerId;

	private final long deployTimeInMillis;
	
	private String ejbTimerServiceName;


	/**
	 * Both stay -1 until the timer is first enabled or the action first runs, so -1 means never.
	 */
	private long enableTimeInMillis = -1;
	private long lastExecutionInMillis = -1;
	/**
	 * Reused and mutated on each execution only to format lastExecution.
	 */
	private Date lastExecutionDate = new Date();

	
	private EJBTimerListener timerListener = null;

	/**
	 * Registration comes before configuration is read, so the manager can reach this controller
	 * even if reading AppConfig fails. Only AppConfigException is caught; a non-numeric delay
	 * makes setDelayInterval throw NumberFormatException out of the constructor.
	 */
	public TimerController(Class<? extends EJBTimerService> ejbTimerServiceClass){
		// The random part runs from 0 to 9998, e.g. Controller_4821_ followed by the current Date
		// string.
		controllerId = "Controller_" + ((int)(Math.random()*9999)) + "_" + (new Date().toString());
		deployTimeInMillis = System.currentTimeMillis();
		ejbTimerServiceName = ejbTimerServiceClass.getName();		
		TimerControllersManager.getInstance().setControllerForClass(ejbTimerServiceClass, this);

		// Keys are prefixed with the service class name, e.g. service a.B reads a.B.delay,
		// a.B.enableOnStart and a.B.immediate.
		final String delayProperty = ejbTimerServiceName + ".delay";
		final String enableOnStartProperty = ejbTimerServiceName + ".enableOnStart";
		final String immediateProperty = ejbTimerServiceName + ".immediate";
		timerListener = new EJBTimerListener(controllerId, ejbTimerServiceName);
		
		try {
			logger.info("Reading properties for " + ejbTimerServiceClass.getName() + " timer.");
			Properties appConfig = AppConfigUtil.getInstance().getProperties();
			if(logger.isDebugEnabled()){
				logger.debug("Reading " + delayProperty + " property (" + appConfig.getProperty(delayProperty) + ").");
				logger.debug("Reading " + enableOnStartProperty + " property (" + appConfig.getProperty(enableOnStartProperty) + ").");
				logger.debug("Reading " + immediateProperty + " property (" + appConfig.getProperty(immediateProperty) + ").");
			}
			Long defaultDelay;
			Boolean defaultEnableOnStart;
			Boolean defaultImmediate;

			// Read from the runtime subclass, so each concrete controller can carry its own
			// defaults; without it the defaults are 5000 ms, disabled, not immediate.
			TimerControllerProperties timerControllerProperties = getClass().getAnnotation(TimerControllerProperties.class);
			if(timerControllerProperties != null){
				defaultDelay = timerControllerProperties.delayInterval();
				defaultEnableOnStart = timerControllerProperties.enableOnStart();
				defaultImmediate = timerControllerProperties.inmediate();
			}else{
				defaultDelay = Long.valueOf(DEFAULT_DELAY);
				defaultEnableOnStart = false;
				defaultImmediate = false;
			}

			// A configured value below 1000 is refused by setDelayInterval with a warning, leaving
			// the field at 5000 rather than the annotation default; the debug line below still
			// prints the requested value.
			String delayInterval = appConfig.getProperty(delayProperty,defaultDelay.toString());
			setDelayInterval(delayInterval);
			// Boolean.valueOf yields true only for "true", ignoring case; any other text,
			// including a typo, gives false.
			boolean enableOnStart = Boolean.valueOf(appConfig.getProperty(enableOnStartProperty, defaultEnableOnStart.toString()));
			boolean immediate = Boolean.valueOf(appConfig.getProperty(immediateProperty, defaultImmediate.toString()));
			if(logger.isDebugEnabled()){
				logger.debug("Properties for " + ejbTimerServiceClass.getName() + "(delay: " + delayInterval + " ; enableOnStart: " + enableOnStart + " ; immediate: " + immediate + ").");
			}

			// With immediate set, enableTimer runs the action at once, before the first scheduled
			// run.
			if(enableOnStart){
				enableTimer(immediate);
			}

			// Scheduling happens whether or not the timer was enabled; for a disabled controller
			// the run just skips the action.
			scheduleExecution();			
		} catch (AppConfigException e) {
			logger.error(e.getMessage(), e);
		}

	}

	
	/**
	 * Obtain the EJB timer service from JNDI.
	 * @return the EJB timer service, or <code>null</code> if it can't be found.
	 */
	@SuppressWarnings("rawtypes")
	public EJBTimerService getEjbTimerService(){
		// Resolved on every call, not cached: the class is loaded from the stored name and passed
		// to LocalJNDI. Both failures are logged and yield null.
		try {
			Class serviceClass = Class.forName(getEjbTimerServiceName());
			return (EJBTimerService) LocalJNDI.lookupEJB(serviceClass);
		} catch (ClassNotFoundException e) {
			logger.error(e.getMessage(), e);
		} catch (NamingException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	/* Getters and Setters */

	public String getControllerId() {
		return controllerId;
	}

	public long getDeployTimeInMillis() {
		return deployTimeInMillis;
	}
	
	
	public String getEjbTimerServiceName() {
		return ejbTimerServiceName;
	}

	public long getEnableTimeInMillis() {
		return enableTimeInMillis;
	}

	public long getLastExecutionInMillis() {
		return lastExecutionInMillis;
	}

	public String getDeployDay() {
		return deployDay;
	}

	public String getStatus() {
		return status;
	}

	public String getLastExecution() {
		return lastExecution;
	}

	public String getDelayInterval() {
		return delayInterval;
	}

	/**
	 * Example: "999" is refused and the old value kept, while "1000" is accepted and stored
	 * unchanged as text.
	 */
	public void setDelayInterval(String delayInterval) {
		//Checking minimum delay time.
		if(Long.valueOf(delayInterval) >= MINIMUM_TIMER_DELAY){
			this.delayInterval = delayInterval;
		}else{
			logger.warn("Can't set delay interval to " + delayInterval + ". The minimum is " + MINIMUM_TIMER_DELAY + ".");
		}
	}
	
	/**
	 * Enables this timer without executing the timer action immediately.
	 */
	@MBeanMethod(description = "Enable timer execution.")
	public void enableTimer(){
		enableTimer(false);
	}
	
	/**
	 * 
	 * Enables this timer. If the argument is set to <code>true</code> then the timer action is executed inmediately.
	 * @param immediate if <code>true</code> then the timer action is executed immediately. 
	 */
	private void enableTimer(boolean immediate){
		if(logger.isDebugEnabled()){
			logger.debug("Enabling " + ejbTimerServiceName + " timer.");
		}
		// Calling it while already "Running" does nothing, so enableTimeInMillis keeps the first
		// enable time.
		if(status.equals("Stopped")){
			status = "Running";
			enableTimeInMillis = System.currentTimeMillis();
			if(immediate){
				logger.info("Immediate execution of " + ejbTimerServiceName + " timer.");
				// Status is already "Running" here, so the check in executeEJBAction passes.
				executeEJBAction();
			}
		}
	}

	@MBeanMethod(description = "Disable timer execution.")	
	public void disableTimer(){
		if(logger.isDebugEnabled()){
			logger.debug("Disabling " + ejbTimerServiceName + " timer.");
		}
		// Only the flag changes; a run that is already scheduled still fires, but executeEJBAction
		// skips the action.
		status = "Stopped";
	}
	
	/**
	 * Schedules the timer listener to run after the number of milliseconds set by the
	 * <b>delayInterval</b> parameter.
	 */
	public void scheduleExecution(){
		if(logger.isDebugEnabled()){
			if(status.equals("Running")){
				logger.debug("Scheduling " + ejbTimerServiceName + " execution in " + delayInterval + " ms.");
			}
		}
		// The delay is read now, so a changed interval applies from the next scheduling; the
		// listener is stamped with the schedule time just before it is handed to the TimerManager.
		EJBTimerService ejbTimerService = getEjbTimerService();
		TimerManager timerManager = ejbTimerService.getTimerManager();
		timerListener.setScheduleTimeInMillis(System.currentTimeMillis());
		timerManager.schedule(timerListener, Long.valueOf(delayInterval));
	}

	public void executeEJBAction(){
		EJBTimerService ejbTimerService = getEjbTimerService();
		if(getStatus().equals("Running")){
			ejbTimerService.executeTimerAction();

			// Timestamps change only after executeTimerAction returns normally; if it throws, they
			// keep their previous values.
			lastExecutionInMillis = System.currentTimeMillis();
			lastExecutionDate.setTime(lastExecutionInMillis);
			lastExecution = lastExecutionDate.toString();
		}
	}

}
