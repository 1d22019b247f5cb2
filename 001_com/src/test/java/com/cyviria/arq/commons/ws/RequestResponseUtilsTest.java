/*
 * Tests RequestResponseUtils and the ServiceStatusType it handles. The log output is captured
 * through a log4j appender and must show requests and responses as XML. The JAXB form of
 * ServiceStatusType must be in its namespace, hold each field once and read back unchanged. A SOAP
 * fault must become an exception whose message starts with the fault string and includes the
 * fault's XML.
 */
package com.cyviria.arq.commons.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;
import org.junit.Test;

import com.cyviria.arq.commons.ws.clients.RequestResponseUtils;
import com.normerex.webservices.xml.ServiceStatusType;

public class RequestResponseUtilsTest {

	@Test
	public void requestsAndResponsesAreLoggedAsXml() {
		final StringBuilder logged = new StringBuilder();
		// NullAppender drops every event, so overriding doAppend turns it into a collector of
		// rendered messages; it stays attached to the class's logger after this test.
		Logger.getLogger(RequestResponseUtils.class).addAppender(new NullAppender() {
			@Override
			public void doAppend(LoggingEvent event) {
				logged.append(event.getRenderedMessage());
			}
		});
		RequestResponseUtils.logRequest(new ServiceStatusType(1, "request"));
		RequestResponseUtils.logResponse(new ServiceStatusType(0, "response", "native"));
		String text = logged.toString();
		assertTrue(text, text.contains("Service Request:") && text.contains("<message>request</message>"));
		assertTrue(text, text.contains("Service Response:") && text.contains("<nativeMessage>native</nativeMessage>"));
	}

	@Test
	public void theServiceStatusMarshalsOnceEachFieldAndReadsBack() throws Exception {
		JAXBContext context = JAXBContext.newInstance(ServiceStatusType.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(new ServiceStatusType(7, "msg", "native"), xml);
		String text = xml.toString();
		// The marshaller may write the namespace as the default or behind any prefix, so either
		// form passes.
		assertTrue(text, text.contains("ServiceStatus xmlns=\"http://webservices.normerex.com/XML\"")
				|| text.matches(".*<\\w+:ServiceStatus xmlns:\\w+=\"http://webservices.normerex.com/XML\".*"));
		// Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of opening tags; for example, two <code> tags give three parts and a count of 2.
		assertEquals(text, 1, text.split("<code>", -1).length - 1);
		assertEquals(text, 1, text.split("<message>", -1).length - 1);
		assertEquals(text, 1, text.split("<nativeMessage>", -1).length - 1);
		ServiceStatusType read = (ServiceStatusType) context.createUnmarshaller().unmarshal(new StringReader(text));
		assertEquals(7, read.getCode());
		assertEquals("msg", read.getMessage());
		assertEquals("native", read.getNativeMessage());
	}

	@Test
	public void aSoapFaultBecomesAWebServiceExceptionWithItsDetail() throws Exception {
		SOAPFault fault = SOAPFactory.newInstance().createFault("backend down", new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"));
		String message = RequestResponseUtils.getDetailedCauseFromSoapFault(new SOAPFaultException(fault)).getMessage();
		// The expected message is the fault string, a newline, and then the fault's XML, which
		// repeats the string inside faultstring.
		assertTrue(message, message.startsWith("backend down\n") && message.contains("<faultstring>backend down</faultstring>"));
	}
}
