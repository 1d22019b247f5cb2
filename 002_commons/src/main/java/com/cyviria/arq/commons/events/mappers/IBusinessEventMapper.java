/*
 * Converts a method call's result and parameters into an event's XML body and header values, and
 * turns a received event back into an object.
 */
package com.cyviria.arq.commons.events.mappers;

import com.cyviria.arq.commons.events.beans.BusinessEvent;

import java.util.HashMap;

import org.w3c.dom.Element;

public interface IBusinessEventMapper {
	public Element parseElementFromMethodExecution(Object result, Object[] parameters);
	
	public Object parseObjectFromBusinessEvent(BusinessEvent businessEvent);
	
	public HashMap<String, Object> getBusinessHeadersFromMethodExecution(Object result, Object[] parameters);

}
