/*
 * Receives JMS messages and turns each text message into a business event. It then looks up the
 * mapper registered for the event's name and hands the event and mapper to the shared event
 * manager. Events with no registered mapper are only logged at debug level, and messages that
 * can't be parsed are logged with their raw text. Neither failure is rethrown.
 */
package com.cyviria.arq.commons.events.transport;

import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.beans.EventManager;
import com.cyviria.arq.commons.events.exceptions.MapperNotFoundException;
import com.cyviria.arq.commons.events.exceptions.TransportHelperException;
import com.cyviria.arq.commons.events.mappers.BusinessEventMappersManager;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEventsManagerMDB implements MessageListener {

	private static final Logger logger = LoggerFactory.getLogger(AbstractEventsManagerMDB.class);

	
	public void onMessage(Message message) {
		
		// Any other message type is dropped without a log entry.
		if (message instanceof TextMessage) {
			BusinessEvent be = null;
			TextMessage textMessage = (TextMessage) message;
			
			try {
				be = TransportHelper.toBusinessEvent(textMessage);
				
				// Mapeo evento a una clase
				IBusinessEventMapper mapper = BusinessEventMappersManager.getMapper(be.getEventName());
			
				// Mando a procesar el evento
				EventManager.getInstance().process(be, mapper);

			} catch (MapperNotFoundException e) {
				
				if (logger.isDebugEnabled()) {
					
					String appName = AppConfigUtil.getAppName();
					// be stays null if the exception came from the conversion step, so the log
					// then shows an empty event name.
					String eventName = "";
					
					if (be != null) {
						eventName = be.getEventName();
					} 
					logger.debug(new StringBuilder("[")
						.append(appName)
						.append("] This application can't process ")
						.append(eventName)
						.append(" events.")
						.toString(), e);
				}
				
			
			} catch (TransportHelperException e) {
								
				// Reading the text again can itself fail; in that case only the original parse
				// error is logged.
				try {
					if (logger.isErrorEnabled()) {
						logger.error(new StringBuilder("Can't process the message:")
							.append("\n==== BEGIN MESSAGE =====\n")
							.append(textMessage.getText())
							.append("\n==== END MESSAGE ====")
							.toString(), 
							e);
					}
					
				} catch (JMSException ex) {
					if (logger.isErrorEnabled()) {
						logger.error(e.getMessage(), e);
					}					
				}

			} 
		}

	}

}
