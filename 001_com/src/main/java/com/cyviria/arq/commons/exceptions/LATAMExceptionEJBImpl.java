/*
 * Exposes the shared LATAMExceptionFactory as a singleton EJB. init fetches the factory with the
 * @AppConfig properties, each create method delegates to it, and reload re-reads definitions with
 * those same properties.
 */
package com.cyviria.arq.commons.exceptions;

import com.cyviria.arq.commons.appconfig.properties.AppConfig;
import com.cyviria.arq.commons.appconfig.properties.AppConfigInterceptor;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;

/**
 * Ejb Wrapper para la clase LATAMExceptionFactory
 *
 */
@Singleton(name="LATAM_Exception_Factory_wl12",description="Wrapper ejb for LATAMExceptionFactory class.")
@Interceptors(AppConfigInterceptor.class)
public class LATAMExceptionEJBImpl implements LATAMExceptionService {

	@AppConfig
	private Properties properties;

	private LATAMExceptionFactory factory=null;

	/**
	 * Inicialización de Ejb.
	 */
	@PostConstruct
	void init(){
		// getInstance ignores these properties if the factory already exists, for example when the
		// warm-up step built it first.
		factory=LATAMExceptionFactory.getInstance(properties);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.cyviria.arq.commons.exceptions.LATAMExceptionFactory#load(java.util.Properties)
	 */
	@Override
	public  void reload(){
		// load appends to the factory's static list without clearing it, and getDefinition returns
		// the first id match, so a reloaded duplicate id never replaces the earlier definition.
		factory.load(properties);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.cyviria.arq.commons.exceptions.LATAMExceptionFactory#createLATAMException(java.lang.String)
	 */
	@Override
	public  LATAMException createLATAMException(String id){
		return factory.createLATAMException(id);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.cyviria.arq.commons.exceptions.LATAMExceptionFactory#createLATAMException(java.lang.String,
	 *      java.lang.Throwable)
	 */
	@Override
	public  LATAMException createLATAMException(String id,
			Throwable cause){
		return factory.createLATAMException(id, cause);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.cyviria.arq.commons.exceptions.LATAMExceptionFactory#createLATAMException(java.lang.String,
	 *      java.lang.Exception)
	 */
	@Override
	public  LATAMException createLATAMException(String id,
			Exception cause){
		return factory.createLATAMException(id, cause);
	}
	
}
