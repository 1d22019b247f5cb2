package com.cyviria.ws.echo;

import javax.xml.ws.WebServiceClient;

/** A web-service client with no properties: it is not registered. */
@WebServiceClient(name = "UnconfiguredService", targetNamespace = Echo.NS, wsdlLocation = "echo.wsdl")
public class UnconfiguredService extends EchoService {
}
