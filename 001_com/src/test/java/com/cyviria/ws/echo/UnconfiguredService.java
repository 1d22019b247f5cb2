package com.cyviria.ws.echo;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;

/** A web-service client with no properties: it is not registered. */
@WebServiceClient(name = "UnconfiguredService", targetNamespace = Echo.NS, wsdlLocation = "echo.wsdl")
public class UnconfiguredService extends Service {

	public UnconfiguredService() {
		super(UnconfiguredService.class.getResource("echo.wsdl"), new QName(Echo.NS, "EchoService"));
	}

	public Echo getEchoPortType() {
		return getPort(new QName(Echo.NS, "EchoPort"), Echo.class);
	}
}
