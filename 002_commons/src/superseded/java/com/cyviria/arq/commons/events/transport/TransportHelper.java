/*
 * Converts business events to and from JMS text messages. toTextMessage copies the fixed event
 * fields and extra properties into message properties and puts the XML built by toXML in the body.
 * toBusinessEvent reads the fixed fields back from message properties, then parses the XML body
 * for header properties and the body element. The parser, transformer and date formats are shared
 * static objects, so the methods that use them are synchronized on the class.
 */
package com.cyviria.arq.commons.events.transport;

import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.exceptions.MapperNotFoundException;
import com.cyviria.arq.commons.events.exceptions.TransportHelperException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class TransportHelper {

	private static final Logger logger = LoggerFactory.getLogger(TransportHelper.class);
	
	/**
	 * Only the root element gets this namespace; Header and Body children are created without one,
	 * so the reader finds them by plain tag name.
	 */
	private static final String LATAM_EVENT_NAMESPACE = "http://events.cyviria.com/";

	private static final String TAG_ROOT = "BusinessEvent";
	private static final String TAG_HEADER = "Header";
	private static final String TAG_BODY = "Body";
	
	/**
	 * Message property names; toTextMessage writes them and toBusinessEvent reads the same names,
	 * so both sides must change together.
	 */
	private static final String KEY_EVENTNAME = "eventName";
	private static final String KEY_RAISETIME = "raiseTime";
	private static final String KEY_HUMANTIME = "humanRaiseTime";
	private static final String KEY_HUMANDATE = "humanRaiseDate";
	private static final String KEY_HUMANGMT = "humanRaiseGMT";
	private static final String KEY_APPNAME = "appName";
	private static final String KEY_HOSTNAME = "hostName";
	private static final String KEY_METHOD = "methodName";
	
	/**
	 * Properties whose text reaches this length are left out, not cut; see toTextMessage.
	 */
	private static final int MESSAGE_PROPERTY_MAX_LENGTH = 255;
	
	/** Used by one thread at a time (see the synchronized methods). */
	private static DocumentBuilder docBuilder;
	private static Transformer transformer;
	
	static {
		try {
			// Los eventos entrantes no pueden declarar DOCTYPE ni entidades externas
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With DOCTYPE declarations forbidden, an incoming body that contains one fails to
			// parse and surfaces as a TransportHelperException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			docBuilder = factory.newDocumentBuilder();
			
			transformer = TransformerFactory.newInstance().newTransformer();
		    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		    // Indented output matters to the reader: setHeaderPropertiesAndElementBody expects
		    // whitespace text before the body element.
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		    
		} catch (ParserConfigurationException e) {
			logger.error("Can't configurate the DOM context", e);
			
		} catch (TransformerConfigurationException e) {
			logger.error("Can't configure the DOM Transformer for XML events.", e);
	    	
		}
		
	}
	
	private TransportHelper() {
		// Empty definition
	}
	
	/**
	 * Builds a BusinessEvent root with name and time attributes, a Header holding one child
	 * element per property, and a Body holding either a deep copy of an Element body or the body's
	 * text.
	 */
	static final synchronized String toXML(BusinessEvent be) throws TransportHelperException {
		Document doc = docBuilder.newDocument();
		
		Element event = doc.createElementNS(LATAM_EVENT_NAMESPACE, TAG_ROOT);
		event.setAttribute("name", be.getEventName());
		event.setAttribute("time", be.getRaiseTime().toString());
		doc.appendChild(event);

		Element params = doc.createElement(TAG_HEADER);
		event.appendChild(params);
		
		HashMap<String, Object> otherProperties = be.getOtherProperties();
		
		for (String propertyName : otherProperties.keySet()) {
			Object value = otherProperties.get(propertyName);
			// Only values of java.lang classes are written, each as an element named after the
			// key, with its class in a type attribute. For example, an Integer 5 becomes an
			// element with type java.lang.Integer and text 5, while a java.util.Date or a null is
			// logged and skipped. The key must be a legal XML element name.
			if (value != null && value.getClass().getName().startsWith("java.lang.")) { 
				Element param = doc.createElement(propertyName);
				param.setAttribute("type", value.getClass().getName());
				param.setTextContent(value.toString());
				
				params.appendChild(param);

			} else {
				logger.warn(new StringBuilder("The property ")
					.append(propertyName)
					.append(" was ignored because isn't a native type or is null.")
					.toString());
			}
				
		}

		Element body = doc.createElement(TAG_BODY);		
		
		if (be.getBody() instanceof Element) {
			// The element belongs to another document, so it is imported before being appended.
			Node importedBody = doc.importNode(be.getBody(), true);
			body.appendChild(importedBody);
			
		} else {
			body.setTextContent(be.getBody().toString());
		}
				
		event.appendChild(body);
		
		DOMSource source = new DOMSource(doc);
		StringWriter sw = new StringWriter();
		StreamResult output = new StreamResult(sw);
		
		try {
			// A transform failure is only logged; the method then returns whatever the writer
			// holds, possibly an empty string.
			transformer.transform(source, output);
		} catch (TransformerException e) {
			logger.error("Can't generate xml from a businessEvent", e);
		}
		
		return sw.getBuffer().toString();
	}
	
	/**
	 * Parses XML in the layout toXML produces and copies each Header child element into the event
	 * as a property, keyed by element name. Values come back as String text; the type attribute is
	 * not read.
	 */
	static final synchronized void setHeaderPropertiesAndElementBody(BusinessEvent be, String xml) throws TransportHelperException {
		
		try {
			InputStream stringSource = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			Document doc = docBuilder.parse(stringSource);

			// Recorro las propiedades del Evento
			Node header = doc.getElementsByTagName(TAG_HEADER).item(0);
			NodeList params = header.getChildNodes();
			for (int idxParam = 0 ; idxParam < params.getLength() ; idxParam++) {
				Node param = params.item(idxParam);
				
				if (param.getNodeType() == Node.ELEMENT_NODE) {
					be.addProperty(param.getNodeName(), param.getTextContent());
				}
				
			}

			// Recorro el contenido del evento
			Node body = doc.getElementsByTagName(TAG_BODY).item(0);
			
			// With the indented layout, child 0 of Body is whitespace text and child 1 is the
			// imported element. A plain-text body gives a single text child, so the event body
			// stays unset.
			if (body.getChildNodes().getLength() > 1) {
				be.setBody((Element) body.getChildNodes().item(1));
			}
			
		} catch (UnsupportedEncodingException e) {
			throw new TransportHelperException("Can't parse xml event to a valid BusinessEvent.", e);
			
		} catch (SAXException e) {
			throw new TransportHelperException("Can't parse xml event to a valid BusinessEvent.", e);
		
		} catch (IOException e) {
			throw new TransportHelperException("Can't parse xml event to a valid BusinessEvent.", e);
			
		}
		
	}

	
	/**
	 * SimpleDateFormat keeps mutable state, so each shared format is used only inside a
	 * synchronized getter.
	 */
	private static final SimpleDateFormat sdf_date = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss.SSS");
	private static final SimpleDateFormat sdf_tz = new SimpleDateFormat("Z");
	
	private static synchronized String getHumanTime(long ts) {
		return sdf_time.format(new Date(ts));
	}
	
	private static synchronized String getHumanDate(long ts) {
		return sdf_date.format(new Date(ts));
	}
	
	/**
	 * Formats the offset of the JVM's default time zone, for example -0300, for the given instant.
	 */
	private static synchronized String getHumanTimezone(long ts) {
		return sdf_tz.format(new Date(ts));
	}
		
	
	/**
	 * The fixed fields go into typed message properties, with raiseTime stored both as a long and
	 * as readable date, time and zone strings, so they can be read without parsing the body.
	 */
	static final TextMessage toTextMessage(Session session, BusinessEvent be) throws TransportHelperException {

		try {
			TextMessage message = session.createTextMessage();
			
		 	// Info obligatoria del evento.
			message.setStringProperty(KEY_METHOD, be.getMethodName());
			message.setStringProperty(KEY_EVENTNAME, be.getEventName());
			message.setLongProperty(KEY_RAISETIME, be.getRaiseTime());
			message.setStringProperty(KEY_HUMANTIME, getHumanTime(be.getRaiseTime()));
			message.setStringProperty(KEY_HUMANDATE, getHumanDate(be.getRaiseTime()));
			message.setStringProperty(KEY_HUMANGMT, getHumanTimezone(be.getRaiseTime()));
			message.setStringProperty(KEY_APPNAME, be.getAppName());
			message.setStringProperty(KEY_HOSTNAME, be.getHostName());
					
			// Copio las propiedades adicionales
			HashMap<String, Object> otherProperties = be.getOtherProperties();
			// Unlike toXML, any value type is copied here through toString. Null values are skipped.
			for (String key : otherProperties.keySet()) {
				Object rawValue = otherProperties.get(key);
				if (rawValue == null) {
					continue;
				}
				String value = rawValue.toString();
				
				// En caso que no se trunque
				if (value.length() < MESSAGE_PROPERTY_MAX_LENGTH) {
					message.setStringProperty(key, value);
				}

			}
			
			// El cuerpo
			message.setText(toXML(be));
			
			return message;
			
		} catch (JMSException e) {
			throw new TransportHelperException("Can't transform the BusinessEvent to a JMS TextMessge.", e);
		}

	}
	
	/**
	 * Rejects a message with no text or no eventName property before building anything. The other
	 * fixed properties are copied as found, and the body and header properties come from the XML.
	 */
	static final BusinessEvent toBusinessEvent(TextMessage msg) throws TransportHelperException, MapperNotFoundException {
		
		try {
			
			if (msg.getText() == null) {
				throw new TransportHelperException("Can't parse event Message to a valid BusinessEvent. The event message is empty.");
			}
			
			String eventName = msg.getStringProperty(KEY_EVENTNAME);
			
			if (eventName == null) {
				throw new TransportHelperException("Can't parse event Message to a valid BusinessEvent. The eventName isn't set.");
			}
			
			BusinessEvent be = new BusinessEvent();

			// Propiedades obligatorias
			be.setEventName(eventName);
			be.setAppName(msg.getStringProperty(KEY_APPNAME));

			
			be.setMethodName(msg.getStringProperty(KEY_METHOD));
			be.setRaiseTime(msg.getLongProperty(KEY_RAISETIME));
			be.setHostName(msg.getStringProperty(KEY_HOSTNAME));
			
			setHeaderPropertiesAndElementBody(be, msg.getText());
			
			return be;

		} catch (JMSException e) {
			throw new TransportHelperException("Can't parse event Message to a valid BusinessEvent.", e);

		} 
		
	}
	
}
