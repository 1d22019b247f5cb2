/*
 * Registers each class annotated with MBean, found by the business Reflections scan, in the server
 * runtime MBeanServer looked up through JNDI. Each class is instantiated and must be an
 * AbstractMBean whose register call returns true, or an error is logged. Naming and instantiation
 * failures are logged instead of thrown, so the warm-up sequence goes on.
 */
package com.cyviria.arq.commons.mbeans;

import com.cyviria.arq.commons.mbeans.abstracts.AbstractMBean;
import com.cyviria.arq.commons.mbeans.annotations.MBean;
import com.cyviria.arq.commons.util.Reflections;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepException;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;

import java.util.Set;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WarmUpStep(priority=Integer.MAX_VALUE-700)
public class MBeansWarmUpStep implements WarmUpStepInteface {
	
	private static final Logger logger =  LoggerFactory.getLogger(MBeansWarmUpStep.class);
	
	private static final String SERVER_RUNTIME_MBEAN_NAME = "java:comp/env/jmx/runtime";
	

	@Override
	public void execute() throws WarmUpStepException {
		
		logger.info("Initializing mbeans framework.");
		
		Reflections reflections = Reflections.getBusinessReflections();

		InitialContext ctx = null;
		try {
			ctx = new InitialContext();
			// A failed lookup throws NamingException, which skips the whole scan, so no MBean is
			// registered.
			MBeanServer server = (MBeanServer) ctx.lookup(SERVER_RUNTIME_MBEAN_NAME);
			Set<Class<?>> mBeanClasses = reflections.getTypesAnnotatedWith(MBean.class);
			for(Class<?> mBeanClass : mBeanClasses)
			{
				registerMbeanClass(server, mBeanClass);
			}
		} catch (NamingException e) {
			logger.error(e.getMessage(), e);
		} finally {
			try {
				// The context is closed even when the lookup or registration failed; a failure to
				// close is only logged.
				if(ctx != null)
					ctx.close();
			} catch (NamingException e) {
				logger.error(e.getMessage(), e);
			}
		}
		
	}
	
	
	private void registerMbeanClass(MBeanServer server, Class mBeanClass)
	{
		try {
			// Needs an accessible no-argument constructor; otherwise the exception is logged and
			// the loop moves on to the next class.
			Object mbean = mBeanClass.newInstance();
			// The check short-circuits, so register is called only on AbstractMBean instances. A
			// false result from register gets the same log line as a wrong type.
			if(!(mbean instanceof AbstractMBean) || !((AbstractMBean) mbean).register(server))
				logger.error("Bad definition for Acme Mbean ("+mBeanClass.getName()+").");
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage(), e);
		} catch (InstantiationException e) {
			logger.error(e.getMessage(), e);
		}
	}


}
