/*
 * Tests the exception service that builds exceptions from definitions in the application's
 * latamexceptions.properties: an id, a name and per-language messages. Named placeholders in the
 * messages are filled from properties set on the exception. An unknown id gives the "undefined"
 * exception, whose message names the id and which keeps the given cause. reload rereads the file.
 */
package com.cyviria.arq.commons.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.FileWriter;
import java.io.Writer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.util.LocalJNDI;

public class LATAMExceptionTest {

	private static LATAMExceptionService service;

	@BeforeClass
	public static void deploy() throws Exception {
		Deployment.deploy();
		service = LocalJNDI.lookupEJB(LATAMExceptionService.class);
	}

	@Test
	public void aDefinedExceptionHasItsNameAndMessagesWithPlaceholdersFilled() {
		// setProperty returns the exception itself, so it can be chained; the messages read
		// afterwards show "42" filled into the placeholder.
		LATAMException exception = service.createLATAMException("order.missing").setProperty("order", "42");
		assertEquals("order.missing", exception.getId());
		assertEquals("OrderNotFound", exception.getName());
		assertEquals("Order 42 not found.", exception.getMessage());
		assertEquals("Pedido 42 no encontrado.", exception.getMessage("es"));
		// No "fr" message is defined, so the default-language text is returned.
		assertEquals("an unknown language gives the default", "Order 42 not found.", exception.getMessage("fr"));
	}

	@Test
	public void aNameKeyWithACapitalSuffixStartsADefinition() {
		// The definition is found by its ".name" key even though the name has a capital suffix.
		assertEquals("StockLow", service.createLATAMException("stock.low").getName());
	}

	@Test
	public void anUnknownIdGivesTheUndefinedExceptionNamingIt() {
		IllegalStateException cause = new IllegalStateException();
		LATAMException exception = service.createLATAMException("no.such.id", cause);
		assertEquals("undefined", exception.getId());
		assertEquals("Undefined LATAM Exception [id: no.such.id].", exception.getMessage());
		assertSame(cause, exception.getCause());
	}

	@Test
	public void reloadReadsDefinitionsAddedToTheFile() throws Exception {
		// The nanoTime suffix gives an id that no earlier run has appended, so it starts out
		// undefined.
		String id = "added" + System.nanoTime();
		assertEquals("undefined", service.createLATAMException(id).getId());
		// Opened in append mode, so the definitions already in the file are kept.
		try (Writer out = new FileWriter(AppConfigUtil.getFileFromAppFolder("latamexceptions.properties"), true)) {
			out.write(id + ".name=Added\n" + id + ".message=Added later.\n");
		}
		service.reload();
		assertEquals("Added later.", service.createLATAMException(id).getMessage());
	}
}
