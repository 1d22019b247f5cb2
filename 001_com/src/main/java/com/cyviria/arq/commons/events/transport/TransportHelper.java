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

/**
 * This class converts business events to xml documents and viceversa.
 * 
 */
final class TransportHelper {
	/** Logger instance for this class */
	private static final Logger logger = LoggerFactory.getLogger(TransportHelper.class);
	/** Namespace for the xml business event file */
	private static final String LATAM_EVENT_NAMESPACE = "http://events.cyviria.com/";
	/** XML Root tag */
	private static final String TAG_ROOT = "BusinessEvent";
	/** XML Header tag */
	private static final String TAG_HEADER = "Header";
	/** XML Body tag */
	private static final String TAG_BODY = "Body";
	/** String constant for eventName key (property) */
	private static final String KEY_EVENTNAME = "eventName";
	/** String constant for raiseTime key (property) */
	private static final String KEY_RAISETIME = "raiseTime";
	/** String constant for humanRaiseTime key (property) */
	private static final String KEY_HUMANTIME = "humanRaiseTime";
	/** String constant for humanRaiseDate key (property) */
	private static final String KEY_HUMANDATE = "humanRaiseDate";
	/** String constant for gmt timezone (property) */
	private static final String KEY_HUMANGMT = "humanRaiseGMT";
	/** String constant for appName key (property) */
	private static final String KEY_APPNAME = "appName";
	/** String constant for hostName key (property) */
	private static final String KEY_HOSTNAME = "hostName";
	/** String constant for methodName key (property) */
	private static final String KEY_METHOD = "methodName";
	/** JMS string property max length */
	private static final int MESSAGE_PROPERTY_MAX_LENGTH = 255;
	/** DOM document builder, used by one thread at a time (see the synchronized methods) */
	private static DocumentBuilder docBuilder;
	/** DOM document transformer, used by one thread at a time (see the synchronized methods) */
	private static Transformer transformer;
	static {
		// Failures here are only logged, which leaves docBuilder or transformer null for every
		// later call.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// incoming messages must not declare a DOCTYPE (blocks external entities)
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = factory.newDocumentBuilder();
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// With INDENT set to yes, this output property indents each nesting level by four
			// spaces. The parser in setHeaderPropertiesAndElementBody relies on this indented
			// layout.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		} catch (ParserConfigurationException e) {
			logger.error("Can't configurate the DOM context", e);
		} catch (TransformerConfigurationException e) {
			logger.error("Can't configure the DOM Transformer for XML events.", e);
		}

	}
	//sdf bundle for human readable time components
	private static final Object SYNC_SIMPLE_DATE_FORMAT = new Object();
	/**
	 * SimpleDateFormat keeps mutable state, so all three formatters are used only under
	 * SYNC_SIMPLE_DATE_FORMAT. They format in the JVM default timezone.
	 */
	private static final SimpleDateFormat sdf_date = new SimpleDateFormat("dd/MM/yyyy");
	private static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Pattern "Z" gives an RFC 822 offset such as "-0300".
	 */
	private static final SimpleDateFormat sdf_tz = new SimpleDateFormat("Z");

	/**
	 * Private standard constructor
	 */
	private TransportHelper() {
	}

	/**
	 * Transform a BusinessEvent to an XML document
	 * 
	 * @param be
	 *            Business Event to transform
	 * @return an XML document (as String)
	 * @throws TransportHelperException
	 *             if cannot transform the BusinessEvent to XML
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
		for (String propertyName: otherProperties.keySet()) {
			Object value = otherProperties.get(propertyName);
			// Only java.lang values, such as String, Integer or Boolean, are written, tagged with
			// their class name. Null and other values are logged and skipped.
			if (value != null && value.getClass().getName().startsWith("java.lang.")) {
				// The property name becomes the element name, so it must be a valid XML name or
				// createElement throws DOMException.
				Element param = doc.createElement(propertyName);
				param.setAttribute("type", value.getClass().getName());
				param.setTextContent(value.toString());
				params.appendChild(param);
			} else {
				logger.warn(new StringBuilder("The property ").append(propertyName)
						.append(" was ignored because isn't a native type or is null.").toString());
			}
		}
		Element body = doc.createElement(TAG_BODY);
		// An Element body is deep-copied with importNode because a node cannot be appended to
		// another document. Any other body is written as its toString() text.
		if (be.getBody() instanceof Element) { //Business Event has a new element in its body.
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
			// A transform failure is only logged, and whatever reached the writer, possibly an
			// empty string, is returned.
			transformer.transform(source, output);
		} catch (TransformerException e) {
			logger.error("Can't generate xml from a businessEvent", e);
		}
		return sw.getBuffer().toString();
	}

	/**
	 * Deattach the businessEvent properties from the BusinessEvent header tag from the xml doc
	 * 
	 * @param be
	 *            a BusinessEvent instance
	 * @param xml
	 *            Xml document to be deattached
	 * @throws TransportHelperException
	 *             if cannot deattach the properties
	 */
	static final synchronized void setHeaderPropertiesAndElementBody(BusinessEvent be, String xml) throws TransportHelperException {
		try {
			InputStream stringSource = new ByteArrayInputStream(xml.getBytes("UTF-8"));

			Document doc = docBuilder.parse(stringSource);
			// Takes the first Header element in the document, matching the layout written by
			// toXML.
			Node header = doc.getElementsByTagName(TAG_HEADER).item(0);
			NodeList params = header.getChildNodes();
			for (int idxParam = 0; idxParam < params.getLength(); idxParam++) {
				Node param = params.item(idxParam);
				// Only element children are read, which skips the whitespace text added by
				// indentation. The type attribute is ignored, so every value comes back as a
				// String.
				if (param.getNodeType() == Node.ELEMENT_NODE) {
					be.addProperty(param.getNodeName(), param.getTextContent());
				}
			}
			Node body = doc.getElementsByTagName(TAG_BODY).item(0);
			// With indentation, an element body parses as [whitespace, element, whitespace], so
			// item(1) is the element. A text-only body has one child and leaves the body unset.
			if (body.getChildNodes().getLength() > 1) {
				be.setBody((Element)(body.getChildNodes().item(1)));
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
	 * Returns a human readable time representation for a time as long
	 * 
	 * @param ts
	 *            a time as long
	 * @return a human readable time representation for a time as long
	 */
	private static String getHumanTime(long ts) {
		synchronized (SYNC_SIMPLE_DATE_FORMAT) {
			return sdf_time.format(new Date(ts));
		}
	}

	/**
	 * Returns a human readable date representation for a time as long
	 * 
	 * @param ts
	 *            a time as long
	 * @return a human readable date representation for a time as long
	 */
	private static String getHumanDate(long ts) {
		synchronized (SYNC_SIMPLE_DATE_FORMAT) {
			return sdf_date.format(new Date(ts));
		}
	}

	/**
	 * Returns a human readable timezone representation for a time as long
	 * 
	 * @param ts
	 *            a time as long
	 * @return a human readable timezone representation for a time as long
	 */
	private static String getHumanTimezone(long ts) {
		synchronized (SYNC_SIMPLE_DATE_FORMAT) {
			return sdf_tz.format(new Date(ts));
		}
	}

	/**
	 * Transform a BusinessEvent to a JMS TextMessage
	 * 
	 * @param session
	 *            a JMS session to transform the BusinessEvent
	 * @param be
	 *            the BusinessEvent to transform
	 * @return a JMS TextMessage with BusinessEvent content
	 * @throws TransportHelperException
	 *             if cannot transform the BusinessEvent to TextMessage
	 */
	static final TextMessage toTextMessage(Session session, BusinessEvent be) throws TransportHelperException {
		try {
			TextMessage message = session.createTextMessage();
			// The event fields are copied into message properties so JMS selectors can match on
			// them without parsing the XML text.
			message.setStringProperty(KEY_METHOD, be.getMethodName());
			message.setStringProperty(KEY_EVENTNAME, be.getEventName());
			message.setLongProperty(KEY_RAISETIME, be.getRaiseTime());
			// All three human-readable forms come from the same raiseTime in milliseconds, for
			// example a time part of "14:07:09.045".
			message.setStringProperty(KEY_HUMANTIME, getHumanTime(be.getRaiseTime()));
			message.setStringProperty(KEY_HUMANDATE, getHumanDate(be.getRaiseTime()));
			message.setStringProperty(KEY_HUMANGMT, getHumanTimezone(be.getRaiseTime()));
			message.setStringProperty(KEY_APPNAME, be.getAppName());
			message.setStringProperty(KEY_HOSTNAME, be.getHostName());
			HashMap<String, Object> otherProperties = be.getOtherProperties();
			// These are set after the fixed properties, so a key such as "eventName" overrides
			// them. Null values are skipped.
			for (String key: otherProperties.keySet()) {
				Object rawValue = otherProperties.get(key);
				if (rawValue == null) {
					continue;
				}
				String value = rawValue.toString();
				// Values of 255 characters or more are left out of the properties but still go to
				// the XML header: 254 characters are kept, 255 are dropped.
				if (value.length() < MESSAGE_PROPERTY_MAX_LENGTH) {
					message.setStringProperty(key, value);
				}
			}
			message.setText(toXML(be));

			return message;
		} catch (JMSException e) {
			throw new TransportHelperException("Can't transform the BusinessEvent to a JMS TextMessge.", e);
		}
	}

	/**
	 * Transform a JMS XML TextMessage file to a BusinessEvent
	 * 
	 * @param msg
	 *            the JMS XML TextMessage file
	 * @return a BusinessEvent instance with the content of the XML Message file.
	 * @throws TransportHelperException
	 *             if cannot transform the XML Message file
	 * @throws MapperNotFoundException
	 *             not thrown by this implementation
	 */
	static final BusinessEvent toBusinessEvent(TextMessage msg) throws TransportHelperException, MapperNotFoundException {
		try {
			// The text and eventName are checked first, so no partial BusinessEvent is built from
			// a message lacking either.
			if (msg.getText() == null) {
				throw new TransportHelperException("Can't parse event Message to a valid BusinessEvent. The event message is empty.");
			}
			String eventName = msg.getStringProperty(KEY_EVENTNAME);
			if (eventName == null) {
				throw new TransportHelperException("Can't parse event Message to a valid BusinessEvent. The eventName isn't set.");
			}
			BusinessEvent be = new BusinessEvent();
			be.setEventName(eventName);
			be.setAppName(msg.getStringProperty(KEY_APPNAME));
			be.setMethodName(msg.getStringProperty(KEY_METHOD));
			// Under JMS, a missing raiseTime property makes getLongProperty throw
			// NumberFormatException, which is not caught here.
			be.setRaiseTime(msg.getLongProperty(KEY_RAISETIME));
			be.setHostName(msg.getStringProperty(KEY_HOSTNAME));
			// Header properties from the XML are added after the fixed fields, all as Strings.
			setHeaderPropertiesAndElementBody(be, msg.getText());
			return be;
		} catch (JMSException e) {
			throw new TransportHelperException("Can't parse event Message to a valid BusinessEvent.", e);
		}
	}
}
