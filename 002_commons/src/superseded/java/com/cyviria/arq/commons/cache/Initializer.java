/*
 * Configures one JCS cache region per MethodCacheConfig-annotated method before the application
 * starts. It scans @Stateless classes, reads each public method's annotation, lets application
 * properties named cache.<cacheName>.<setting> replace the annotated values, then hands the result
 * to MethodCacheManager.initCache. A failure to load the properties aborts start-up with an
 * ApplicationException.
 */
package com.cyviria.arq.commons.cache;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Set;

import javax.ejb.Stateless;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

public class Initializer extends ApplicationLifecycleListener{
	private static final Logger logger = LoggerFactory.getLogger(Initializer.class);

	@Override
	public void preStart(ApplicationLifecycleEvent evt)
			throws ApplicationException {
		super.preStart(evt);
		logger.info("Initializing cache framework.");
		
		try{
			Properties appConfig = AppConfigUtil.getInstance().getProperties();
			
			// Only @Stateless types under com.cyviria are scanned. Annotated methods in other
			// classes get no region here.
			Reflections reflections = new Reflections("com.cyviria", new Scanner[]{});
			
			Set<Class<?>> ejbs = reflections.getTypesAnnotatedWith(Stateless.class);
			
			for(Class<?> ejb : ejbs){
				// getMethods returns only public methods, inherited ones included, so an
				// annotation on a non-public method is never seen here.
				Method[] methods = ejb.getMethods();
				for(Method method : methods){
					MethodCacheConfig config = method.getAnnotation(MethodCacheConfig.class);
				
					// Each annotated method triggers its own initCache call, so methods sharing a
					// cacheName configure the same region once per method.
					if( config != null ){
						String cacheName = config.cacheName();
						Integer maxObjects = config.maxObjects();
						Boolean eternal = config.isEternal();
						Integer maxLifeSeconds = config.maxLifeSeconds();
						Integer idleTime = config.idleTime();
						
						try{
							//Override annotated values with properties configuration
							if( appConfig.containsKey("cache."+cacheName+".maxObjects") ){
								Integer oldValue = maxObjects;
								maxObjects = Integer.valueOf(appConfig.getProperty("cache."+cacheName+".maxObjects"));
								logger.warn("Override maxObjects value from "+oldValue+" to "+maxObjects+" of "+cacheName+" annotated definition.");
							}
							if( appConfig.containsKey("cache."+cacheName+".eternal") ){
								Boolean oldValue = eternal;
								// Boolean.valueOf never throws: true in any letter case gives
								// true, any other text gives false.
								eternal = Boolean.valueOf(appConfig.getProperty("cache."+cacheName+".eternal"));
								logger.warn("Override eternal value from "+oldValue+" to "+eternal+" of "+cacheName+" annotated definition.");
							}
							if( appConfig.containsKey("cache."+cacheName+".maxLifeSeconds") ){
								Integer oldValue = maxLifeSeconds;
								maxLifeSeconds = Integer.valueOf(appConfig.getProperty("cache."+cacheName+".maxLifeSeconds"));
								logger.warn("Override maxLifeSeconds value from "+oldValue+" to "+maxLifeSeconds+" of "+cacheName+" annotated definition.");
							}
							if( appConfig.containsKey("cache."+cacheName+".idleTime") ){
								Integer oldValue = idleTime;
								idleTime = Integer.valueOf(appConfig.getProperty("cache."+cacheName+".idleTime"));
								logger.warn("Override idleTime value from "+oldValue+" to "+idleTime+" of "+cacheName+" annotated definition.");
							}
						}catch(NumberFormatException e){
							// Integer.valueOf throws on non-numeric text; overrides parsed before
							// the failing one stay applied, the failing one and later ones keep
							// annotated values, and the region is still initialised.
							logger.error("Can't apply all override values for cache "+ cacheName +". Using the default settings.");
						}
						
						//invoke static method to initilize the cache of a method.
						MethodCacheManager.initCache(cacheName, maxObjects, eternal, maxLifeSeconds, idleTime);
					}
				}
			}
		}catch(AppConfigException e){
			// Throwing from preStart reports the failure to the application lifecycle instead of
			// starting with unconfigured regions.
			throw new ApplicationException("Can't configure the Method Cache Framework.",e);
		}
	}

}
