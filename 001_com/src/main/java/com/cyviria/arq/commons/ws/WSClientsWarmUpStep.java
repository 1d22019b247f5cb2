package com.cyviria.arq.commons.ws;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.util.Reflections;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepException;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;
import com.cyviria.arq.commons.ws.exceptions.WSClientsException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialize the framework to simplifies the connection between WebService
 * clients. This framework uses the Webservice clients fetched from a set of
 * preconfigured base packages, then scan it looking for objects annotated with
 * {@link javax.xml.ws.WebServiceClient}.
 * <p/>
 * <p>
 * Every client is identified by a key (service name), so it is assumed that in
 * the configuration the key is used to differentiate each one of these services
 * and identify the module (For example).
 * </p>
 * <p/>
 * <p>
 * The initialization use a set of properties of the application
 * configuration.<br/>
 * <br/>
 * <i>In the previous section should be a set of keys definitions for every
 * service client, they should follow this rule:</i><br/>
 * <ul>
 * <li>
 * For "USERNAME": .username</li>
 * <li>
 * For "PASSWORD": .password</li>
 * <li>
 * For "ENDPOINT": .endpoint</li>
 * <li>
 * For "HEADER APPLICATION NAME": .applicationName</li>
 * </ul>
 * <p/>
 * <p>
 * For instance, the <b>userservice.clientWS</b> client would need the following
 * entries:
 * </p>
 * <table>
 * <tr>
 * <td>userservice.clientWS.username</td>
 * <td>usernameValue</td>
 * </tr>
 * <tr>
 * <td>userservice.clientWS.password</td>
 * <td>passwordValue</td>
 * </tr>
 * <tr>
 * <td>userservice.clientWS.endpoint</td>
 * <td>endpointValue</td>
 * </tr>
 * <tr>
 * <td>userservice.clientWS.applicationName</td>
 * <td>applicationNameValue</td>
 * </tr>
 * </table>
 * </p>
 */
@WarmUpStep(priority = Integer.MAX_VALUE - 600)
public class WSClientsWarmUpStep implements WarmUpStepInteface {

    /** Logger used to trace the messages of the class. */
    private static final Logger logger = LoggerFactory.getLogger(WSClientsWarmUpStep.class);

    /** The name of the current machine. */
    private static final String HOSTNAME = getHostname();

    /**
     * Pattern used to find the method used to get an instance of a webservice
     * client.
     */
    private static final Pattern PORT_TYPE_PATTERN = Pattern.compile("get.*PortType(EP){0,1}", Pattern.CASE_INSENSITIVE);

    /** Name of the header used to inform the system in the services. */
    public static final String HEADER_LAN_ApplicationName = "LAN-ApplicationName";

    /** Name of the header used to inform the user in the services. */
    public static final String HEADER_LAN_SSID = "LAN-SSID";

    /**
     * Name of the header used to inform the unique identification of the
     * service request.
     */
    public static final String HEADER_LAN_GUID = "LAN-GUID";

    /**
     * Name of the header used to inform the system in the services. <i><b>Note
     * that this Header has the same value of the Header
     * {@link #HEADER_LAN_ApplicationName}</b></i>.
     */
    public static final String HEADER_LATAM_ApplicationName = "LATAM-ApplicationName";

    /**
     * Name of the header used to inform the unique identification of the
     * service request. <i><b>Note that this Header has the same value of the
     * Header {@link #HEADER_LAN_GUID}</b></i>.
     */
    public static final String HEADER_LATAM_TRANSACTION_ID = "LATAM-TransactionId";

    /**
     * Base packages to scan to seek for implementations of web service clients
     */
    private static final String[] CLIENTS_BASE_PACKAGES = new String[] { "com.normerex.webservices", "com.tam",
            "com.cyviria.webservices", "com.cyviria.ws" };

    /** Suffix used for the username definition. */
    public static final String WS_USERNAME_PROPERTY = ".username";

