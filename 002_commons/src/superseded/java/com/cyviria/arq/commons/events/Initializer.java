/*
 * Registers business-event mappers and listeners before the application starts. preStart
 * instantiates each @BusinessEventMapper class under com.cyviria for BusinessEventMappersManager,
 * then registers listeners declared as events.<id>.class and events.<id>.eventNames properties,
 * then @BusinessEventListener classes with EventManager, and last calls InterceptorHelper.init().
 * A properties failure is only logged, and each failing class is logged and skipped.
 */
package com.cyviria.arq.commons.events;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.events.annotations.BusinessEventListener;
import com.cyviria.arq.commons.events.annotations.BusinessEventMapper;
import com.cyviria.arq.commons.events.beans.EventManager;
import com.cyviria.arq.commons.events.interceptor.InterceptorHelper;
import com.cyviria.arq.commons.events.listeners.IBusinessEventListener;
import com.cyviria.arq.commons.events.mappers.BusinessEventMappersManager;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

public class Initializer extends ApplicationLifecycleListener {
	/**
	 * matches() with a greedy group: events.1.class yields id 1, and events.a.b.class yields id a.b.
	 */
	private static final Pattern EVENT_MANAGER_PROPERTY_PATTERN = Pattern.compile("events\\.(.*)\\.class");
	private static final Logger logger = LoggerFactory.getLogger(Initializer.class);

	@Override
	public void preStart(ApplicationLifecycleEvent evt)
			throws ApplicationException {
		super.preStart(evt);
		logger.info("Initializing BusinessEvent framework.");
		
		Reflections reflections = new Reflections("com.cyviria", new Scanner[]{});
		//find the annotated business event mappers.
		Set<Class<?>> definedMappers = reflections.getTypesAnnotatedWith(BusinessEventMapper.class);
		for( Class<?> mapperClass : definedMappers ){
			registerMapper(mapperClass);
		}
		
		/*
		 * Properties example: events.1.class=com.cyviria.arq.SendMailListener
		 *                     events.1.eventNames=mailEvent,testEvent
		 */
		try{
			Properties config = AppConfigUtil.getInstance().getProperties();
			// Only keys ending in .class start a registration; the matching eventNames key is read
			// alongside it rather than matched on its own.
			Enumeration<String> keys = (Enumeration<String>) config.propertyNames();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				Matcher matcher = EVENT_MANAGER_PROPERTY_PATTERN.matcher(key);
				if( matcher.matches() ){
					String id = matcher.group(1);
					String className = config.getProperty("events."+id+".class");
					// Without an eventNames property the empty default is split into one empty
					// name, so the listener is registered under the empty event name.
					String eventNames = config.getProperty("events."+id+".eventNames","");
					
					// A class named under two ids gets two separate instances.
					registerListener(className, eventNames);
				}
			}
		}catch(AppConfigException e){
			// Logging instead of rethrowing lets start-up continue to the annotated listeners and
			// the interceptor helper.
			logger.error("Error on initilization process of BusinessEvents Manager",e);
		}
		
		
		//find the annotated business event listeners
		Set<Class<?>> definedListeners = reflections.getTypesAnnotatedWith(BusinessEventListener.class);
		// Annotated listeners are registered after property-declared ones, and
		// InterceptorHelper.init runs only once all registrations are done.
		for( Class<?> listenerClass : definedListeners ){
			registerListener(listenerClass);
		}
		
		//Initialize the business event interceptor helper
		InterceptorHelper.init();
	}
	
	@SuppressWarnings("unchecked")
	private void registerMapper( Class<?> mapperClass ){
		String eventName = mapperClass.getAnnotation(BusinessEventMapper.class).eventName();
		
		try {
			// The Class cast is unchecked; the real check happens when the new instance is
			// assigned, so a class that doesn't implement IBusinessEventMapper is constructed and
			// then rejected with ClassCastException. A missing or inaccessible no-argument
			// constructor ends in the other two catches.
			IBusinessEventMapper mapper = ((Class<IBusinessEventMapper>) mapperClass).newInstance();
			BusinessEventMappersManager.registerMapper(eventName, mapper);
		} catch (InstantiationException e) {
			logger.error("Can't instanciate the class "+mapperClass.getName()+".");
		} catch (IllegalAccessException e) {
			logger.error("Can't access the class "+mapperClass.getName()+".");
		} catch (ClassCastException e) {
			logger.error("The class "+mapperClass.getName()+" was not a BusinessEventMapper implementation.");
		}
	}
	@SuppressWarnings("unchecked")
	private void registerListener(String className, String events){
		// The escaped comma splits on literal commas without trimming, so mailEvent, testEvent
		// gives the second name a leading space; trailing empty names such as in a,b, are dropped.
		String[] eventNames = events.split("\\,");
		Class<? extends IBusinessEventListener> listenerClass;
		try {
			listenerClass = (Class<? extends IBusinessEventListener>) Class.forName(className);
			// One listener instance is shared by every event name in the list.
			IBusinessEventListener listener = listenerClass.newInstance();
			for( String eventName : eventNames)
				EventManager.getInstance().register(eventName, listener);
		
		} catch (ClassNotFoundException e) {
			logger.error("Listener Class not found ("+className+").");
		} catch (InstantiationException e) {
			logger.error("Can't instanciate the class "+className+".");
		} catch (IllegalAccessException e) {
			logger.error("Can't access the class "+className+".");
		} catch (ClassCastException e) {
			logger.error("The class "+className+" was not a IBusinessEventListener implementation.");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void registerListener(Class<?> listenerClass){
		// An empty eventNames array still creates the instance but registers it under no event.
		String[] eventNames = listenerClass.getAnnotation(BusinessEventListener.class).eventNames();
		try {
			IBusinessEventListener listener = ((Class<IBusinessEventListener>) listenerClass).newInstance();
			for( String eventName : eventNames )
				EventManager.getInstance().register(eventName, listener);
		} catch (InstantiationException e) {
			logger.error("Can't instanciate the class "+listenerClass.getName()+".");
		} catch (IllegalAccessException e) {
			logger.error("Can't access the class "+listenerClass.getName()+".");
		} catch (ClassCastException e) {
			logger.error("The class "+listenerClass.getName()+" was not a IBusinessEventListener implementation.");
		}
	}
}
