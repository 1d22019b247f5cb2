package com.cyviria.ws.echo;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;

/** A web-service client as wsimport generates one; the EchoService.* keys configure it. */
@WebServiceClient(name = "EchoService", targetNamespace = Echo.NS, wsdlLocation = "echo.wsdl")
public class EchoService extends Service {

	public EchoService() {
		super(EchoService.class.getResource("echo.wsdl"), new QName(Echo.NS, "EchoService"));
	}

	public Echo getEchoPortType() {
		return getPort(new QName(Echo.NS, "EchoPort"), Echo.class);
	}
}