    /** Suffix used for the password definition. */
    public static final String WS_PASSWORD_PROPERTY = ".password";

    /** Suffix used for the endpoint definition. */
    public static final String WS_ENDPOINT_PROPERTY = ".endpoint";

    /** Suffix used for the applicationName definition. */
    public static final String WS_APPNAME_PROPERTY = ".applicationName";

    /** Simple save area used to keep and retrieve the service client classes. */
    private static final HashMap<String, Class> SERVICE_CLIENT_CLASSES = new HashMap<String, Class>();

    /** Simple save area used to keep and retrieve the service Constructors. */
    private static final HashMap<Class, Constructor> SERVICE_CLIENT_CONSTRUCTOR = new HashMap<Class, Constructor>();

    /** Simple save area used to keep and retrieve the service client methods. */
    private static final HashMap<Class, Method> SERVICE_CLIENT_METHOD = new HashMap<Class, Method>();

    /** Object to perform a lock */
    private static final Object SYNC_CONSTRUCTOR = new Object();

    /** Object to perform a lock */
    private static final Object SYNC_METHOD = new Object();

    /**
     * Initialize the framework for service clients.
     * 
     * @throws WarmUpStepException
     *             If the initialization fails.
     */
    @Override
    public void execute() throws WarmUpStepException {
        logger.info("Initializing WS Clients framework.");
        // SERVICE_CLIENT_CLASSES is static and filled only by this method. Once any client has
        // registered, later runs return here without rescanning. A run that registered no client
        // leaves it empty, so a rerun scans again.
        if (!SERVICE_CLIENT_CLASSES.isEmpty()) {
            logger.warn("Trying to reconfigure the LATAM client webservice utility.");
            return;
        }

        // find all the modules that could have a webservice client.
        Set<Class<?>> allClients = new HashSet<Class<?>>();
        // Each base package is scanned on its own. The HashSet keeps a class found by more than
        // one scan only once.
        for (String basePackage : CLIENTS_BASE_PACKAGES) {
            Reflections reflections = new Reflections(basePackage);
            allClients.addAll(reflections.getTypesAnnotatedWith(WebServiceClient.class));
        }

        logger.info(new StringBuilder().append("Detected ").append(allClients.size())
                .append(" webservice clients.").toString());

        // HashSet order is not fixed. If two classes declare the same annotation name, the later
        // put replaces the earlier, and which one wins can change between runs.
        for (Class<?> serviceClientClass : allClients) {
            // get the annotated client configuration
            WebServiceClient annotation = serviceClientClass.getAnnotation(WebServiceClient.class);
            String serviceName = annotation.name();
            logger.info(new StringBuilder().append("Registering Webservice client \"").append(annotation.name())
                    .append("\"").toString());

            // A full binding provider is built once as a test. This also fills the constructor and
            // method caches, and it needs all four configuration keys. A client missing any key is
            // logged and never registered, so getBindingProvider(serviceName) later rejects its
            // name.
            try {
                // Test the creation of the binding provider class for the
                // client
                getBindingProvider(serviceName, serviceClientClass);

                // If is Ok, record the class.
                SERVICE_CLIENT_CLASSES.put(serviceName, serviceClientClass);

            } catch (WSClientsException e) {
                // One failing client does not stop the loop. execute() still completes without
                // throwing, and the failed client is simply absent.
                logger.error(
                        new StringBuilder().append("Can't configure webservice client for ").append(serviceName)
                                .append(".").toString(), e);
                // If there is error at this moment don't detain any more.
            }
        }
    }

