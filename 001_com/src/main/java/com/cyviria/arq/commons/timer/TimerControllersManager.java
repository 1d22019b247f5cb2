package com.cyviria.arq.commons.timer;

import com.cyviria.arq.commons.timer.abstracts.TimerController;
import com.cyviria.arq.commons.timer.ejb.services.EJBTimerService;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.TimerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide registry of TimerController instances keyed by the timer service interface's class
 * name.
 */
public class TimerControllersManager {

	private static final Logger logger = LoggerFactory.getLogger(TimerControllersManager.class);
	
	private static final Object[] LOCK = {};
	
	private final Map<String, TimerController> CONTROLLERS = new HashMap<String, TimerController>();
	
	private static TimerControllersManager instance = null;
	
	public static final TimerControllersManager getInstance()
	{
		// Lazy creation under a static lock, so concurrent first calls share one instance.
		synchronized (LOCK) {
			if(instance == null)
				instance = new TimerControllersManager();
			return instance;
		}
	}
	
	private TimerControllersManager() {
		
	}
	
	public TimerController getControllerForTimer(TimerService timerServiceImplementation)
	{
		//Se busca la interface que extiende EJBTimerService. 
		Class timerInterface = null;
		// The container hands over a subclass of the bean class, so the interfaces are read from
		// its superclass. Keeps the first one that directly extends EJBTimerService. When none
		// does, the last interface checked is kept, so this throws only when there are no
		// interfaces.
		for(Class iFace : timerServiceImplementation.getClass().getSuperclass().getInterfaces())
		{
			for(Class service : iFace.getInterfaces())
			{
				if(service.equals(EJBTimerService.class))
				{
					timerInterface = iFace;
					break;
				}
			}
			if(timerInterface == iFace)
				break;
			timerInterface = iFace;
		}
		if(timerInterface == null)
			throw new IllegalArgumentException(timerServiceImplementation+" must be an implementation of EJBTimerService");
		
		return getControllerForClass(timerInterface);		
	}

	public TimerController getControllerForClass(Class timerServiceClass) {
		return getControllerForClass(timerServiceClass.getName());
	}

	/**
	 * An unregistered name throws IllegalArgumentException instead of returning null.
	 */
	public TimerController getControllerForClass(String timerServiceClassName) {
		synchronized (CONTROLLERS) {
			if(CONTROLLERS.containsKey(timerServiceClassName))
			{
				return CONTROLLERS.get(timerServiceClassName);
			}
		}
		throw new IllegalArgumentException("Timer service class "+timerServiceClassName+" isn't register.");
	}

	public void setControllerForClass(Class<? extends EJBTimerService> timerServiceInterface, TimerController controller) {
		if(logger.isDebugEnabled())
		{
			logger.debug("Registering "+timerServiceInterface);
		}
		synchronized (CONTROLLERS) {
			// Registering the same interface again replaces the earlier controller.
			CONTROLLERS.put(timerServiceInterface.getName(), controller);
		}
	}
	



}
