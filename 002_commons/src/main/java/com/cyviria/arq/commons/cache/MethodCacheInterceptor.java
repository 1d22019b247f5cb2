package com.cyviria.arq.commons.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Results are keyed only by argument values, so methods sharing a cacheName and called with equal
 * arguments share entries.
 */
public class MethodCacheInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(MethodCacheInterceptor.class);
	/**
	 * Generate a String key for cache the results of the method.
	 * This method concatenate the parameters on one stream and encode it with Base64.
	 * @param parameters
	 * @return
	 */
	private String generateKey(Object[] parameters){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The stream header is written here, so a method with no arguments always gets the
			// same key and one shared entry.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			
			for( Object param : parameters ){
				if( param == null )
					oos.write("null".getBytes()); //If a parameter is null, i write null on the stream.
				else if( param instanceof Serializable )
					oos.writeObject(param);
				else{
					logger.error("Can't serialize method parameters. All the parameters must be serialized.");
					// Any non-serializable argument disables caching for this call, but the method
					// still runs.
					return null;
				}
			}
			// Closing flushes buffered block data; reading baos before this would give a truncated
			// key.
			oos.close();
			baos.close();
			return Base64.encodeBase64String(baos.toByteArray());
		}catch(IOException e){
			logger.error("Can't serialize method parameters.", e);
		}
		return null;
	}
	@AroundInvoke
	public Object cache(InvocationContext ctx) throws Exception {
		Object returnMe = null;
		
		MethodCacheConfig config = ctx.getMethod().getAnnotation(MethodCacheConfig.class);
		MethodCacheInvalidate invalidateConfig = ctx.getMethod().getAnnotation(MethodCacheInvalidate.class);

		// With neither annotation, the call falls through to executeWithCache with a null config
		// and just proceeds.
		if( config == null && invalidateConfig == null ){
			logger.warn("Cache configuration not found for method invocation. ("+ctx.getMethod().getName()+")");
		}
		
		//Priority to MethodCacheInvalidate annotation.
		if( invalidateConfig != null )
			returnMe = executeWithInvalidation(invalidateConfig, ctx);
		else
			returnMe = executeWithCache(config, ctx);
		
		return returnMe;
	}
	/**
	 * Clear the target cache and continue with the normal method execution.
	 * @param invalidateConfig
	 * @param ctx
	 * @return
	 * @throws Exception
	 */
	private Object executeWithInvalidation(MethodCacheInvalidate invalidateConfig, InvocationContext ctx) throws Exception{
		String cacheName = invalidateConfig.cacheName();
		// The region is cleared before proceed, so it is emptied even if the method then throws.
		MethodCacheManager.clearCache(cacheName);
		
		return ctx.proceed();
	}
	
	private Object executeWithCache(MethodCacheConfig config, InvocationContext ctx) throws Exception{
		Object returnMe = null;
		String methodName = ctx.getMethod().getName();
		
		String key = generateKey(ctx.getParameters()); //generate the key for the MethodCacheManager
				
		if( (config != null) && (key != null) ){
			//get the value of the cache.
			returnMe = MethodCacheManager.get(config.cacheName(), key);
		}else
			logger.error("Can't apply MethodCacheInterceptor to method "+methodName+" of "+ctx.getTarget().getClass()+".");

		//Value wasn't found on the cache. Execute the method.
		if( returnMe == null ){
			if( config != null )
				logger.debug("Cache value not found, executing method "+methodName);
			// A null result cannot be told apart from a miss, so methods returning null run on
			// every call.
			returnMe = ctx.proceed();
			
			if( config != null && key != null )//put the value on the cache
				MethodCacheManager.put(config.cacheName(), key, returnMe);
		}
		return returnMe;
	}
}
