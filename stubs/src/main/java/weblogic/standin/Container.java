// Stand-in for the WebLogic server that deploys an application (not WebLogic itself). It binds the
// resources the server gives (MBeanServer, JMS factory and topic on an in-VM ActiveMQ broker, the
// mail session, the commonj TimerManager), finds the EJBs under com.cyviria, binds a proxy of each
// bean's @Local interfaces at java:global/<app>/<module>/<bean name>, then starts the @Startup
// singletons and subscribes the message-driven beans to their topic. A bean is created on its
// first call, as a generated subclass of its class (as WebLogic's *_Impl classes are), with its
// @Resource fields injected and the @PostConstruct callbacks of its class-level interceptors and
// its own run. Calls run the class- and method-level @AroundInvoke interceptors; a RuntimeException
// they or the bean throw reaches the caller in an EJBException, unless it is an @ApplicationException.
//
// Settings (system properties): standin.mail.smtp.host (default 127.0.0.1), standin.mail.smtp.port (default 25).
package weblogic.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ApplicationException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.MessageDriven;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Stateless;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptors;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.LoaderClassPath;
import weblogic.security.Security;

public final class Container {

	private static final String SCANNED_PACKAGE = "com.cyviria";

	private static final Principal ANONYMOUS = () -> "<anonymous>";

	/** The SessionContext of every bean: it answers the caller of the current access-control context. */
	static final SessionContext SESSION_CONTEXT = (SessionContext) Proxy.newProxyInstance(Container.class.getClassLoader(),
			new Class<?>[] { SessionContext.class }, (proxy, method, args) -> {
				if (method.getName().equals("getCallerPrincipal")) {
					return callerPrincipal();
				}
				throw new UnsupportedOperationException(method.getName());
			});

	private static ActiveMQConnectionFactory connectionFactory;

	private Container() {
	}

	/** Deploys the application, then stops: java weblogic.standin.Container &lt;application name&gt;. */
	public static void main(String[] args) throws Exception {
		deploy(args[0]);
		System.out.println("Application \"" + args[0] + "\" deployed.");
		System.exit(0);
	}

	/**
	 * Deploys the application of that name: binds the server's resources, then its EJBs, then
	 * starts its @Startup singletons and its message-driven beans.
	 */
	public static synchronized void deploy(String appName) throws Exception {
		Properties appProperties = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(appName + "/" + appName + ".properties")) {
			if (in != null) {
				appProperties.load(in);
			}
		}
		String eventsTopic = appProperties.getProperty("events.transport.jms.topic", "jms.topic.events");
		bindResources(appProperties, eventsTopic);

