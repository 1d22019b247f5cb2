package com.cyviria.arq.commons.util;

public final class LATAMCommonsConstants {

	/**
	 * Holds constants only, so it cannot be instantiated.
	 */
	private LATAMCommonsConstants() { }
	
	/**
	 * Filename of the log4j properties for the application
	 */
	public static final String LOG4J_PROPERTIES_FILE = "log4j.properties";
	
	/**
	 * Prefix for any system property defined by the platform.
	 */
	public static final String SYSTEM_PROPERTY_KEY_SUFFIX = "system.";
	
	/**
	 * Constant which indicates all the events available in an external EventRegister
	 */
	public static final String ALL_EVENTS = "All";
	
	/**
	 * Base name space prefix used in the webservices of the business packages
	 */
	public static final String LATAM_EVENTS_NAMESPACE = "http://events.company.example/";	
	
	/**
	 * Default namespace for events using standard event format
	 */
	public static final String DEFAULT_EVENTS_NAMESPACE = LATAM_EVENTS_NAMESPACE+"v3_0/MethodResult";
	
	/**
	 * Key to be used to access the JMS Factory JNDI name used to send events
	 */
	public static final String EVENT_JMS_FACTORY_KEY = "events.transport.jms.factory";
		
	/**
	 * Key to be used to access the JMS Topic JNDI name used to send events
	 */
	public static final String EVENT_JMS_TOPIC_KEY = "events.transport.jms.topic";
	
	/**
	 * Default JMS Event Factory Name if none is indicated
	 */
	public static final String DEFAULT_EVENT_JMS_FACTORY_NAME = "jms.factory.events";

	/**
	 * Default JMS Event Topic Name if none is indicated
	 */
	public static final String DEFAULT_EVENT_JMS_TOPIC_NAME = "jms.topic.events";
	
	/**
	 * Date and time patterns in SimpleDateFormat syntax. The date is day first with a four-digit
	 * year, the hour uses a 24-hour clock with milliseconds, and "Z" gives a numeric offset such
	 * as +0100.
	 */
	public static final String LATAM_DATE_FORMAT = "dd/MM/yyyy";
	public static final String LATAM_HOUR_FORMAT = "HH:mm:ss.SSS";
	public static final String LATAM_TIMEZONE_FORMAT = "Z";
	
}
