package com.cyviria.arq.commons.events.transport;

import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.exceptions.TransportHelperException;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to publish BusinessEvents through JMS
 * 
 */
public class JMSEventPublisher {
	/** Logger instance for this class */
	private static final Logger logger = LoggerFactory.getLogger(JMSEventPublisher.class);

	/** Event topic factory key propertyname */
	public final static String EVENT_JMS_FACTORY_KEY = "events.transport.jms.factory";
	/** Event topic name key propertyname */
	public final static String EVENT_JMS_TOPIC_KEY = "events.transport.jms.topic";

	/** Default value of event factory name */
	public final static String DEFAULT_EVENT_JMS_FACTORY_NAME = "jms.factory.events";
	/** Default value of event topic name */
	public final static String DEFAULT_EVENT_JMS_TOPIC_NAME = "jms.topic.events";

	/** Event jms topic connection */
	private static TopicConnection connection;
	/** Event jms topic session */
	private static TopicSession session;
	/** Event jms topic publisher */
	private static TopicPublisher sender;

	private static JMSEventPublisher instance;

	/**
	 * Standard Singleton constructor
	 */
	private JMSEventPublisher() {
		// init() fills the static connection fields. If a lookup or connection step fails they
		// stay null, the instance is still created and cached, and every later sendEvent only
		// logs.
		init();
	}

	/**
	 * Returns the JMSEventPublisher singleton instance.
	 * 
	 * @return an JMSEventPublisher instance
	 */

	public static synchronized JMSEventPublisher getInstance() {
		// Synchronized, so concurrent first calls run init() once and share a single connection,
		// session and publisher.
		if (instance == null) {
			instance = new JMSEventPublisher();
		}
		return instance;
	}

	/**
	 * Initializes the JMS connection
	 */
	private static void init() {
		String jmsEventFactoryName = AppConfigUtil.getApplicationProperty(EVENT_JMS_FACTORY_KEY,
				DEFAULT_EVENT_JMS_FACTORY_NAME);
		String jmsEventTopicName = AppConfigUtil
				.getApplicationProperty(EVENT_JMS_TOPIC_KEY, DEFAULT_EVENT_JMS_TOPIC_NAME);
		logger.info(new StringBuilder("Events will be published using \"").append(jmsEventFactoryName)
				.append("\" jms factory and \"").append(jmsEventTopicName).append("\" topic.").toString());
		try {
			InitialContext ctx = new InitialContext();
			TopicConnectionFactory factory = (TopicConnectionFactory)ctx.lookup(jmsEventFactoryName);
			Topic topic = (Topic)ctx.lookup(jmsEventTopicName);

			connection = factory.createTopicConnection();
			// The session is transacted, so a published message is delivered only after
			// session.commit(). JMS ignores the acknowledge mode for transacted sessions.
			session = connection.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
			sender = session.createPublisher(topic);
			connection.start();
		} catch (JMSException e) {
			logger.error("Can't create the references for events topic!. The application can't publish events.", e);
		} catch (NamingException e) {
			logger.error("Can't create the references for events topic!. The application can't publish events.", e);
		}
	}

	/**
	 * Send a businessEvent through the JMS topic publisher. Synchronized: the JMS session and
	 * publisher serve one thread at a time, and each send is committed on its own.
	 * 
	 * @param be
	 *            The business event to be published
	 */
	public synchronized void sendEvent(BusinessEvent be) {
		// Any null field means init() failed. The event is logged by name and dropped without an
		// exception, and be must be non-null for the log call.
		if (connection == null || session == null || sender == null) {
			logger.error(new StringBuilder("Can't send the ").append(be.getEventName()).append(" event.").toString());
			return;
		}
		try {
			TextMessage message = TransportHelper.toTextMessage(session, be);
			sender.send(message);
			// Commit ends the transaction holding the send. Without it subscribers never receive
			// the message.
			session.commit();
		} catch (TransportHelperException e) {
			logger.error(new StringBuilder("Can't publish a ").append(be.getEventName()).append(" event.").toString(), e);
		} catch (JMSException e) {
			logger.error(new StringBuilder("Can't publish a ").append(be.getEventName()).append(" event.").toString(), e);
		}
	}
}
