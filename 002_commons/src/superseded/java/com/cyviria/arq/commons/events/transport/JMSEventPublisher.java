package com.cyviria.arq.commons.events.transport;

import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.exceptions.TransportHelperException;

import javax.jms.JMSException;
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

public class JMSEventPublisher {
	
	private static final Logger logger = LoggerFactory.getLogger(JMSEventPublisher.class);
	
	/**
	 * These JNDI names must be bound for init to succeed.
	 */
	public static final String EVENT_JMS_FACTORY_NAME = "jms/eventsFactory";
	public static final String EVENT_JMS_TOPIC_NAME = "jms/events";

	private static TopicConnection connection;
	private static TopicSession session;
	private static TopicPublisher sender;
	
	private static JMSEventPublisher instance;
	
	private JMSEventPublisher() {
		// Debo inicializar los componentes JMS
		init();
	}
	
	/**
	 * Synchronized so concurrent first calls build only one publisher and one connection.
	 */
	public static synchronized JMSEventPublisher getInstance() {
		if (instance == null) {
			instance = new JMSEventPublisher();
		}
		
		return instance;
	}
	
	private static void init() {
		// Runs once, from the constructor. On a failure the fields not yet reached stay null, and
		// nothing retries.
		try {
			// Obtengo la referencia del context JNDI
			InitialContext ctx = new InitialContext();

			// Obtengo la fabrica y el topico de eventos
			TopicConnectionFactory factory = (TopicConnectionFactory) ctx.lookup(EVENT_JMS_FACTORY_NAME);
			Topic topic = (Topic) ctx.lookup(EVENT_JMS_TOPIC_NAME);
			
			// Me conecto al JMS
			connection = factory.createTopicConnection();
			
			// Creo una sesion
			session = connection.createTopicSession(true, TopicSession.AUTO_ACKNOWLEDGE);

			// Necesito un productor
			sender = session.createPublisher(topic);

			// Activo la conexion
			connection.start();
			
		} catch (JMSException e) {
			logger.error("Can't create the references for events topic!. The application can't publish events.", e);
			
		} catch (NamingException e) {
			logger.error("Can't create the references for events topic!. The application can't publish events.", e);
			
		}
		
	}
		
	/**
	 * Synchronized: the JMS session and publisher serve one thread at a time, and each send is
	 * committed on its own.
	 */
	public synchronized void sendEvent(BusinessEvent be) {
		// Any of these being null means init failed, so every event is logged and dropped.
		if (connection == null || session == null || sender == null) {
			logger.error(new StringBuilder("Can't send the ")
				.append(be.getEventName())
				.append(" event.")
				.toString());
			return;
		}
		
		// The session is transacted, so the message reaches the topic only at commit, and the
		// acknowledge mode given to createTopicSession has no effect.
		try {
			// Creo el mensaje
			TextMessage message = TransportHelper.toTextMessage(session, be);

			// Envio el mensaje
			sender.send(message);

			// Commito el mensaje
			session.commit();
			
		} catch (TransportHelperException e) {
			logger.error(new StringBuilder("Can't publish a ")
				.append(be.getEventName())
				.append(" event.")
				.toString(), e);
			
		} catch (JMSException e) {
			logger.error(new StringBuilder("Can't publish a ")
				.append(be.getEventName())
				.append(" event.")
				.toString(), e);
		}
	}

}
