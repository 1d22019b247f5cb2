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

/**
 * A mapper for build the result event body.
 */
public class DefaultEventMapper implements IBusinessEventMapper {

    private static final Logger logger = LoggerFactory.getLogger(DefaultEventMapper.class);

    /**
     * Stays null if the factory fails, and parseElementFromMethodExecution then returns null
     * instead of a body.
     */
    private static DocumentBuilder docBuilder;

    static {
        try {
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            logger.error("Can't configurate the DOM context", e);
        }
    }

    /**
     * Parse the method result in a simple string.
     * @param result the event result value.
     * @param parameters the method parameters.
     * @return the event body, or null if the DOM context is not available.
     */
    @Override
    public Element parseElementFromMethodExecution(Object result, Object[] parameters) {
        if (docBuilder == null) {
            return null;
        }

        // The builder is shared, and a DocumentBuilder serves one thread at a time.
        Document doc;
        synchronized (docBuilder) {
            doc = docBuilder.newDocument();
        }

        // The root element is namespaced, but the Result child is created without a namespace.
        Element body = doc.createElementNS("http://events.example/v3_0/MethodResult", "MethodResult");
        doc.appendChild(body);

        Element resultNode = doc.createElement("Result");
        // A null result becomes empty text, so it reads back as "", the same as an empty-string
        // result.
        if (result != null) {
            resultNode.setTextContent(result.toString());
        } else {
            resultNode.setTextContent("");
        }
        body.appendChild(resultNode);

        return body;
    }

    /**
     * Transforms the business event in the method invocation result.
     * @param businessEvent the business event object.
     * @return the method result object found in the business event body.
     */
    @Override
    public Object parseObjectFromBusinessEvent(BusinessEvent businessEvent) {
        Element node = businessEvent.getBody();
        // Requires a body holding a Result element, as built above. It always returns the text as
        // a String, not the original type.
        return node.getElementsByTagName("Result").item(0).getTextContent();
    }

    /**
     * To support the event interceptor, user can create an implementation
     * of this method to return an HashMap with properties to add in the
     * event.
     * @param result the event result value.
     * @param parameters the method parameters.
     * @return a HashMap with properties to add in the event. If there is
     *         no property to add, then it returns an empty HashMap.
     */
    @Override
    public HashMap<String, Object> getBusinessHeadersFromMethodExecution(Object result, Object[] parameters) {
        // Returns a fresh map on each call, so callers may add to it.
        return new HashMap<String, Object>();
    }
}
