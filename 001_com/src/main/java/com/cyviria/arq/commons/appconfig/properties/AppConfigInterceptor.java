package com.cyviria.arq.commons.appconfig.properties;

import java.lang.reflect.Field;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AppConfig is an interceptor which can be used with any EJB/Service class.
 * This class will automatically inject to the specified java.util.Properties
 * attribute the properties found in the files of the <tt>app-config</tt> folder
 * of the current application.
 * 
 * If the interceptor is not associated with an instance of java.util.Properties
 * nothing will happen
 * 
 * To configure this interceptor, see comments on the {@link AppConfig}.
 */
public class AppConfigInterceptor {

	private static final Logger logger = LoggerFactory
			.getLogger(AppConfigInterceptor.class);

	/**
	 * After the instance of the EJB/Service has been created, the
	 * <tt>injectAppConfig</tt> method is executed to set contents of the
	 * properties file found on the {@link AppConfig} annotation to an instance
	 * of a {@link Properties}.
	 * 
	 * @param ictx
	 *            The {@link InvocationContext} of the EJB/Service whose methods
	 *            are being executed at the moment.
	 * @throws Exception
	 *             Thrown when proceeding with the invocation context fails.
	 */
	@PostConstruct
	public void injectAppConfig(InvocationContext ictx) throws Exception {
		
		// 1. Get the EJB/Service instance.
		
		Object ejbInstance = ictx.getTarget();
		
		// 2. Set the related attribute using the AppConfig annotation.
		
		setAppConfig(ejbInstance);
		
		// 3. Continue execution.
		
		ictx.proceed();
		
	}

	/**
	 * Starting on the class of the EJB/Service this method will inspect the
	 * current class and its superclasses for fields carrying the AppConfig
	 * annotation. The propertyFile attribute of each annotation is used in a
	 * call to {@link AppConfigUtil#getInstance(String)} which will setup the
	 * {@link Properties} instance for the field, if the field is still null.
	 * Fields that are not of type java.util.Properties are ignored.
	 * 
	 * @param instance
	 *            The instance of the EJB/Service being processed by the
	 *            {@link AppConfigInterceptor}.
	 */
	private static void setAppConfig(Object instance) {
		
		// 1. Recover the class of the provided instance.
		
		Class<? extends Object> targetClass = instance.getClass();
		
		// Subclass fields are handled before superclass fields, and the walk stops before Object.
		do {
			
			// 2. Get declared fields for the current class. This includes
			// protected, private and public.
			
			for (Field field : targetClass.getDeclaredFields()) {
				
				// 3. Determine if the field has an instance of AppConfig.
				
				AppConfig appConfigAnnotation = field
						.getAnnotation(AppConfig.class);
				
				if (appConfigAnnotation != null) {
					
					// Compared by class name, so the field matches even if its Properties type
					// came from another class loader. Annotated fields of any other type are
					// skipped without a log entry.
					if (field.getType().getName().equals(Properties.class.getName())) {

						// An empty name selects the default config file.
						String fileName = appConfigAnnotation.propertyFile();
						
						try {
							
							// 4. Verify accessibility.
							
							ReflectionUtils.makeAccessible(field);
							
							// 5. Setup the Properties if the value of the
							// field is null.
							
							if (field.get(instance) == null) {
								
								// Only null fields are filled, so a value the bean already set is
								// kept.
								try {
									
									// Every field naming the same file receives the same cached
									// Properties object, which a reload refreshes in place.
									Properties props = AppConfigUtil
											.getInstance(fileName)
											.getProperties();
									
									field.set(instance, props);
									
								} catch (NullPointerException e) {
									logger.error(
											"Internal error while setting  "
													+ field.getName()
													+ " attribute of "
													+ instance.getClass()
															.getName(), e);
								} catch (ExceptionInInitializerError e) {
									logger.error(
											"Internal error while setting  "
													+ field.getName()
													+ " attribute of "
													+ instance.getClass()
															.getName(), e);
								} catch (AppConfigException e) {
									logger.error(e.getMessage(), e);
								}
								
							}
							

						} catch (IllegalArgumentException e) {
							// Failures are logged and not rethrown, so the bean still starts with
							// the field left null.
							logger.error("Internal error while setting  "
									+ field.getName() + " attribute of "
									+ instance.getClass().getName(), e);
						} catch (IllegalAccessException e) {
							logger.error("Internal error while setting  "
									+ field.getName() + " attribute of "
									+ instance.getClass().getName(), e);
						}
						
					} 

				} 
				
			}

			// 6. Repeat for super class.
			
			targetClass = targetClass.getSuperclass();
			
		} while (targetClass != null && targetClass != Object.class);

	}
}
