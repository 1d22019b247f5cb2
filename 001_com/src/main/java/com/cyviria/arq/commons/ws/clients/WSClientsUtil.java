/*
 * Builds configured JAX-WS client ports for generated service classes. init scans a fixed list of
 * base packages for @WebServiceClient classes. For each one it tries to build and configure a
 * port, and registers the class under its annotation name only if that works;
 * getBindingProvider(name) later looks the class up there. Each port is built by reflection, using
 * a cached public no-arg constructor and a cached parameterless port getter. Its request context
 * is then filled from application properties: credentials, endpoint, sessions off, and a header
 * map holding the application name and a fresh GUID. The header setters replace entries in that
 * same map, so the provider must be prepared first.
 */
package com.cyviria.arq.commons.ws.clients;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebService Agile - Client Utility Class.
 */
@Deprecated
public class WSClientsUtil {

	/**
	 * INNER LOGGER
	 * instantiation of inner logger for WSClientsUtil class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(WSClientsUtil.class);

	/**
	 * Resolved once when the class loads and used as the prefix of every GUID from generateGUID.
	 */
	private static final String HOSTNAME = getHostname();
	/**
	 * Case-insensitive, with an optional trailing EP: "getFooPortType" and "getfooporttypeep"
	 * match, "getFooPortTypeE" does not.
	 */
	private static final Pattern PORT_TYPE_PATTERN = Pattern.compile("get.*PortType(EP){0,1}",
			Pattern.CASE_INSENSITIVE);

	public static final String HEADER_LAN_ApplicationName = "LAN-ApplicationName";
	public static final String HEADER_LAN_SSID = "LAN-SSID";
	public static final String HEADER_LAN_GUID = "LAN-GUID";
	public static final String HEADER_LATAM_ApplicationName = "LATAM-ApplicationName";
	public static final String HEADER_LATAM_TRANSACTION_ID = "LATAM-TransactionId";
	
    /**
     * Only these packages are scanned by init; other client classes can still be used through
     * getBindingProvider(name, class).
     */
    private static final String CLIENTS_BASE_PACKAGES[] = {"com.normerex.webservices","com.tam", "com.cyviria.webservices","com.cyviria.ws"};

    /**
     * Suffixes appended to the service name to form property keys, e.g. service "Billing" reads
     * "Billing.username", "Billing.password", "Billing.endpoint" and "Billing.applicationName".
     */
    public static final String WS_USERNAME_PROPERTY = ".username";
    public static final String WS_PASSWORD_PROPERTY = ".password";
    public static final String WS_ENDPOINT_PROPERTY = ".endpoint";
    public static final String WS_APPNAME_PROPERTY = ".applicationName";
     
    /**
     * Name-to-class registry, filled only by init with classes whose trial configuration
     * succeeded.
     */
    private static final HashMap<String, Class> SERVICE_CLIENT_CLASSES = new HashMap<String, Class>();
    /**
     * Reflection caches keyed by service class, each guarded by its own lock object below.
     */
    private static final HashMap<Class, Constructor> SERVICE_CLIENT_CONSTRUCTOR = new HashMap<Class, Constructor>();
    private static final HashMap<Class, Method> SERVICE_CLIENT_METHOD = new HashMap<Class, Method>();
    private static final Object SYNC_CONSTRUCTOR = new Object();
    private static final Object SYNC_METHOD = new Object();

	static {
		logger.warn("*** Modified WSCLientsUtil ***");
	}
    
    /**
     * Returns a configured binding provider for a client registered by {@link #init()}.
     */
    public static BindingProvider getBindingProvider(final String serviceName) 
    		throws WSClientsUtilException {
    	
        // Null here when init has not run, or when this service's configuration failed during
        // init.
        final Class serviceClientClass = SERVICE_CLIENT_CLASSES.get(serviceName);
        if (serviceClientClass != null) {
            return getBindingProvider(serviceName, serviceClientClass);
        } else {
            // Throws the unchecked WebServiceException rather than the declared
            // WSClientsUtilException.
            throw new WebServiceException("There is no webservice client registered with the name " + 
            		serviceName);
        }
    }
    