    /**
     * Obtain the binding provider of a webservice client by its name.
     * 
     * @param serviceName
     *            The name of the webservice client.
     * @return The binding provider of the webservice client.
     * @throws WSClientsException
     *             If occur a problem obtaining a binding provider for the
     *             service.
     */
    public static BindingProvider getBindingProvider(String serviceName) throws WSClientsException {
        // Lookup is by the name in the WebServiceClient annotation, as registered by execute().
        Class serviceClientClass = SERVICE_CLIENT_CLASSES.get(serviceName);
        if (serviceClientClass != null) {
            // Every call creates a new service instance and port, with its own transaction id.
            return getBindingProvider(serviceName, serviceClientClass);
        }
        // An unknown name raises the unchecked WebServiceException, not the declared
        // WSClientsException. A caller catching only WSClientsException will not stop it.
        throw new WebServiceException(new StringBuilder()
                .append("There is no webservice client registered with the name ").append(serviceName).toString());
    }

    /**
     * Get the Constructor of a service class.
     * 
     * @param serviceClass
     *            The class of the service implementation.
     * @return The constructor of the service implementation.
     * @throws WSClientsException
     *             If is impossible to obtain the Constructor.
     */
    static Constructor getConstructor(Class serviceClass) throws WSClientsException {
        // The cache is a plain HashMap, so every read and write goes through this lock. Without
        // it, concurrent callers could corrupt the map.
        synchronized (SYNC_CONSTRUCTOR) {
            Constructor out = SERVICE_CLIENT_CONSTRUCTOR.get(serviceClass);
            try {
                if (out != null) {
                    return out;
                }

                // Only a public no-argument constructor is accepted. Any other kind raises
                // NoSuchMethodException, which is wrapped below.
                Constructor constructor = serviceClass.getConstructor();
                if (constructor == null) {
                    throw new WSClientsException(new StringBuilder()
                            .append("Can't obtain the constructor of the service class implementation ")
                            .append(serviceClass.getName()).append("!").toString());
                }

                // Save the constructor to use later.
                SERVICE_CLIENT_CONSTRUCTOR.put(serviceClass, constructor);

                return constructor;
            } catch (NoSuchMethodException e) {
                throw new WSClientsException(new StringBuilder()
                        .append("Can't obtain the service port of the service class implementation ")
                        .append(serviceClass.getName()).append("!").toString(), e);
            }
        }
    }

    /**
     * Obtain the method used to get an instance of the service endpoint.
     * 
     * @param serviceClass
     *            The class of the service implementation.
     * @return The method used to get the endpoint.
     * @throws WSClientsException
     *             If is impossible to retrieve the serviceClass.
     */
    static Method getPortTypeMethod(Class serviceClass) throws WSClientsException {
        // This cache has its own lock, separate from the constructor cache, so the two lookups
        // never block each other.
        synchronized (SYNC_METHOD) {
            Method out = SERVICE_CLIENT_METHOD.get(serviceClass);
            if (out == null) {
                // getMethods returns public methods, inherited ones included, in no fixed order.
                // If several names match, which one is cached is not fixed.
                for (Method method : serviceClass.getMethods()) {
                    // The name must start with "get" and end with "PortType" or "PortTypeEP", in
                    // any case. For example, "getUserServicePortTypeEP" and
                    // "getuserserviceporttype" match, while "getUserServicePort" does not. No
                    // parameters are allowed because the method is invoked with no arguments.
                    if (PORT_TYPE_PATTERN.matcher(method.getName()).matches()
                            && method.getParameterTypes().length == 0) {
                        // Save the method to use later.
                        SERVICE_CLIENT_METHOD.put(serviceClass, method);
                        return method;
                    }
                }

                // Nothing is cached on failure, so every later call for this class scans the
                // methods again and fails the same way.
                throw new WSClientsException(
                        new StringBuilder()
                                .append("Can't obtain the method getXXXPortTypeEP ")
                                .append("from service class implementation ")
                                .append(serviceClass.getName())
                                .append("!").toString());
            }
            return out;
        }
    }

