/*
 * Compiles the greeting report once, then asks ReportGeneratorService for PDF, Excel and
 * custom-exporter output and checks each result by its leading bytes or text. The PDF test fills
 * the report by name from the application folder. It then checks through the Linux descriptor
 * table that the compiled file is no longer open. The stream-based variants get their input from
 * the test, which closes it.
 */
package com.cyviria.arq.commons.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.export.JRXmlExporter;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.reports.ejb.services.ReportGeneratorService;
import com.cyviria.arq.commons.reports.exceptions.ReportGeneratorException;
import com.cyviria.arq.commons.util.LocalJNDI;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class ReportGeneratorTest {

	private static File jasper;
	private static ReportGeneratorService reports;

	/** The filling adds its own entries to the map, so each report gets a new one. */
	private static Map<String, Object> parameters() {
		return new HashMap<String, Object>(Collections.singletonMap("greeting", "Hello reports"));
	}

	@BeforeClass
	public static void compileAndDeploy() throws Exception {
		Deployment.deploy();
		File jrxml = AppConfigUtil.getFileFromAppFolder("greeting.jrxml");
		// Written beside the source in the application folder, where the name greeting is expected
		// to resolve.
		jasper = new File(jrxml.getParentFile(), "greeting.jasper");
		JasperCompileManager.compileReportToFile(jrxml.getPath(), jasper.getPath());
		reports = LocalJNDI.lookupEJB(ReportGeneratorService.class);
	}

	/** Whether this process holds the file open (Linux). */
	private static boolean isOpen(File file) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to what that descriptor has open.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(descriptor.toPath()).equals(file.toPath().toAbsolutePath())) {
					return true;
				}
			} catch (IOException closedMeanwhile) {
			}
		}
		return false;
	}

	@Test
	public void aPdfReportIsFilledFromTheApplicationsFolder() throws Exception {
		byte[] pdf = reports.generatePDFReport("greeting", parameters());
		// ISO-8859-1 maps each byte to one char, so the first five bytes read as the PDF header.
		assertTrue(new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-"));
		assertTrue(new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1).contains("Hello reports"));
		assertFalse("the report file was left open", isOpen(jasper));
	}

	@Test
	public void anExcelReportAndAGivenExporterAreFilledFromAStream() throws Exception {
		try (InputStream in = new FileInputStream(jasper)) {
			byte[] xls = reports.generateExcelReport(in, parameters());
			// An OLE2 compound document, as .xls files are.
			assertEquals((byte) 0xD0, xls[0]);
			assertEquals((byte) 0xCF, xls[1]);
		}
		try (InputStream in = new FileInputStream(jasper)) {
			// Any exporter can be passed; the XML exporter's output holds the filled text.
			String xml = new String(reports.generateReport(in, parameters(), new JRXmlExporter()), "UTF-8");
			assertTrue(xml, xml.contains("<jasperPrint") && xml.contains("Hello reports"));
		}
	}

	@Test
	public void anUnknownReportIsRefused() {
		try {
			// No such report exists, so the name can't be resolved.
			reports.generatePDFReport("no-such-report", parameters());
			fail();
		} catch (ReportGeneratorException expected) {
		}
	}
}