    /**
     * Returns the cached no-argument constructor of the service class.
     */
    static Constructor getConstructor(final Class serviceClass) throws WSClientsUtilException {
    	final Constructor out;
    	// The lookup and the put happen under one lock, so concurrent first calls store a single
    	// entry per class.
    	synchronized(SYNC_CONSTRUCTOR) {
	        out = SERVICE_CLIENT_CONSTRUCTOR.get(serviceClass);
	        try {
		        if(out != null) {
		        	return out;
		        } else {
		        	// Class.getConstructor() with no arguments finds only a public no-arg
		        	// constructor; otherwise NoSuchMethodException is wrapped below.
		        	final Constructor constructor = serviceClass.getConstructor();
		        	if(constructor != null) {
		        		SERVICE_CLIENT_CONSTRUCTOR.put(serviceClass, constructor);
		        		return constructor;
		        	} else {
			            throw new WSClientsUtilException("Can't obtain the constructor of the service class implementation " + 
			            		serviceClass.getName() + "!");
		        	}
		        }
	        } catch (NoSuchMethodException e) {
	            throw new WSClientsUtilException("Can't obtain the service port of the service class implementation " + 
	            		serviceClass.getName() + "!", e);
			}
    	}
    }

    /**
     * Returns the cached parameterless getXXXPortType(EP) method of the service class.
     */
    static Method getPortTypeMethod(final Class serviceClass) 
    		throws WSClientsUtilException {
        final Method out;
        synchronized (SYNC_METHOD) {
	        out = SERVICE_CLIENT_METHOD.get(serviceClass);
	        if(out == null) {
	    		// getMethods() includes inherited public methods in no fixed order, so if several
	    		// parameterless getters match, which one is cached is not determined.
	    		final Method[] methods = serviceClass.getMethods();
	    		for(final Method method : methods) {
	    			if(PORT_TYPE_PATTERN.matcher(method.getName()).matches()) {
	    				final Class[] parameters = method.getParameterTypes();
	    				if(parameters.length == 0) {
	    					SERVICE_CLIENT_METHOD.put(serviceClass, method);
	    					return method;
	    				}
	    			}
	    		}
	            // Nothing is cached on failure, so every later call for this class scans again and
	            // throws again.
	            throw new WSClientsUtilException("Can't obtain the method getXXXPortTypeEP from " +
	            		"service class implementation " + 
	            		serviceClass.getName() + "!");
	        } else {
	        	return out;
	        }
        }
    }

    /**
     * Instantiates the service class and returns its port as an unconfigured binding provider.
     */
    static BindingProvider getBindingProvider(final Class serviceClass) 
    		throws WSClientsUtilException {
        try {
        	// The getter is resolved before the constructor, so a class without a port getter
        	// fails before anything is instantiated.
        	final Method getPortTypeEPMethod = getPortTypeMethod(serviceClass);
        	final Constructor constructor = getConstructor(serviceClass);
    
        	// A new service object is created on every call; only the reflective handles are
        	// reused.
        	final Object svc = constructor.newInstance();
        	
            // Exceptions thrown inside the constructor or the getter arrive wrapped in
            // InvocationTargetException.
            return (BindingProvider) getPortTypeEPMethod.invoke(svc);
        } catch (InvocationTargetException e) {
            throw new WSClientsUtilException("Can't obtain the service port of the service class implementation " + 
            		serviceClass.getName() + "!", e);
		} catch (InstantiationException e) {
            throw new WSClientsUtilException("Can't obtain the service port of the service class implementation " + 
            		serviceClass.getName() + "!", e);
		} catch (IllegalAccessException e) {
            throw new WSClientsUtilException("Can't obtain the service port of the service class implementation " + 
            		serviceClass.getName() + "!", e);
		}
	}

