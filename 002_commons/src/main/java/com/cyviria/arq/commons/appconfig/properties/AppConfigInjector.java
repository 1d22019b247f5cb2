package com.cyviria.arq.commons.appconfig.properties;

import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.log4j.Logger;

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
class AppConfigInjector {

    /** Log4j reference */
    private final Logger logger = Logger.getLogger(AppConfigUtil.class);

    /**
     * This method is called prior to the EJB to be ready to service clients or
     * to a managed bean inmediatly after creation for CDI Beans. This will set
     * all the Properties attributes that have the @AppConfig annotation.
     */
    public void setAppConfig(Object ejbBean) {
        // Walks from the runtime class up through every superclass except Object, so annotated
        // fields declared in parent classes are filled too.
        Class<?> clazz = ejbBean.getClass();
        for (;;) {
            Field[] declaredFields = clazz.getDeclaredFields();
            for (Field field : declaredFields) {
                AppConfig property = field.getAnnotation(AppConfig.class);
                if (property == null) {
                    continue;
                }
                // Only fields declared exactly as Properties are filled. Fields typed as a
                // subclass, Map or Object are skipped without any log entry.
                if (!(field.getType().getName().equals(Properties.class.getName()))) {
                    continue;
                }
                String fileName = property.propertyFile();
                try {
                    ReflectionUtils.makeAccessible(field);
                    // A field that already holds a value is left as it is, so an assignment made
                    // in a constructor or initializer takes precedence over injection.
                    if (field.get(ejbBean) != null) {
                        continue;
                    }
                    try {
                        // The field receives the shared Properties object cached by AppConfigUtil.
                        // Every bean naming the same file sees the same object, including any
                        // reload or change made by another bean.
                        Properties props = AppConfigUtil.getInstance(fileName)
                                .getProperties();
                        field.set(ejbBean, props);
                    } catch (NullPointerException e) {
                        logger.error("Internal error while setting  "
                                + field.getName() + " attribute of "
                                + ejbBean.getClass().getName(), e);
                    } catch (ExceptionInInitializerError e) {
                        logger.error("Internal error while setting  "
                                + field.getName() + " attribute of "
                                + ejbBean.getClass().getName(), e);
                    } catch (AppConfigException e) {
                        logger.error(e.getMessage(), e);
                    }
                } catch (IllegalArgumentException e) {
                    logger.error("Internal error while setting  "
                            + field.getName() + " attribute of "
                            + ejbBean.getClass().getName(), e);
                } catch (IllegalAccessException e) {
                    logger.error("Internal error while setting  "
                            + field.getName() + " attribute of "
                            + ejbBean.getClass().getName(), e);
                }
            }
            clazz = clazz.getSuperclass();
            if (clazz == null || (clazz == Object.class)) {
                break;
            }
        }
    }
}
