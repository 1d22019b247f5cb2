/*
 * Keeps a process-wide registry from timer service interface names to their TimerController.
 * Controllers register themselves, keyed by interface class name. A timer service bean handed over
 * by the container is mapped back to its controller by finding the business interface of its bean
 * class. Lookups for names that were never registered throw IllegalArgumentException.
 */
package com.cyviria.arq.commons.timer;

import com.cyviria.arq.commons.timer.abstracts.TimerController;
import com.cyviria.arq.commons.timer.ejb.services.EJBTimerService;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerControllersManager {
	
	private static final Logger logger = LoggerFactory.getLogger(TimerControllersManager.class);
	
	/**
	 * Every access synchronizes on the map itself; a second registration under the same name
	 * replaces the first.
	 */
	private final Map<String,TimerController> CONTROLLERS = new HashMap<String,TimerController>();
	
	private static TimerControllersManager instance = null;

	/**
	 * A thread-safe method for obtain the singleton instance.
	 * @return the TimerControllersManager instance.
	 */
	public synchronized final static TimerControllersManager getInstance(){
		// Lazy creation holds up under concurrent callers because the whole method is synchronized
		// on the class.
		if(instance == null){
			instance = new TimerControllersManager();
		}
		return instance;
	}
	
	/**
	 * A private null constructor.
	 */
	private TimerControllersManager(){
		
	}
	
	
	@SuppressWarnings("rawtypes")
	public TimerController getControllerForTimer(TimerService timerServiceImplementation){
		// Picks the first interface of the bean class that directly extends EJBTimerService. If
		// none does, the last interface examined is kept, so the exception below fires only when
		// the bean class implements no interfaces at all.
		Class timerInterface = null;
	    // The container hands over a subclass of the bean class, so the interfaces are read from
	    // its superclass.
	    for (Class iFace : timerServiceImplementation.getClass().getSuperclass().getInterfaces())
	    {
	    	for(Class service: iFace.getInterfaces()){
	    		if(service.equals(EJBTimerService.class)){
	    			timerInterface = iFace;
	    			break;
	    		}
	    	}
	    	if(timerInterface == iFace){
	    		break;
	    	}else{
	    		timerInterface = iFace;
	    	}
	    }
	    if(timerInterface == null){
	    	throw new IllegalArgumentException(timerServiceImplementation + " must be an implementation of EJBTimerService");
	    }
	    return getControllerForClass(timerInterface);	
	}
	 
	@SuppressWarnings("rawtypes")
	public TimerController getControllerForClass(Class timerServiceClass){
		return getControllerForClass(timerServiceClass.getName());
	}

	public TimerController getControllerForClass(String timerServiceClassName){
		// The check and the read share one lock, so a concurrent registration can't come between
		// them.
		synchronized(CONTROLLERS){
			if(CONTROLLERS.containsKey(timerServiceClassName)){
				return CONTROLLERS.get(timerServiceClassName);
			}
		}
		throw new IllegalArgumentException("Timer service class " + timerServiceClassName + " isn't register.");
		
	}
	
	public void setControllerForClass(Class<? extends EJBTimerService> timerServiceInterface, TimerController controller){
		if(logger.isDebugEnabled()){
			logger.debug("Registering " + timerServiceInterface); 
		}
		synchronized(CONTROLLERS){
			CONTROLLERS.put(timerServiceInterface.getName(), controller);
		}
	}
	
	
}
