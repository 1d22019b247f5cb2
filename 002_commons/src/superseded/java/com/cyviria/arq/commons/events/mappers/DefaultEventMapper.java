/*
 * Stores a method's result as text in a namespaced MethodResult element with one Result child, and
 * reads that text back from a received event. Parameters are ignored and no business headers are
 * produced.
 */
package com.cyviria.arq.commons.events.mappers;

import com.cyviria.arq.commons.events.beans.BusinessEvent;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultEventMapper implements IBusinessEventMapper {
	private static final Logger logger = LoggerFactory.getLogger(DefaultEventMapper.class);

	private static final String EVENT_NAMESPACE = "http://events.cyviria.com/MethodResult";
	
	private static DocumentBuilder docBuilder;
	
	static {
		try {
			docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			
		} catch (ParserConfigurationException e) {
			logger.error("Can't configurate the DOM context", e);
		} 
		
	}
	
	public Element parseElementFromMethodExecution(Object result, Object[] parameters) {
		
		// A fresh Document per call, so another document must import the returned element before
		// appending it. The builder is shared, and a DocumentBuilder serves one thread at a time.
		Document doc;
		synchronized (docBuilder) {
			doc = docBuilder.newDocument();
		}
		
		Element body = doc.createElementNS(EVENT_NAMESPACE, "MethodResult");
		doc.appendChild(body);
				
		Element resultNode = doc.createElement("Result");
		// A null result becomes an empty Result element, so the reader still finds the element; it
		// then reads back an empty string, not null.
		if (result != null) {
			resultNode.setTextContent(result.toString());
		} else {
			resultNode.setTextContent("");
		}

		body.appendChild(resultNode);

		return body;
	}

	public Object parseObjectFromBusinessEvent(BusinessEvent businessEvent) {
		
		Element node = businessEvent.getBody();

		// Returns the first Result descendant's text as a String, whatever type the original
		// result had; for example, an Integer 42 comes back as "42".
		return node.getElementsByTagName("Result").item(0).getTextContent();
	}

	public HashMap<String, Object> getBusinessHeadersFromMethodExecution(Object result, Object[] parameters) {
		return new HashMap<String, Object>();
	}

}