    /**
     * Creates a binding provider for the service class and configures it from the application properties.
     */
    public static BindingProvider getBindingProvider(final String serviceName, final Class serviceClass) 
    		throws WSClientsUtilException {

    	try {
			// Properties are loaded first, so a configuration failure is reported before any port
			// is built.
			final Properties appConfig = AppConfigUtil.getInstance().getProperties();
			
			final BindingProvider out = getBindingProvider(serviceClass);
			
			// We have to prepare the client again as every new binding provider
			// implementation will need its own configuration.
			prepareLatamClient(serviceName, appConfig, out);
			
			return out;
		} catch (AppConfigException e) {
            throw new WSClientsUtilException("Can't obtain the default properties file.", e);
		} 
    }
    
    /**
     * Sets credentials, endpoint and LAN/LATAM headers on the binding provider.
     */
    public static void prepareLatamClient(final String serviceName, 
    		final Properties serviceProperties, final BindingProvider bindingProvider) 
    		throws WSClientsUtilException {
    	// Obtain the credentials, endpoint and application name from the properties.
    	final String userName = serviceProperties.getProperty(serviceName + WS_USERNAME_PROPERTY);
    	// Any missing key yields null and is rejected by the checks below.
    	final String password = serviceProperties.getProperty(serviceName + WS_PASSWORD_PROPERTY);
    	final String endpoint = serviceProperties.getProperty(serviceName + WS_ENDPOINT_PROPERTY);
    	final String appName = serviceProperties.getProperty(serviceName + WS_APPNAME_PROPERTY);

    	// Check credentials.
    	if (userName != null && password != null && !userName.isEmpty() && !password.isEmpty()) {
    		// Check the endpoint.
    		if (endpoint != null && !endpoint.isEmpty()) {
    			// Check Application Name
    			if (appName != null && !appName.isEmpty()) {
    				// Setup the context
    				final Map<String, Object> requestContext = bindingProvider.getRequestContext();

    				requestContext.put(BindingProvider.USERNAME_PROPERTY, userName);
    				requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);
    				requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
    				// With session maintenance off, the port does not keep a session between
    				// calls.
    				requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, false);
    				
    				// Define the global header
    				
    				final String transactionId = generateGUID();
    				
    				// A mutable map, because setHeaderOfBindingProvider later puts entries
    				// directly into this instance.
    				final Map<String, List<String>> serviceHeaders = new HashMap<String, List<String>>();
    				
    				serviceHeaders.put(HEADER_LAN_ApplicationName, Collections.singletonList(appName));
    				serviceHeaders.put(HEADER_LATAM_ApplicationName, Collections.singletonList(appName));
    				serviceHeaders.put(HEADER_LAN_GUID, Collections.singletonList(transactionId));
    				serviceHeaders.put(HEADER_LATAM_TRANSACTION_ID, Collections.singletonList(transactionId));
    				
    				requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, serviceHeaders);
    				
    			} else {
    				throw new WSClientsUtilException("Invalid application name to invoke \"" + 
    						serviceName + "\" service.");
    			}
    		} else {
    			throw new WSClientsUtilException("Invalid endpoint to invoke \"" + 
    					serviceName + "\" service.");
    		}
    	} else {
    		throw new WSClientsUtilException("No user data to invoke \"" + 
    				serviceName + "\" service.");
    	}
    }
    
    /**
     * Returns the HTTP request headers map of the binding provider.
     */
    public static Map<String, List<String>> getHeadersOfBindingProvider(final BindingProvider bindingProvider)
    		throws WSClientsUtilException {
    	
    	// Used by every header setter, so all of them fail on a provider whose request context has
    	// no header map yet.
    	final Map<String, Object> requestContext = bindingProvider.getRequestContext();
    	if (requestContext != null) {
    		final Map<String, List<String>> serviceHeaders = 
    				(Map<String, List<String>>) requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
    		if(serviceHeaders != null) {
    			return serviceHeaders;
	    	} else {
				throw new WSClientsUtilException("Can't obtain a valid set of Headers of " + bindingProvider);
	    	}
    	} else {
			throw new WSClientsUtilException("Can't obtain a valid RequestContext of " + bindingProvider);
    	}
	}

    /**
     * Replaces only the transaction-id header; the GUID header keeps the value set during
     * preparation.
     */
    public static void setTransactionOfBindingProvider(final BindingProvider bindingProvider, 
    		final String transactionId) throws WSClientsUtilException {
    	setHeaderOfBindingProvider(bindingProvider, HEADER_LATAM_TRANSACTION_ID, transactionId);
    }

    /**
     * Replaces only the GUID header; the transaction-id header is left unchanged.
     */
    public static void setGuidOfBindingProvider(final BindingProvider bindingProvider, 
    		final String guid) throws WSClientsUtilException {
    	setHeaderOfBindingProvider(bindingProvider, HEADER_LAN_GUID, guid);
    }

    /**
     * Adds or replaces the SSID header, which preparation does not set.
     */
    public static void setSSIDOfBindingProvider(final BindingProvider bindingProvider, 
    		final String ssid) throws WSClientsUtilException {
    	setHeaderOfBindingProvider(bindingProvider, HEADER_LAN_SSID, ssid);
    }
    
    /**
     * Replaces the given header on the binding provider with a single value.
     */
    public static void setHeaderOfBindingProvider(final BindingProvider bindingProvider, 
    		final String headerName, final String headerValue) 
    				throws WSClientsUtilException {
		final Map<String, List<String>> serviceHeaders = getHeadersOfBindingProvider(bindingProvider);
		// Overwrites any earlier list for the header with exactly one value.
		serviceHeaders.put(headerName, Collections.singletonList(headerValue));
	}

    /**
     * Scans the base packages for {@link WebServiceClient} classes and registers those that can be configured.
     */
    @Deprecated
	public static synchronized void init() {
    	// Any registered entry makes later calls a no-op. If no client succeeded, the map stays
    	// empty and the next call scans again.
    	if (!SERVICE_CLIENT_CLASSES.isEmpty()) {
    		logger.warn("Trying to reconfigure the LATAM client webservice utility.");
    		return;
    	}

    	// Prepare the reflections utility.
    	final Set<Class<?>> allClients = new HashSet<Class<?>>();

    	for (final String basePackage : CLIENTS_BASE_PACKAGES) {
    		// Builds one scanner per package; the HashSet keeps each class once even if packages
    		// overlap.
    		allClients.addAll((new Reflections(basePackage).getTypesAnnotatedWith(WebServiceClient.class)));
    	}

    	logger.info("Detected " + allClients.size() + " webservice clients.");

    	// Instantiate all binding providers.
    	for (final Class<?> serviceClientClass : allClients) {
    		// Every class in the set was found by this annotation, so the lookup returns it.
    		final WebServiceClient annotation = serviceClientClass.getAnnotation(WebServiceClient.class);

    		// Look up for the name property.
    		final String serviceName = annotation.name();
    		logger.info("Registering Webservice client \"" + annotation.name() + "\"");
    		try {
				// A trial build that checks constructor, getter and properties; the port is
				// discarded and only the class is kept.
				getBindingProvider(serviceName, serviceClientClass);
				SERVICE_CLIENT_CLASSES.put(serviceName, serviceClientClass);
			} catch (WSClientsUtilException e) {
				// A failing client is logged and left unregistered, so the other clients are still
				// registered.
				logger.error("Can't configure webservice client for " + serviceName + ".", e);
			}
    	}
    }
    
    /**
     * Yields e.g. "host1-" followed by a random UUID, making ids traceable to the machine that
     * produced them.
     */
    public static String generateGUID() {
    	return (HOSTNAME + "-" + UUID.randomUUID().toString());
    }

    /**
     * Uses the resolved local host name, then the COMPUTERNAME and HOSTNAME environment variables,
     * then the literal "no-host-name".
     */
    private static final String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException e) {
			// Fall back to the environment variables.
			String hostname = System.getenv("COMPUTERNAME");
			if(hostname != null) {
				return hostname;
			} else {
				hostname = System.getenv("HOSTNAME");
				return (hostname != null ? hostname : "no-host-name");
			}
		}
	}
}
