package com.cyviria.arq.commons.events.beans;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * The business event object.
 */
public class BusinessEvent implements Serializable {

    /**
     * Fixed so serialized events stay readable across builds of this class.
     */
    private static final long serialVersionUID = 4806267437647336466L;

    /**
     * Defaults to the creation instant in epoch milliseconds, so the no-argument constructor still
     * stamps a time.
     */
    private Long raiseTime = System.currentTimeMillis();

    private String eventName;

    private String eventVersion = "1.0";

    private String appName;

    private String hostName;

    private Element body;

    private String methodName;

    /**
     * Starts empty. addProperty and toString need this map to stay non-null, including after
     * setOtherProperties.
     */
    private HashMap<String, Object> otherProperties = new HashMap<String, Object>();

    /**
     * Creates an instance for a given millis raise time.
     * @param raiseTime the millis raise time.
     */
    public BusinessEvent(long raiseTime) {
        setRaiseTime(raiseTime);
    }

    /**
     * Returns the host name where the event was generated.
     * @return the host name where the event was raised, or the application
     *         name when no host name is set.
     */
    public String getHostName() {
        // Falls back to the application name, so the event still names a source when no host name
        // was set.
        if (hostName != null) {
            return hostName;
        } else {
            return appName;
        }
    }

    /**
     * Add some properties to the attributes map.
     * @param key the property name.
     * @param value the property value.
     */
    public void addProperty(String key, Object value) {
        // A repeated key replaces the earlier value.
        this.otherProperties.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("\n");
        out.append("--- Business Event ---\n");
        out.append(new StringBuilder("eventName: ").append(this.eventName).append("\n").toString());
        out.append(new StringBuilder("methodName: ").append(this.methodName).append("\n").toString());
        out.append(new StringBuilder("raiseTime: ").append(this.raiseTime).append("\n").toString());
        out.append(new StringBuilder("eventVersion: ").append(this.eventVersion).append("\n").toString());
        out.append(new StringBuilder("appName: ").append(this.appName).append("\n").toString());
        out.append(new StringBuilder("hostName: ").append(this.hostName).append("\n").toString());
        // Properties print in HashMap order, not insertion order.
        for (String pName : otherProperties.keySet()) {
            out.append(new StringBuilder(String.valueOf(pName)).append(": ").append(otherProperties.get(pName)).append("\n").toString());
        }
        out.append(new StringBuilder("body: \n").append(this.body).append("\n").toString());
        out.append("----------------------\n");

        return out.toString();
    }

    public Long getRaiseTime() {
        return this.raiseTime;
    }

    public void setRaiseTime(Long raiseTime) {
        this.raiseTime = raiseTime;
    }

    public String getEventName() {
        return this.eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventVersion() {
        return this.eventVersion;
    }

    public void setEventVersion(String eventVersion) {
        this.eventVersion = eventVersion;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Sets the host name for traceability.
     * @param hostName the host name where the event was raised.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Element getBody() {
        return this.body;
    }

    public void setBody(Element body) {
        this.body = body;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public HashMap<String, Object> getOtherProperties() {
        return this.otherProperties;
    }

    public void setOtherProperties(HashMap<String, Object> otherProperties) {
        this.otherProperties = otherProperties;
    }

    public BusinessEvent() {
    }
}
