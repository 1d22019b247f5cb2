/*
 * Publishes an in-JVM JAX-WS echo endpoint on a free local port, points the EchoService.endpoint
 * property at it, and checks the clients built by WSClientsWarmUpStep and by the deprecated
 * WSClientsUtil. The endpoint answers with the text and three request headers joined by "|". One
 * call therefore shows the address, the credentials, the application name and the GUID header that
 * the client sent. Deployment.deploy runs before the endpoint is published.
 */
package com.cyviria.arq.commons.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.bind.DatatypeConverter;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.ws.clients.WSClientsUtil;
import com.cyviria.ws.echo.Echo;

public class WSClientsTest {

	@WebService(endpointInterface = "com.cyviria.ws.echo.Echo", targetNamespace = Echo.NS, serviceName = "EchoService", portName = "EchoPort")
	public static class EchoEndpoint implements Echo {
		@Resource
		private WebServiceContext context;

		@SuppressWarnings("unchecked")
		public String echo(String text) {
			// HTTP header names are case-insensitive, so they are copied into a map that ignores
			// case on lookup; a header that is absent makes get return null and the call fail.
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			headers.putAll((Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS));
			return text + "|" + headers.get("Authorization").get(0) + "|" + headers.get("LATAM-ApplicationName").get(0) + "|"
					+ headers.get("LAN-GUID").get(0);
		}
	}

	private static Endpoint endpoint;
	private static String address;

	@BeforeClass
	public static void publish() throws Exception {
		Deployment.deploy();
		int port;
		// Port 0 lets the system pick a free port; the socket closes at once so that the endpoint
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		address = "http://127.0.0.1:" + port + "/echo";
		endpoint = Endpoint.publish(address, new EchoEndpoint());
		AppConfigUtil.getApplicationProperties().setProperty("EchoService.endpoint", address);
	}

	@AfterClass
	public static void stop() {
		endpoint.stop();
	}

	private static void checkCall(BindingProvider port) {
		assertEquals(address, port.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
		String[] seen = ((Echo) port).echo("hi").split("\\|");
		assertEquals("hi", seen[0]);
		// The second field must be HTTP Basic authentication for user wsuser with password wspass,
		// Base64-encoded.
		assertEquals("Basic " + DatatypeConverter.printBase64Binary("wsuser:wspass".getBytes()), seen[1]);
		assertEquals("shop-client", seen[2]);
		// Some text, a hyphen, then 36 hex digits or hyphens, the length of a UUID string in
		// 8-4-4-4-12 form.
		assertTrue(seen[3], seen[3].matches(".+-[0-9a-f-]{36}"));
	}

	@Test
	public void aConfiguredClientReachesTheEndpointWithCredentialsAndHeaders() throws Exception {
		BindingProvider port = WSClientsWarmUpStep.getBindingProvider("EchoService");
		checkCall(port);
		WSClientsWarmUpStep.setSSIDOfBindingProvider(port, "session-1");
		assertEquals("session-1", WSClientsWarmUpStep.getHeadersOfBindingProvider(port).get("LAN-SSID").get(0));
		try {
			// A client class without its configuration properties must make getBindingProvider
			// throw WebServiceException.
			WSClientsWarmUpStep.getBindingProvider("UnconfiguredService");
			fail("a client without its properties was registered");
		} catch (WebServiceException expected) {
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theDeprecatedUtilityGivesTheSameAfterItsInit() throws Exception {
		// WSClientsUtil needs init before getBindingProvider; its client must then pass the same
		// checks as the warm-up step's.
		WSClientsUtil.init();
		checkCall(WSClientsUtil.getBindingProvider("EchoService"));
	}
}