    /**
     * Create a {@link javax.xml.ws.BindingProvider} with a serviceClass.
     * 
     * @param serviceClass
     *            The class of the service client implementation.
     * @return The BindingProvider of the serviceClass.
     * @throws WSClientsException
     *             If is needed when try to get the BindingProvider.
     */
    static BindingProvider getBindingProvider(Class serviceClass) throws WSClientsException {
        try {
            // Both lookups are cached per class. After the first success, each call only
            // instantiates the service and invokes the port method.
            Method getPortTypeEPMethod = getPortTypeMethod(serviceClass);
            Constructor constructor = getConstructor(serviceClass);

            Object svc = constructor.newInstance();
            // A port method whose result is not a BindingProvider fails with an unchecked
            // ClassCastException, which the catches below do not wrap. InvocationTargetException
            // carries whatever the constructor or the port method threw.
            return (BindingProvider) getPortTypeEPMethod.invoke(svc);
        } catch (InvocationTargetException e) {
            throw new WSClientsException(new StringBuilder()
                    .append("Can't obtain the service port of the service class implementation ")
                    .append(serviceClass.getName()).append("!").toString(), e);
        } catch (InstantiationException e) {
            throw new WSClientsException(new StringBuilder()
                    .append("Can't obtain the service port of the service class implementation ")
                    .append(serviceClass.getName()).append("!").toString(), e);
        } catch (IllegalAccessException e) {
            throw new WSClientsException(new StringBuilder()
                    .append("Can't obtain the service port of the service class implementation ")
                    .append(serviceClass.getName()).append("!").toString(), e);
        }
    }

    /**
     * Create a {@link javax.xml.ws.BindingProvider} of a webservice client.
     * This method also configures the Username, Password, ENDPOINT and basic
     * Header settings using the application configuration.
     * 
     * @param serviceName
     *            The name of the service client.
     * @param serviceClass
     *            The class of the webservice client.
     * @return The binding provider of the webservice client.
     * @throws WSClientsException
     *             If the service name or serviceClass is not valid.
     */
    public static BindingProvider getBindingProvider(String serviceName, Class serviceClass) throws WSClientsException {
        try {
            // The configuration is fetched before the port is built. If it cannot be obtained, no
            // service instance is created.
            Properties appConfig = AppConfigUtil.getInstance().getProperties();
            BindingProvider bindingProvider = getBindingProvider(serviceClass);
            // A WSClientsException from prepareLatamClient passes through unchanged. Only
            // AppConfigException is wrapped here.
            prepareLatamClient(serviceName, appConfig, bindingProvider);

            return bindingProvider;
        } catch (AppConfigException e) {
            throw new WSClientsException("Can't obtain the default properties file.", e);
        }
    }

    /**
     * Prepare the {@link javax.xml.ws.BindingProvider} of a webservice client
     * using the configuration object.
     * 
     * @param serviceName
     *            The name of the service client.
     * @param serviceProperties
     *            The object with the configurations.
     * @param bindingProvider
     *            The binding provider used to configurate the webservice
     *            client.
     * @throws WSClientsException
     *             When one of the elements of the configuration is not valid.
     */
    public static void prepareLatamClient(String serviceName, Properties serviceProperties,
            BindingProvider bindingProvider) throws WSClientsException {
        // Obtain the configuration parameters
        String userName = serviceProperties.getProperty(new StringBuilder().append(serviceName).append(WS_USERNAME_PROPERTY)
                .toString());
        // Each key is the service name plus a suffix. For example, "userservice.clientWS" +
        // ".endpoint" gives "userservice.clientWS.endpoint".
        String password = serviceProperties.getProperty(new StringBuilder().append(serviceName).append(WS_PASSWORD_PROPERTY)
                .toString());
        String endpoint = serviceProperties.getProperty(new StringBuilder().append(serviceName).append(WS_ENDPOINT_PROPERTY)
                .toString());
        String appName = serviceProperties
                .getProperty(new StringBuilder().append(serviceName).append(WS_APPNAME_PROPERTY).toString());

        // If there no valid data leave directly the assign of the user data.
        if (userName == null || password == null || userName.isEmpty() || password.isEmpty()) {
            // Null and empty values are treated alike. All checks run before anything is written,
            // so a failing configuration leaves the request context untouched.
            throw new WSClientsException(new StringBuilder().append("No user data to invoke \"").append(serviceName)
                    .append("\" service.").toString());
        }

        // If there no valid data leave directly the assign of the endpoint
        // data.
        if (endpoint == null || endpoint.isEmpty()) {
            throw new WSClientsException(new StringBuilder().append("Invalid endpoint to invoke \"")
                    .append(serviceName).append("\" service.").toString());
        }

        // If there no valid data leave directly the assign of the system name
        // data.
        if (appName == null || appName.isEmpty()) {
            throw new WSClientsException(new StringBuilder().append("Invalid application name to invoke \"")
                    .append(serviceName).append("\" service.").toString());
        }

        // Apply the username configuration to the client.
        Map<String, Object> requestContext = bindingProvider.getRequestContext();
        // The same provider can be reused. Each put replaces any value left by an earlier
        // preparation.
        requestContext.put(BindingProvider.USERNAME_PROPERTY, userName);
        requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);

