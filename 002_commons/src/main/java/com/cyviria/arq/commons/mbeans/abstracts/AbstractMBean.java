package com.cyviria.arq.commons.mbeans.abstracts;

import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.mbeans.annotations.MBean;
import com.cyviria.arq.commons.mbeans.annotations.MBeanMethod;
import com.cyviria.arq.commons.mbeans.annotations.MBeanProperty;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract mbean class. All mbeans are required to inherit this class
 */
public abstract class AbstractMBean implements DynamicMBean {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractMBean.class);

    /**
     * Basic mbean info definition
     */
    private MBeanInfo info;

    /**
     * Mbeans methods (methods marked with MBeanMethod annotation)
     */
    private List<Method> mBeanMethods = getMethods();

    /**
     * Generic constructor. Prepares info structure
     */
    protected AbstractMBean() {
        String className = getClass().getName();
        String description = getClass().getAnnotation(MBean.class).description();
        MBeanAttributeInfo[] attributes = getAttributes();
        MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[0];
        // mBeanMethods is filled by its field initializer, which Java runs before this constructor
        // body, so getOperations already sees the annotated methods. getClass() is the concrete
        // subclass, and it must carry @MBean, otherwise getAnnotation returns null and reading its
        // description above fails.
        MBeanOperationInfo[] operations = getOperations();
        MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[0];

        // Built once per instance. getMBeanInfo always returns this same object, and every
        // attribute and operation lookup below is resolved against it.
        info = new MBeanInfo(className, description, attributes, constructors, operations, notifications);
    }

    @Override
    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        // If the getter throws, the caller gets MBeanException with the getter's exception; if it
        // can't be accessed, ReflectionException.
        for (MBeanAttributeInfo attributeInfo : info.getAttributes()) {
            if (attributeInfo.getName().equals(attributeName)) {
                if (attributeInfo.isReadable() || attributeInfo.isIs()) {
                    Method getter = getGetter(attributeName);
                    if (getter != null) {
                        try {
                            return getter.invoke(this);

                        } catch (InvocationTargetException e) {
                            logger.error(e.getMessage());
                            throw new MBeanException(targetOf(e), e.getMessage());
                        } catch (IllegalAccessException e) {
                            logger.error(e.getMessage());
                            throw new ReflectionException(e, e.getMessage());
                        }
                    }
                }
            }
        }
        throw new AttributeNotFoundException("Attribute " + attributeName + " doesn't exist.");
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        for (MBeanAttributeInfo attributeInfo : info.getAttributes()) {
            if (attributeInfo.getName().equals(attribute.getName())) {
                // A writable attribute returns normally when no setter was found. A setter that
                // throws gives MBeanException with its exception; one that can't be accessed,
                // ReflectionException. Only unknown or non-writable names reach the exception below.
                if (attributeInfo.isWritable()) {
                    Method setter = getSetter(attribute.getName());
                    if (setter != null) {
                        try {
                            setter.invoke(this, attribute.getValue());

                        } catch (InvocationTargetException e) {
                            logger.error(e.getMessage());
                            throw new MBeanException(targetOf(e), e.getMessage());
                        } catch (IllegalAccessException e) {
                            logger.error(e.getMessage());
                            throw new ReflectionException(e, e.getMessage());
                        }
                    }
                    return;
                }
            }
        }
        throw new AttributeNotFoundException("Attribute " + attribute.getName() + " doesn't exist.");
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        // Attributes that fail to read are logged and left out, so the result can be shorter than
        // the request.
        AttributeList out = new AttributeList();
        for (String attributeName : attributes) {
            try {
                Object value = getAttribute(attributeName);
                Attribute attribute = new Attribute(attributeName, value);
                out.add(attribute);

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return out;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        // Each attribute is set on its own, and one failure doesn't stop the rest. The result
        // lists the attributes that were set.
        AttributeList out = new AttributeList();
        for (Attribute attribute : attributes.toArray(new Attribute[0])) {
            try {
                setAttribute(attribute);
                out.add(attribute);

            } catch (AttributeNotFoundException e) {
                logger.error(e.getMessage(), e);
            } catch (InvalidAttributeValueException e) {
                logger.error(e.getMessage(), e);
            } catch (MBeanException e) {
                logger.error(e.getMessage(), e);
            } catch (ReflectionException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return out;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing actionName:" + actionName + ", params:" + Arrays.toString(params) + " [signature:" + Arrays.toString(signature) + "]");
        }

        // Matches the caller's signature against the method's parameter types. Example:
        // foo(String, int, List) prints "[class java.lang.String, int, interface java.util.List]",
        // and stripping "class " and "interface " gives "[java.lang.String, int, java.util.List]",
        // which equals Arrays.toString of {"java.lang.String", "int", "java.util.List"}. A null
        // signature stands for no parameters.
        String actionSignature = Arrays.toString(signature == null ? new String[0] : signature);
        for (Method method : mBeanMethods) {
            if (method.getName().equals(actionName)) {
                String methodSignature = Arrays.toString(method.getParameterTypes()).replaceAll("(class|interface) ", "");
                if (methodSignature.equals(actionSignature)) {
                    try {
                        return method.invoke(this, params);
                    } catch (IllegalAccessException e) {
                        logger.error(e.getMessage(), e);
                        throw new ReflectionException(e, e.getMessage());
                    } catch (InvocationTargetException e) {
                        logger.error(e.getMessage(), e);
                        throw new MBeanException(targetOf(e), e.getMessage());
                    }
                }
            }
        }
        // Reached when no method matches by name and signature.
        return null;
    }

    /**
     * The exception that an accessor or operation threw, for the MBeanException that reports it.
     */
    private static Exception targetOf(InvocationTargetException e) {
        return e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        return info;
    }

    /**
     * Register mbean
     * @param server mbean server
     * @return true if registration successful
     */
    public boolean register(MBeanServer server) {
        try {
            Class mbClass = getClass();

            // An empty name falls back to the simple class name.
            String mbName = ((MBean) mbClass.getAnnotation(MBean.class)).name();
            if ("".equals(mbName)) {
                mbName = mbClass.getSimpleName();
            }

            mbName = AppConfigUtil.getAppName() + "-" + mbName;

            // Example: app "billing", class com.cyviria.x.CacheBean with no name gives mbName
            // "billing-CacheBean" and "billing.com.cyviria.x:Name=billing-CacheBean,Type=CacheBean".
            // Characters such as ',' or '=' in the name make it malformed, and false is returned.
            String objectName = AppConfigUtil.getAppName() + "." + mbClass.getPackage().getName() + ":Name=" + mbName + ",Type=" + mbClass.getSimpleName();
            ObjectName oName = new ObjectName(objectName);

            logger.debug("Unregistering \"" + mbName + "\" mbean.");
            // Any failure removing a previous registration is ignored
            try {
                // Removing any earlier registration under this name means a redeploy replaces the
                // old instance instead of failing with InstanceAlreadyExistsException. On a first
                // deploy, not-found is expected.
                server.unregisterMBean(oName);
            } catch (InstanceNotFoundException e) {
            } catch (MBeanRegistrationException e) {
            }
            catch (RuntimeException e) {
            }

            logger.debug("Registering \"" + mbName + "\" mbean.");
            try {
                server.registerMBean(this, oName);
                logger.info("MBean \"" + mbName + "\" successfully register.");
                return true;

            } catch (MBeanRegistrationException e) {
                logger.error(e.getMessage(), e);
                return false;
            } catch (NotCompliantMBeanException e) {
                logger.error(e.getMessage(), e);
                return false;
            } catch (InstanceAlreadyExistsException e) {
                logger.error(e.getMessage(), e);
                return false;
            }

        } catch (MalformedObjectNameException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Us reflection to find all MBeanProperty annotated attributes
     * @return all MBean ready attributes
     */
    private MBeanAttributeInfo[] getAttributes() {
        List<MBeanAttributeInfo> out = new ArrayList<MBeanAttributeInfo>();

        Class clazz = getClass();
        // Walks up to Object, so annotated fields declared in superclasses, private ones included,
        // also become attributes.
        while (clazz != null) {
            for (Field field : clazz.getDeclaredFields()) {
                MBeanProperty annotation = field.getAnnotation(MBeanProperty.class);
                if (annotation != null) {
                    Method getter = null;
                    if (annotation.readable()) {
                        getter = getGetter(field.getName());
                    }

                    Method setter = null;
                    if (annotation.writable()) {
                        setter = getSetter(field.getName());
                    }

                    try {
                        // Readable and writable here depend on which accessors were actually
                        // found. A flag set on the annotation without a matching public accessor
                        // leaves that side disabled. Accessors with signatures JMX rejects are
                        // logged, and the attribute is dropped.
                        MBeanAttributeInfo info = new MBeanAttributeInfo(field.getName(), annotation.description(), getter, setter);
                        out.add(info);

                    } catch (IntrospectionException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }

            clazz = clazz.getSuperclass();
        }

        return out.toArray(new MBeanAttributeInfo[0]);
    }

    /**
     * Use reflection to retrieve a field getter
     * @param name field name
     * @return field getter
     */
    private Method getGetter(String name) {
        // "timeout" becomes getTimeout / isTimeout. Matching is by name only, and getMethods has
        // no defined order, so if both getX and isX exist, either one may be returned.
        name = name.substring(0, 1).toUpperCase() + name.substring(1);

        String getName = "get" + name;
        String isName = "is" + name;

        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(getName)) {
                return method;
            } else if (method.getName().equals(isName)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Use reflection to retrieve a field setter
     * @param name field name
     * @return field setter
     */
    private Method getSetter(String name) {
        name = name.substring(0, 1).toUpperCase() + name.substring(1);

        String setName = "set" + name;

        // Matched by name only. With overloaded setters, whichever one getMethods lists first is
        // used.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(setName)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Use reflection to find all MBeanMethod annotated methods
     * @return all MBean ready methods
     */
    private List<Method> getMethods() {
        List<Method> out = new ArrayList<Method>();
        // getMethods returns only public methods, inherited ones included, so annotated non-public
        // methods are never exposed.
        for (Method method : getClass().getMethods()) {
            MBeanMethod annotation = method.getAnnotation(MBeanMethod.class);
            if (annotation != null) {
                out.add(method);
            }
        }
        return out;
    }

    /**
     * Generate MBeanOperationInfo for all operations
     * @return all MBean ready methods defined
     */
    private MBeanOperationInfo[] getOperations() {
        List<MBeanOperationInfo> out = new ArrayList<MBeanOperationInfo>();
        for (Method method : mBeanMethods) {
            MBeanMethod annotation = method.getAnnotation(MBeanMethod.class);
            String description = annotation.description();

            // The operation's name, parameters and return type are all taken from the Method
            // itself.
            MBeanOperationInfo info = new MBeanOperationInfo(description, method);
            out.add(info);
        }
        return out.toArray(new MBeanOperationInfo[0]);
    }

}