		Reflections scan = new Reflections(new ConfigurationBuilder().setUrls(ClasspathHelper.forPackage(SCANNED_PACKAGE))
				.filterInputsBy(new FilterBuilder().includePackage(SCANNED_PACKAGE))
				.setScanners(new TypeAnnotationsScanner(), new SubTypesScanner()));
		List<Bean> startups = new ArrayList<Bean>();
		for (Class<?> beanClass : beanClasses(scan, Singleton.class, Stateless.class)) {
			Bean bean = new Bean(beanClass);
			Singleton singleton = beanClass.getAnnotation(Singleton.class);
			String name = singleton != null ? singleton.name() : beanClass.getAnnotation(Stateless.class).name();
			String jndiName = "java:global/" + appName + "/" + module(beanClass) + "/" + (name.isEmpty() ? beanClass.getSimpleName() : name);
			Class<?>[] views = localInterfaces(beanClass);
			if (views.length > 0) {
				LocalNaming.bind(jndiName, Proxy.newProxyInstance(beanClass.getClassLoader(), views, bean));
				System.out.println("Bound " + jndiName + " " + Arrays.toString(views));
			}
			if (singleton != null && beanClass.isAnnotationPresent(Startup.class)) {
				startups.add(bean);
			}
		}
		for (Bean startup : startups) {
			startup.instance();
		}
		for (Class<?> mdbClass : beanClasses(scan, MessageDriven.class)) {
			String destination = mdbClass.getAnnotation(MessageDriven.class).mappedName();
			TopicConnection connection = connectionFactory.createTopicConnection();
			TopicSession session = connection.createTopicSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
			Topic topic = (Topic) new InitialContext().lookup(destination.isEmpty() ? eventsTopic : destination);
			session.createSubscriber(topic).setMessageListener((MessageListener) new Bean(mdbClass).instance());
			connection.start();
		}
	}

	private static void bindResources(Properties appProperties, String eventsTopic) throws NamingException {
		LocalNaming.bind("java:comp/env/jmx/runtime", ManagementFactory.getPlatformMBeanServer());
		if (connectionFactory == null) {
			connectionFactory = new ActiveMQConnectionFactory("vm://standin?broker.persistent=false&broker.useJmx=false");
		}
		LocalNaming.bind(appProperties.getProperty("events.transport.jms.factory", "jms.factory.events"), connectionFactory);
		LocalNaming.bind(eventsTopic, new ActiveMQTopic("events"));
		Properties mail = new Properties();
		mail.setProperty("mail.smtp.host", System.getProperty("standin.mail.smtp.host", "127.0.0.1"));
		mail.setProperty("mail.smtp.port", System.getProperty("standin.mail.smtp.port", "25"));
		LocalNaming.bind("mail/latamMailSession", javax.mail.Session.getInstance(mail));
		LocalNaming.bind("LatamEJBTimerManager", new LocalTimerManager());
	}

	@SafeVarargs
	private static Set<Class<?>> beanClasses(Reflections scan, Class<? extends Annotation>... annotations) {
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		for (Class<? extends Annotation> annotation : annotations) {
			for (Class<?> type : scan.getTypesAnnotatedWith(annotation, true)) {
				if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
					classes.add(type);
				}
			}
		}
		return classes;
	}

	/** The module a bean belongs to: its jar or class folder, e.g. "arq-commons-1.0.jar" gives "arq-commons-1.0". */
	private static String module(Class<?> beanClass) {
		String location = new File(beanClass.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
		return location.endsWith(".jar") ? location.substring(0, location.length() - 4) : location;
	}

	private static Class<?>[] localInterfaces(Class<?> beanClass) {
		Set<Class<?>> views = new LinkedHashSet<Class<?>>();
		for (Class<?> type = beanClass; type != null; type = type.getSuperclass()) {
			for (Class<?> view : type.getInterfaces()) {
				if (view.isAnnotationPresent(Local.class)) {
					views.add(view);
				}
			}
		}
		return views.toArray(new Class<?>[0]);
	}

	private static Principal callerPrincipal() {
		Subject subject = Security.getCurrentSubject();
		if (subject != null) {
			for (Principal principal : subject.getPrincipals()) {
				if (!principal.getClass().getSimpleName().contains("Group")) {
					return principal;
				}
			}
		}
		return ANONYMOUS;
	}

	/** Methods of the class and its superclasses carrying the annotation, the superclasses' first. */
	private static List<Method> annotatedMethods(Class<?> type, Class<? extends Annotation> annotation) {
		List<Method> methods = new ArrayList<Method>();
		for (; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.isAnnotationPresent(annotation)) {
					method.setAccessible(true);
					methods.add(0, method);
				}
			}
		}
		return methods;
	}

	/** Sets the @Resource fields of a bean or interceptor: the SessionContext, or what JNDI binds under the resource's name. */
	private static void inject(Object instance) throws Exception {
		for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				Resource resource = field.getAnnotation(Resource.class);
				if (resource != null) {
					field.setAccessible(true);
					if (EJBContext.class.isAssignableFrom(field.getType())) {
						field.set(instance, SESSION_CONTEXT);
					} else {
						String name = !resource.lookup().isEmpty() ? resource.lookup()
								: !resource.mappedName().isEmpty() ? resource.mappedName() : resource.name();
						field.set(instance, new InitialContext().lookup(name));
					}
				}
			}
		}
	}

	/** A generated subclass of the bean class, defined beside it, as WebLogic generates one. */
	private static Class<?> implementation(Class<?> beanClass) throws Exception {
		ClassPool pool = new ClassPool(true);
		pool.appendClassPath(new LoaderClassPath(beanClass.getClassLoader()));
		CtClass implementation = pool.makeClass(beanClass.getName() + "_Impl", pool.get(beanClass.getName()));
		implementation.addConstructor(CtNewConstructor.defaultConstructor(implementation));
		return implementation.toClass(beanClass);
	}

	/** One deployed bean: its proxy's handler, which creates the instance on the first call. */
	static final class Bean implements InvocationHandler {

		private final Class<?> beanClass;
		private final Map<Class<?>, Object> interceptors = new LinkedHashMap<Class<?>, Object>();
		private Object instance;

		Bean(Class<?> beanClass) {
			this.beanClass = beanClass;
		}

		synchronized Object instance() throws Exception {
			if (instance == null) {
				Object bean = implementation(beanClass).getDeclaredConstructor().newInstance();
				inject(bean);
				List<Object[]> callbacks = new ArrayList<Object[]>();
				for (Class<?> interceptorClass : interceptorClasses(beanClass.getAnnotation(Interceptors.class))) {
					for (Method callback : annotatedMethods(interceptorClass, PostConstruct.class)) {
						callbacks.add(new Object[] { interceptor(interceptorClass), callback });
					}
				}
				new Invocation(bean, null, new Object[0], callbacks, annotatedMethods(beanClass, PostConstruct.class)).proceed();
				instance = bean;
			}
			return instance;
		}

		private synchronized Object interceptor(Class<?> interceptorClass) throws Exception {
			Object interceptor = interceptors.get(interceptorClass);
			if (interceptor == null) {
				java.lang.reflect.Constructor<?> constructor = interceptorClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				interceptor = constructor.newInstance();
				inject(interceptor);
				interceptors.put(interceptorClass, interceptor);
			}
			return interceptor;
		}

		private static List<Class<?>> interceptorClasses(Interceptors annotation) {
			return annotation == null ? new ArrayList<Class<?>>() : new ArrayList<Class<?>>(Arrays.<Class<?>>asList(annotation.value()));
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0]
						: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Proxy of " + beanClass.getName();
			}
			Object target = instance();
			Method beanMethod = beanClass.getMethod(method.getName(), method.getParameterTypes());
			List<Class<?>> classes = interceptorClasses(beanClass.getAnnotation(Interceptors.class));
			classes.addAll(interceptorClasses(beanMethod.getAnnotation(Interceptors.class)));
			List<Object[]> chain = new ArrayList<Object[]>();
			for (Class<?> interceptorClass : classes) {
				for (Method around : annotatedMethods(interceptorClass, AroundInvoke.class)) {
					chain.add(new Object[] { interceptor(interceptorClass), around });
				}
			}
			try {
				return new Invocation(target, beanMethod, args, chain, Arrays.asList(beanMethod)).proceed();
			} catch (RuntimeException e) {
				throw e instanceof EJBException || e.getClass().isAnnotationPresent(ApplicationException.class) ? e : new EJBException(e);
			}
		}
	}
}
