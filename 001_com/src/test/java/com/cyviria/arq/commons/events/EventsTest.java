/*
 * Tests business event publishing end to end. A call to an intercepted bean method publishes a JMS
 * text message on the events topic. The message carries the event name, the calling method and the
 * headers that the event's mapper derives from the call. An MDB built on the framework's base
 * class receives it and hands the event to the listeners registered for that name. Listeners push
 * what they get into a shared queue that the tests poll. A method whose event has no mapper still
 * returns its result, and nothing reaches the queue.
 */
package com.cyviria.arq.commons.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ejb.Local;
import javax.ejb.MessageDriven;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.events.annotations.BusinessEvent;
import com.cyviria.arq.commons.events.annotations.BusinessEventListener;
import com.cyviria.arq.commons.events.annotations.BusinessEventMapper;
import com.cyviria.arq.commons.events.interceptor.BusinessEventPublisherInterceptor;
import com.cyviria.arq.commons.events.listeners.IBusinessEventListener;
import com.cyviria.arq.commons.events.mappers.BusinessEventMappersManager;
import com.cyviria.arq.commons.events.mappers.DefaultEventMapper;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;
import com.cyviria.arq.commons.events.transport.AbstractEventsManagerMDB;
import com.cyviria.arq.commons.util.LocalJNDI;

public class EventsTest {

	/**
	 * Shared by every test and listener. Each entry starts with a tag, "audit" or "shipment", then
	 * the event and, for the shipment listener, the object its mapper parses from the event.
	 */
	static final BlockingQueue<Object[]> RECEIVED = new LinkedBlockingQueue<Object[]>();

	@Local
	public interface ShipmentService {
		String ship(String item);

		String untracked(String item);
	}

	@Stateless
	public static class ShipmentBean implements ShipmentService {
		@Interceptors(BusinessEventPublisherInterceptor.class)
		@BusinessEvent(eventName = "shipment.sent")
		public String ship(String item) {
			return "shipped " + item;
		}

		@Interceptors(BusinessEventPublisherInterceptor.class)
		@BusinessEvent(eventName = "shipment.unmapped")
		public String untracked(String item) {
			return "untracked " + item;
		}
	}

	/**
	 * Tied to "shipment.sent" by its annotation; the first test checks that the mappers manager
	 * returns an instance of this class for that name.
	 */
	@BusinessEventMapper(eventName = "shipment.sent")
	public static class ShipmentMapper extends DefaultEventMapper {
		@Override
		public HashMap<String, Object> getBusinessHeadersFromMethodExecution(Object result, Object[] parameters) {
			HashMap<String, Object> headers = new HashMap<String, Object>();
			headers.put("item", parameters[0]);
			return headers;
		}
	}

	@BusinessEventListener(eventNames = "shipment.sent")
	public static class ShipmentListener implements IBusinessEventListener {
		public void process(com.cyviria.arq.commons.events.beans.BusinessEvent be, IBusinessEventMapper mapper) {
			// Also records what the mapper parses from the event; the first test expects that to
			// be the method's result, "shipped box".
			RECEIVED.add(new Object[] { "shipment", be, mapper.parseObjectFromBusinessEvent(be) });
		}
	}

	/** Registered by events.audit.class / .eventNames=All in the default properties. */
	public static class AuditListener implements IBusinessEventListener {
		public void process(com.cyviria.arq.commons.events.beans.BusinessEvent be, IBusinessEventMapper mapper) {
			RECEIVED.add(new Object[] { "audit", be });
		}
	}

	/**
	 * Empty subclass: receiving and dispatching come from the base class, and the annotation makes
	 * it a deployed message-driven bean.
	 */
	@MessageDriven
	public static class EventsMDB extends AbstractEventsManagerMDB {
	}

	@BeforeClass
	public static void deploy() throws Exception {
		Deployment.deploy();
	}

	@Test
	public void aPublishedCallIsSentToTheTopicAndHandedToItsListeners() throws Exception {
		assertTrue(BusinessEventMappersManager.getMapper("shipment.sent") instanceof ShipmentMapper);
		InitialContext context = new InitialContext();
		TopicConnection connection = ((TopicConnectionFactory) context.lookup("jms.factory.events")).createTopicConnection();
		try {
			// The subscriber is created and the connection started before the bean is called,
			// because a non-durable subscriber receives only messages published while it exists.
			TopicSubscriber subscriber = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
					.createSubscriber((Topic) context.lookup("jms.topic.events"));
			connection.start();

			assertEquals("shipped box", LocalJNDI.lookupEJB(ShipmentService.class).ship("box"));

			TextMessage message = (TextMessage) subscriber.receive(5000);
			assertEquals("shipment.sent", message.getStringProperty("eventName"));
			// The method name is the local interface's simple name joined to the method with a
			// dot.
			assertEquals("ShipmentService.ship", message.getStringProperty("methodName"));
			assertEquals("box", message.getStringProperty("item"));
		} finally {
			connection.close();
		}

		// Two polls in a fixed order: the test expects the audit listener's entry before the
		// shipment listener's.
		Object[] audit = RECEIVED.poll(5, TimeUnit.SECONDS);
		Object[] shipment = RECEIVED.poll(5, TimeUnit.SECONDS);
		assertEquals("audit", audit[0]);
		assertEquals("shipment", shipment[0]);
		com.cyviria.arq.commons.events.beans.BusinessEvent event = (com.cyviria.arq.commons.events.beans.BusinessEvent) shipment[1];
		assertEquals("shipment.sent", event.getEventName());
		assertEquals("shop", event.getAppName());
		assertEquals("box", event.getOtherProperties().get("item"));
		assertEquals("shipped box", shipment[2]);
	}

	@Test
	public void callsFromManyThreadsArePublishedWhole() throws Exception {
		final ShipmentService service = LocalJNDI.lookupEJB(ShipmentService.class);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<String>> calls = new ArrayList<Future<String>>();
		for (int i = 0; i < 200; i++) {
			final String item = "box" + i;
			// 200 calls on eight threads, each with its own item name, so the final set size shows
			// that no event was lost or merged with another.
			calls.add(threads.submit(() -> service.ship(item)));
		}
		for (Future<String> call : calls) {
			call.get();
		}
		threads.shutdown();
		Set<String> shipped = new HashSet<String>();
		// Waits up to five seconds for the first entry, then stops once a second passes with
		// nothing new; audit entries are ignored.
		for (Object[] received = RECEIVED.poll(5, TimeUnit.SECONDS); received != null; received = RECEIVED.poll(1, TimeUnit.SECONDS)) {
			if (received[0].equals("shipment")) {
				com.cyviria.arq.commons.events.beans.BusinessEvent event = (com.cyviria.arq.commons.events.beans.BusinessEvent) received[1];
				// Each event must carry the item of its own call, so a header from one call
				// showing up in another call's event fails here.
				assertEquals("shipped " + event.getOtherProperties().get("item"), received[2]);
				shipped.add((String) event.getOtherProperties().get("item"));
			}
		}
		assertEquals(200, shipped.size());
	}

	@Test
	public void aCallWithoutAMapperStillReturnsItsResult() throws Exception {
		assertEquals("untracked box", LocalJNDI.lookupEJB(ShipmentService.class).untracked("box"));
		// Nothing arrives within a second, not even for the audit listener that takes every event
		// name.
		assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
	}
}
