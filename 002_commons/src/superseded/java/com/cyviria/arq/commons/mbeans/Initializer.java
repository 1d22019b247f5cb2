/*
 * After the application starts, finds every class annotated with MBean in packages under
 * "com.cyviria", looks up the runtime MBeanServer through JNDI, then creates each class with its
 * no-argument constructor and registers it through AbstractMBean.register. Each class is handled
 * on its own, so a logged failure for one class does not stop the others.
 */
package com.cyviria.arq.commons.mbeans;

import com.cyviria.arq.commons.mbeans.abstracts.AbstractMBean;
import com.cyviria.arq.commons.mbeans.annotations.MBean;

import java.util.Set;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weblogic.application.ApplicationException;
import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

public class Initializer extends ApplicationLifecycleListener {

    private static final Logger logger = LoggerFactory.getLogger(Initializer.class);

    private static final String SERVER_RUNTIME_MBEAN_NAME = "java:comp/jmx/runtime";

    @Override
    public void postStart(ApplicationLifecycleEvent evt) throws ApplicationException {
        logger.info("Initializing mbeans framework.");

        Reflections reflections = new Reflections("com.cyviria");

        InitialContext ctx = null;
        try {
            ctx = new InitialContext();
            // A failed lookup throws NamingException, which skips every registration and is only
            // logged.
            MBeanServer server = (MBeanServer) ctx.lookup(SERVER_RUNTIME_MBEAN_NAME);

            Set<Class<?>> mBeanClasses = reflections.getTypesAnnotatedWith(MBean.class);
            for (Class<?> mBeanClass : mBeanClasses) {
                registerMbeanClass(server, mBeanClass);
            }
        } catch (NamingException e) {
            logger.error(e.getMessage(), e);

        } finally {
            if (ctx != null) {
                try {
                    // Runs in finally, so the context is closed whether or not the lookup
                    // succeeded.
                    ctx.close();
                } catch (NamingException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Instantiate and register a mbean class to platform server
     * @param server mbean server
     * @param mBeanClass mbean generic class
     */
    private void registerMbeanClass(MBeanServer server, Class mBeanClass) {
        try {
            // An unchecked exception from the constructor is not caught here and ends the loop in
            // postStart.
            Object mbean = mBeanClass.newInstance();
            // An annotated class that does not extend AbstractMBean, or whose register returns
            // false, falls through to the error log.
            if(mbean instanceof AbstractMBean && ((AbstractMBean) mbean).register(server)) {
                return;
            }

            logger.error("Bad definition for Acme Mbean ("+mBeanClass.getName()+").");

        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            logger.error(e.getMessage(), e);
        }
    }

}
