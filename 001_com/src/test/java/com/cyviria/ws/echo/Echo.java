/*
 * Contract of the test echo service, used by both the published endpoint and its clients.
 */
package com.cyviria.ws.echo;

import javax.jws.WebService;

@WebService(targetNamespace = Echo.NS)
public interface Echo {

	String NS = "http://echo.ws.cyviria.com/";

	String echo(String text);
}
