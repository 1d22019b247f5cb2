package com.cyviria.arq.commons.appconfig.properties;

import javax.annotation.PostConstruct;
import javax.interceptor.InvocationContext;

/**
 * This class provides the code for injecting properties on EJB's and CDI
 * managed beans.
 * 
 * <pre>
 *    &#064;Target({ ElementType.FIELD })
 *    &#064;Retention(RetentionPolicy.RUNTIME)
 *    public &#064;interface AppConfig {
 *       public String propertyFile() default &quot;&quot;;
 *    }
 * </pre>
 */
public class AppConfigInterceptor {

    /**
     * This method is called prior to the EJB to be ready to service clients or
     * to a managed bean inmediatly after creation for CDI Beans. This will set
     * all the Properties attributes that have the @AppConfig annotation.
     */
    @PostConstruct
    public void injectAppConfig(InvocationContext ctx) throws Exception {
        Object ejbBean = ctx.getTarget();
        AppConfigInjector injector = new AppConfigInjector();
        // Injection runs before proceed, so the bean's own post-construct logic already sees the
        // injected Properties. Injection failures are logged rather than thrown.
        injector.setAppConfig(ejbBean);
        ctx.proceed();
    }
}
