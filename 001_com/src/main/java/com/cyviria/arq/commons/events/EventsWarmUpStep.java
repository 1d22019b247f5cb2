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
import com.cyviria.arq.commons.events.transport.JMSEventPublisher;
import com.cyviria.arq.commons.util.Reflections;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepException;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class initialize the {@link EventManager} basic components of the {@link InterceptorHelper}
 */
@WarmUpStep(priority = Integer.MAX_VALUE - 600)
public class EventsWarmUpStep implements WarmUpStepInteface {

	private static final Logger logger = LoggerFactory.getLogger(EventsWarmUpStep.class);
	/**
	 * Used with matches(), so the whole key must match. For example, "events.audit.class" gives id
	 * "audit". The greedy group turns "events.a.class.b.class" into id "a.class.b".
	 */
	private static final Pattern EVENT_MANAGER_PROPERTY_PATTERN = Pattern.compile("events\\.(.*)\\.class");

	/**
	 * @see EventManager
	 * @see IBusinessEventMapper
	 * @see InterceptorHelper
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void execute() throws WarmUpStepException {

		logger.info("Initializing BusinessEvent framework.");

		// Order: mappers first, then listeners from properties, then annotated listeners, then
		// interceptor setup. JMSEventPublisher is created last.
		Reflections reflections = Reflections.getBusinessReflections();
		Set<Class<?>> definedMappers = reflections.getTypesAnnotatedWith(BusinessEventMapper.class);
		for (Class<?> mapperClass : definedMappers) {
			registerMapper(mapperClass);
		}

		configureListenerClassesByProperties();

		configureListenerClassesByAnnotations();

		InterceptorHelper.init();

		// Inicializa el JMSEventPublisher
		JMSEventPublisher.getInstance();
	}

	/**
	 * The method {@link EventsWarmUpStep#configureListenerClassesByProperties()} is used to configure the listener classes using properties of
	 * the application.
	 * 
	 */
	private void configureListenerClassesByProperties() {

		try {
			Properties config = AppConfigUtil.getInstance().getProperties();
			// propertyNames also enumerates keys from the defaults of the Properties object.
			Enumeration<String> keys = (Enumeration<String>) config.propertyNames();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();

				Matcher matcher = EVENT_MANAGER_PROPERTY_PATTERN.matcher(key);
				if (matcher.matches()) {
					String id = matcher.group(1);
					String className = config.getProperty("events." + id + ".class");
					// With no eventNames property, the default "" splits into one empty name. The
					// listener is then registered under the empty event name.
					String eventNames = config.getProperty("events." + id + ".eventNames", "");
					registerListener(className, eventNames);
				}
			}
		} catch (AppConfigException e) {
			// Only logged. Annotated listeners are still registered afterwards.
			logger.error("Error on initilization process of BusinessEvents Manager", e);
		}
	}

	/**
	 * The method {@link EventsWarmUpStep#configureListenerClassesByAnnotations()} is used to configure the listener classes using annotations
	 * defined in the source code.
	 */
	@SuppressWarnings("unchecked")
	private void configureListenerClassesByAnnotations() {

		Reflections reflections = Reflections.getBusinessReflections();
		Set<Class<?>> definedListeners = reflections.getTypesAnnotatedWith(BusinessEventListener.class);
		for (Class<?> listenerClass : definedListeners) {
			registerListener(listenerClass);
		}

	}

	/**
	 * The method {@link EventsWarmUpStep#registerMapper(Class)} is used to instanciate and register a mapper class.
	 * 
	 * @param mapperClass
	 */
	private void registerMapper(Class<?> mapperClass) {

		String eventName = mapperClass.getAnnotation(BusinessEventMapper.class).eventName();
		try {
			// Needs an accessible no-argument constructor. Listed failures are logged and the
			// mapper is skipped. An exception thrown by the constructor itself is not caught here.
			IBusinessEventMapper mapper = (IBusinessEventMapper) mapperClass.newInstance();
			BusinessEventMappersManager.registerMapper(eventName, mapper);
		} catch (InstantiationException e) {
			logger.error("Can't instanciate the class " + mapperClass.getName() + ".");
		} catch (IllegalAccessException e) {
			logger.error("Can't access the class " + mapperClass.getName() + ".");
		} catch (ClassCastException e) {
			logger.error("The class " + mapperClass.getName() + " was not a BusinessEventMapper implementation.");
		}

	}

	/**
	 * The method {@link EventsWarmUpStep#registerListener(String, String)} is used to instanciate and register a listener class.
	 * 
	 * @param className
	 */
	private void registerListener(String className, String events) {

		// The split does not trim. "a, b" registers "a" and " b", and trailing empty entries are
		// dropped, so "a,b," gives two names.
		String[] eventNames = events.split("\\,");
		try {
			Class<?> listenerClass = Class.forName(className);
			// One instance is shared by every event name in the list.
			IBusinessEventListener listener = (IBusinessEventListener) listenerClass.newInstance();
			for (String eventName : eventNames) {
				EventManager.getInstance().register(eventName, listener);
			}
		} catch (ClassNotFoundException e) {
			logger.error("Listener Class not found (" + className + ").");
		} catch (InstantiationException e) {
			logger.error("Can't instanciate the class " + className + ".");
		} catch (IllegalAccessException e) {
			logger.error("Can't access the class " + className + ".");
		} catch (ClassCastException e) {
			logger.error("The class " + className + " was not a IBusinessEventListener implementation.");
		}

	}

	/**
	 * The method {@link EventsWarmUpStep#registerListener(Class)} is used to instanciate and register a listener class.
	 * 
	 * @param listenerClass
	 */
	private void registerListener(Class<?> listenerClass) {

		// An empty eventNames array creates the instance but never registers it.
		String[] eventNames = listenerClass.getAnnotation(BusinessEventListener.class).eventNames();
		try {
			// A class both listed in properties and annotated gets two separate instances
			// registered.
			IBusinessEventListener listener = (IBusinessEventListener) listenerClass.newInstance();
			for (String eventName : eventNames) {
				EventManager.getInstance().register(eventName, listener);
			}
		} catch (InstantiationException e) {
			logger.error("Can't instanciate the class " + listenerClass.getName() + ".");
		} catch (IllegalAccessException e) {
			logger.error("Can't access the class " + listenerClass.getName() + ".");
		} catch (ClassCastException e) {
			logger.error("The class " + listenerClass.getName() + " was not a IBusinessEventListener implementation.");
		}

	}

}
