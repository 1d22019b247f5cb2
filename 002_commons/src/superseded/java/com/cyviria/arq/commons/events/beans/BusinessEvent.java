/*
 * Holds the data of one business event, which is sent as a Serializable object. The constructor
 * stamps the raise time, and the setters fill in the names and the XML body. Extra properties go
 * into a private map through addProperty and are read back only as a copy. toString prints every
 * field in a readable multi-line block.
 */
package com.cyviria.arq.commons.events.beans;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * <code>BusinessEvent</code> is the data-transport object of an event that's
 * been raised with the
 * <code>BusinessEventPublisherInterceptor</code> interceptor
 * 
 */
public class BusinessEvent implements Serializable {

    private static final long serialVersionUID = 4806267437647336466L;
    /**
     * Set to the current epoch milliseconds at construction; setRaiseTime can replace it later,
     * including with null.
     */
    private Long raiseTime;
    private String eventName;
    private String appName;
    private String hostName;
    private Element body;

    private String methodName;
    private HashMap<String, Object> otherProperties = new HashMap<String, Object>();


    public BusinessEvent() {
        this.raiseTime = System.currentTimeMillis();
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }


    /**
     * Falls back to the application name when no host name was set. For example, with hostName
     * null and appName "orders" this returns "orders". toString prints the raw field, so there it
     * shows null.
     */
    public String getHostName() {
        if (this.hostName != null) {
            return this.hostName;
        }
        return this.appName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }


    public Element getBody() {
        return body;
    }

    public void setBody(Element body) {
        this.body = body;
    }


    public void setRaiseTime(Long raiseTime) {
        this.raiseTime = raiseTime;
    }

    public Long getRaiseTime() {
        return this.raiseTime;
    }


    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getOtherProperties() {
        // HashMap.clone gives a shallow copy: putting into or removing from the returned map
        // leaves the event unchanged, but the value objects are shared. New entries must go
        // through addProperty.
        return (HashMap<String, Object>) this.otherProperties.clone();
    }

    /**
     * Package-private; stores the given map itself rather than a copy, so later changes by the
     * caller show up in the event.
     */
    void setOtherProperties(HashMap<String, Object> otherProperties) {
        this.otherProperties = otherProperties;
    }

    public void addProperty(String key, Object value) {
        this.otherProperties.put(key, value);
    }


    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("\n");
        out.append("--- Business Event ---\n");
        out.append("eventName: ").append(this.eventName).append("\n");
        out.append("methodName: ").append(this.methodName).append("\n");
        out.append("raiseTime: ").append(this.raiseTime).append("\n");
        out.append("appName: ").append(this.appName).append("\n");
        out.append("hostName: ").append(this.hostName).append("\n");

        // Properties print in HashMap iteration order, which does not follow insertion order.
        for (String pName : this.otherProperties.keySet()) {
            out.append(pName).append(": ").append(this.otherProperties.get(pName)).append("\n");
        }

        out.append("body: \n").append(this.body).append("\n");
        out.append("----------------------\n");
        return out.toString();
    }


}
