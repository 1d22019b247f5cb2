/*
 * Startup singleton that, when the container creates it, gathers warm-up step classes, tries to
 * build one instance of each, and runs them in order. Candidate classes come from a fixed list of
 * framework class names loaded by reflection, plus a scan for types annotated with WarmUpStep.
 * Each is instantiated through its public no-argument constructor and handed to a WarmUpStepList,
 * which keeps the steps ordered. The steps then execute one after another in the list's iteration
 * order. The first step failure ends the run by propagating out of the post-construct callback.
 */
package com.cyviria.arq.commons.warmup;

import com.cyviria.arq.commons.util.Reflections;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Startup
@Singleton(name="LATAM_WarmUpExecutor_wl12", 
           description="EJB singleton implementation to execute initialization tasks.")
public class WarmUpExecutorEJBImpl implements WarmUpExecutorEJBService {
    
    private WarmUpStepList warmUpSteps = null;

    @PostConstruct
    void init() {
        Logger logger = Logger.getGlobal();
        logger.info("Initiating WarmUpExecutorEJB...");
        
        // Steps must all be collected and ordered before any of them runs, so the search comes
        // before execution.
        searchWarmUpSteps();
        
        try {
            executeSteps();
        } catch (WarmUpStepException e) {
            // The wrapper takes the step exception's message and cause, not the step exception
            // itself.
            throw new RuntimeException(e.getMessage(), e.getCause());
        }
    }
    
    private void searchWarmUpSteps() {
        Logger logger = Logger.getGlobal();
        warmUpSteps = new WarmUpStepList();
        // The set drops a class found both in the fixed list and in the scan. Its iteration order
        // is unspecified, so steps that the list's rules cannot tell apart, such as equal
        // priorities, may be added and run in any order.
        Set<Class<?>> annotatedStepClasses = new HashSet<Class<?>>();
        
        // Framework step classes, loaded only when present on the classpath.
        String[] latamClasses = { "com.cyviria.arq.commons.appconfig.AppConfigWarmUpStep",
                                  "com.cyviria.arq.commons.cache.CacheWarmUpStep",
                                  "com.cyviria.arq.commons.events.EventsWarmUpStep",
                                  "com.cyviria.arq.commons.exceptions.LATAMExceptionWarmUpStep",
                                  "com.cyviria.arq.commons.ldap.LDAPWarmUpStep",
                                  "com.cyviria.arq.commons.mbeans.MBeansWarmUpStep",
                                  "com.cyviria.arq.commons.persistence.PersistenceWarmUpStep",
                                  "com.cyviria.arq.commons.ws.WSClientsWarmUpStep" };
        
        for (String latamClass : latamClasses) {
            try {
                // Loading also initializes the class; a class that is absent is only logged and
                // skipped.
                annotatedStepClasses.add(Class.forName(latamClass));
            } catch (ClassNotFoundException e) {
                logger.warning("Can't load the class \"" + latamClass + "\".");
            }
        }
        
        Reflections reflections = Reflections.getBusinessReflections();
        annotatedStepClasses.addAll(reflections.getTypesAnnotatedWith(WarmUpStep.class));
        
        logger.info("There is " + annotatedStepClasses.size() + 
                    " annotated classes on the warmup process.");
        
        for (Class annotatedStepClass : annotatedStepClasses) {
            // A null result means the class does not implement WarmUpStepInteface or could not be
            // built, and the class is skipped.
            WarmUpStepInteface step = createStepInstance(annotatedStepClass);
            if (step != null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Adding warmup step: " + annotatedStepClass.getName());
                }
                warmUpSteps.addStep(step);
            }
        }
        
        if (logger.isLoggable(Level.FINE)) {
            StringBuilder out = new StringBuilder();
            out.append("\nWarmUp execution order:\n");
            for (WarmUpStepInteface step : warmUpSteps) {
                out.append("\t" + step.getClass().getName() + "\n");
            }
            logger.fine(out.toString());
        }
    }
    
    private WarmUpStepInteface createStepInstance(Class annotatedStepClass) {
        Logger logger = Logger.getGlobal();
        try {
            // Only a public no-argument constructor is found here; a class without one ends in
            // NoSuchMethodException.
            Object step = annotatedStepClass.getConstructor().newInstance();
            if (!(step instanceof WarmUpStepInteface)) {
                return null;
            }
            return (WarmUpStepInteface) step;
        } catch (NoSuchMethodException e) {
            logger.severe(e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            // The constructor's own exception is the one worth reporting.
            logger.log(Level.SEVERE, e.getCause().toString(), e.getCause());
            return null;
        } catch (IllegalAccessException e) {
            logger.severe(e.getMessage());
            return null;
        } catch (InstantiationException e) {
            logger.severe(e.getMessage());
            return null;
        }
    }
    
    private void executeSteps() throws WarmUpStepException {
        Logger logger = Logger.getGlobal();
        // An exception thrown from execute leaves every later step unrun.
        for (WarmUpStepInteface step : warmUpSteps) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Executing warmup step: " + step.getClass().getName());
            }
            step.execute();
        }
    }
}