        // Set the endpoint of the service to use
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);

        // Disable the session maintenance.
        requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, false);

        // Generate a guid of the transaction.
        String transactionId = generateGUID();

        // Create the headers to configure the application identifier in the
        // service.
        Map<String, List<String>> serviceHeaders = new HashMap<String, List<String>>();
        // Each header pair carries the same value. Both applicationName headers get the configured
        // name, and both GUID headers get this transaction id.
        serviceHeaders.put(HEADER_LAN_ApplicationName, Collections.singletonList(appName));
        serviceHeaders.put(HEADER_LATAM_ApplicationName, Collections.singletonList(appName));
        serviceHeaders.put(HEADER_LAN_GUID, Collections.singletonList(transactionId));
        serviceHeaders.put(HEADER_LATAM_TRANSACTION_ID, Collections.singletonList(transactionId));
        // The map stored here is a mutable HashMap. setHeaderOfBindingProvider writes into it in
        // place, so it must not be swapped for an immutable map. The single-element lists mean
        // values are replaced, never appended.
        requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, serviceHeaders);
    }

    /**
     * Obtain the Headers of a Binding Provider.
     * 
     * @param bindingProvider
     *            The {@link javax.xml.ws.BindingProvider} of a service client.
     * @return The map of the headers of the service client.
     * @throws WSClientsException
     *             If is impossible to retrieve the headers of the Binding
     *             Provider.
     */
    public static Map<String, List<String>> getHeadersOfBindingProvider(BindingProvider bindingProvider)
            throws WSClientsException {
        // Obtain the request context that holds the headers.
        Map<String, Object> requestContext = bindingProvider.getRequestContext();
        // A null request context and a missing headers map get separate messages, and both are
        // raised as WSClientsException.
        if (requestContext != null) {
            Map<String, List<String>> serviceHeaders = (Map<String, List<String>>) requestContext
                    .get(MessageContext.HTTP_REQUEST_HEADERS);

            if (serviceHeaders != null) {
                return serviceHeaders;
            }

            // A provider whose context has no headers map ends here, for example one never passed
            // through prepareLatamClient.
            throw new WSClientsException(new StringBuilder().append("Can't obtain a valid set of Headers of ")
                    .append(bindingProvider).toString());
        }
        throw new WSClientsException(new StringBuilder().append("Can't obtain a valid RequestContext of ")
                .append(bindingProvider).toString());
    }

    /**
     * Modify the TransactionId inside the headers of a Binding Provider.
     * 
     * @param bindingProvider
     *            The {@link javax.xml.ws.BindingProvider} of a service client.
     * @param transactionId
     *            The value of the TransactionId that should be used in the
     *            service header.
     * @throws WSClientsException
     *             If happen any error trying to read or change the header of
     *             the binding provider.
     */
    public static void setTransactionOfBindingProvider(BindingProvider bindingProvider, String transactionId)
            throws WSClientsException {
        // Only LATAM-TransactionId changes. LAN-GUID keeps its earlier value unless
        // setGuidOfBindingProvider is also called.
        setHeaderOfBindingProvider(bindingProvider, HEADER_LATAM_TRANSACTION_ID, transactionId);
    }

    /**
     * Modify the GUID inside the headers of a Binding Provider. <i>Note: It's
     * important to mention that this method only affects the next
     * webservice-invocation.</i>
     * 
     * @param bindingProvider
     *            The {@link javax.xml.ws.BindingProvider} of a service client.
     * @param guid
     *            The value of the GUID that should be used in the service
     *            header.
     * @throws WSClientsException
     *             If happen any error trying to read or change the header of
     *             the binding provider.
     */
    public static void setGuidOfBindingProvider(BindingProvider bindingProvider, String guid)
            throws WSClientsException {
        // Only LAN-GUID changes. LATAM-TransactionId keeps its earlier value unless
        // setTransactionOfBindingProvider is also called.
        setHeaderOfBindingProvider(bindingProvider, HEADER_LAN_GUID, guid);
    }

    /**
     * Modify the SSID inside the headers of a Binding Provider. <i>Note: It's
     * important to mention that this method only affects the next
     * webservice-invocation.</i>
     * 
     * @param bindingProvider
     *            The {@link javax.xml.ws.BindingProvider} of a service client.
     * @param ssid
     *            The value of the SSID that should be used in the service
     *            header.
     * @throws WSClientsException
     *             If happen any error trying to read or change the header of
     *             the binding provider.
     */
    public static void setSSIDOfBindingProvider(BindingProvider bindingProvider, String ssid)
            throws WSClientsException {
        // prepareLatamClient never sets LAN-SSID, so this call adds the header rather than
        // replacing it.
        setHeaderOfBindingProvider(bindingProvider, HEADER_LAN_SSID, ssid);
    }

    /**
     * Modify a header inside the headers of a Binding Provider. <i>Note: It's
     * important to mention that this method only affects the next
     * webservice-invocation.</i>
     * 
     * @param bindingProvider
     *            The {@link javax.xml.ws.BindingProvider} of a service client.
     * @param headerName
     *            The name of the header that should be modified.
     * @param headerValue
     *            The value that the header should have.
     * @throws WSClientsException
     *             If the webservice client does not allow for change headers.
     */
    public static void setHeaderOfBindingProvider(BindingProvider bindingProvider, String headerName, String headerValue)
            throws WSClientsException {
        // The returned map is the one held by the request context. Writing into it reaches the
        // next request without putting it back, and an existing value for this header is replaced.
        Map<String, List<String>> serviceHeaders = getHeadersOfBindingProvider(bindingProvider);

        // Only alters the value of the header inside the existing map.
        serviceHeaders.put(headerName, Collections.singletonList(headerValue));
    }


    /**
     * Gets the name of the current machine
     * 
     * @return The host name of the machine; if it can't be resolved, the
     *          operative system variables for hostnames are used, returning a
     *          fixed string if everything fails.
     */
    private static final String getHostname() {
        try {
            // This runs once, when the class initializes HOSTNAME. Every GUID reuses that result.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // When local lookup fails, the environment variable COMPUTERNAME is tried first, then
            // HOSTNAME.
            String host = System.getenv("COMPUTERNAME");
            if (host != null) {
                return host;
            }
            host = System.getenv("HOSTNAME");
            if (host != null) {
                return host;
            }
        }
        // This is reached only when the lookup failed and neither environment variable is set.
        return "no-host-name";
    }

    /**
     * Generate a GUID that can be used to identify an unique transaction.
     * 
     * @return The GUID.
     */
    public static String generateGUID() {
        // The format is HOSTNAME, a dash, then a 36-character random UUID. For example, "app01"
        // gives "app01-123e4567-e89b-12d3-a456-426614174000".
        return new StringBuilder().append(HOSTNAME).append("-").append(UUID.randomUUID().toString()).toString();
    }
}
