/*
 * Stateless EJB that turns compiled JasperReports templates into byte arrays. Every overload
 * funnels into generateReport, which fills the template with the caller's parameters over an empty
 * data source and exports it through the given exporter. The PDF and Excel entry points each
 * create a fresh exporter per call, and the by-name PDF variant first loads "<name>.jasper" from
 * the App-Config folder. JasperReports, I/O and configuration failures are rethrown wrapped in
 * ReportGeneratorException.
 */
package com.cyviria.arq.commons.reports.ejb.impl;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.reports.ejb.services.ReportGeneratorService;
import com.cyviria.arq.commons.reports.exceptions.ReportGeneratorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;

@Stateless(
		name = "LATAM Report Generator", 
		description = "EJB for generate a jasper report from files inside App-Config folder.")
public class ReportGeneratorImpl implements ReportGeneratorService{
	
	/**
	 * Lets the AWT-based font and layout code that Jasper uses run on a server without a display;
	 * the property is JVM-wide, so it affects every component in the process.
	 */
	@PostConstruct
	void init(){
		System.setProperty("java.awt.headless", "true");
	}

	@Override
	public byte[] generatePDFReport(String reportName, Map<String, Object> parameters)
			throws ReportGeneratorException {
		// A null exporter map means only the output stream and the print object are set on the
		// exporter.
		return generatePDFReport(reportName, parameters, null);
	}

	@Override
	public byte[] generatePDFReport(String reportName, Map<String, Object> parameters,
			Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException {
		try {
			//Searches in App-Config
			File file = AppConfigUtil.getFileFromAppFolder(reportName + ".jasper");
			FileInputStream fis = new FileInputStream(file);
			// The stream is closed in finally whether generation succeeds or throws; a missing
			// file surfaces as FileNotFoundException, caught below as IOException.
			try {
				return generatePDFReport(fis,parameters,exporterParameters);
			} finally {
				fis.close();
			}
		} catch (AppConfigException e) {
			throw new ReportGeneratorException(e);			
		} catch (IOException e) {
			throw new ReportGeneratorException(e);
		}
	}

	@Override
	public byte[] generatePDFReport(InputStream is, Map<String, Object> parameters) throws ReportGeneratorException {		
		return generatePDFReport(is, parameters, null);
	}
	
	@Override
	public byte[] generatePDFReport(InputStream is, Map<String, Object> parameters,
			Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException {
		// A new exporter for each call, because exporter parameters are held on the instance.
		JRAbstractExporter exporter = new JRPdfExporter();
		return generateReport(is, parameters, exporter, exporterParameters);
	}

	@Override
	public byte[] generateExcelReport(InputStream is, Map<String, Object> parameters)
			throws ReportGeneratorException {
		return generateExcelReport(is, parameters, null);
	}

	@Override
	public byte[] generateExcelReport(InputStream is, Map<String, Object> parameters,
			Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException {
		JRAbstractExporter exporter = new JExcelApiExporter();
		return generateReport(is, parameters, exporter, exporterParameters);
	}

	@Override
	public byte[] generateReport(InputStream is, Map<String, Object> parameters, JRAbstractExporter exporter)
			throws ReportGeneratorException {
		return generateReport(is, parameters, exporter, null);
	}

	@Override
	public byte[] generateReport(InputStream is, Map<String, Object> parameters,	JRAbstractExporter exporter,
			Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException {
		try {
			// JREmptyDataSource supplies a single empty record, so content comes only from the
			// parameters and the template itself.
			JasperPrint jasperPrint = JasperFillManager.fillReport(is, parameters, new JREmptyDataSource());
			ByteArrayOutputStream reportOutputStream = new ByteArrayOutputStream();
			// These two are set before the caller's map, so an exporterParameters entry with the
			// same key replaces them.
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, reportOutputStream);
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			if(exporterParameters != null){
				for(JRExporterParameter parameter: exporterParameters.keySet()){
					Object value = exporterParameters.get(parameter);
					exporter.setParameter(parameter, value);
				}
			}
			exporter.exportReport();
			return reportOutputStream.toByteArray();
		} catch (JRException e) {
			throw new ReportGeneratorException(e);
		}
	}
}
