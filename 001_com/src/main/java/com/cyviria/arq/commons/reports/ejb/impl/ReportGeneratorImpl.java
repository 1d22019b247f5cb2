/*
 * A stateless EJB that fills a compiled Jasper report with the caller's parameters and an empty
 * data source, then exports it into a byte array. Every overload ends in the four-argument
 * generateReport. The name-based PDF overload opens reportName plus ".jasper" from the app config
 * folder. The PDF and Excel overloads choose JRPdfExporter or JExcelApiExporter, and the shorter
 * overloads pass null exporter parameters. JRException, AppConfigException and IOException are
 * wrapped in ReportGeneratorException.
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
import java.util.Set;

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

/**
 * EJB for generate a jasper report from files inside App-Config folder. 
 * PDF reports use a {@link JRPdfExporter} and Excel reports a {@link JExcelApiExporter}, but you can
 * choose the jasper exporter using the {@link ReportGeneratorService#generateReport(InputStream, Map, JRAbstractExporter)} methods.
 * 
 *   
 */
@Stateless(name="LATAM_Report_Generator_wl12", description="EJB for generate a jasper report from files inside App-Config folder.")
public class ReportGeneratorImpl implements ReportGeneratorService{
	
	/**
	 * The property applies to the whole JVM, not just this bean, and it is set again each time the
	 * container creates an instance.
	 */
	@PostConstruct
	void init()
	{
		//Se fuerza el modo headless de AWT para generar los reportes.
		System.setProperty("java.awt.headless", "true");
	}

	@Override 
	public byte[] generatePDFReport(String reportName, Map<String, Object> parameters)
			throws ReportGeneratorException {
		return generatePDFReport(reportName, parameters, null);
	}

	@Override
	public byte[] generatePDFReport(String reportName,
			Map<String, Object> parameters,
			Map<JRExporterParameter, Object> exporterParameters)
			throws ReportGeneratorException {
		InputStream is = null;
		try {
			// The name gets the extension appended, for example "invoice" resolves to
			// "invoice.jasper". A missing file makes FileInputStream throw FileNotFoundException,
			// an IOException, which is wrapped below.
			File file = AppConfigUtil.getFileFromAppFolder(reportName + ".jasper");
			is = new FileInputStream(file);
			// The inner finally closes the stream even when generation throws. An IOException from
			// close is wrapped like any other.
			try {
				return generatePDFReport(is, parameters, exporterParameters);
			} finally {
				is.close();
			}
		} catch (AppConfigException e) {
			throw new ReportGeneratorException(e);
		} catch (IOException e) {
			throw new ReportGeneratorException(e);
		}
	}
	
	@Override
	public byte[] generatePDFReport(InputStream is,
			Map<String, Object> parameters) throws ReportGeneratorException {
		return generatePDFReport(is, parameters, null);
	}
	
	@Override
	public byte[] generatePDFReport(InputStream is,
			Map<String, Object> parameters,
			Map<JRExporterParameter, Object> exporterParameters)
			throws ReportGeneratorException {
		JRAbstractExporter exporter = new JRPdfExporter();
		return generateReport(is, parameters, exporter, exporterParameters);
	}

	@Override
	public byte[] generateExcelReport(InputStream is,
			Map<String, Object> parameters) throws ReportGeneratorException {
		return generateExcelReport(is, parameters, null);
	}

	@Override
	public byte[] generateExcelReport(InputStream is,
			Map<String, Object> parameters,
			Map<JRExporterParameter, Object> exporterParameters)
			throws ReportGeneratorException {
		JRAbstractExporter exporter = new JExcelApiExporter();
		return generateReport(is, parameters, exporter, exporterParameters);
	}

	@Override
	public byte[] generateReport(InputStream is, Map<String, Object> parameters,
			JRAbstractExporter exporter) throws ReportGeneratorException {
		return generateReport(is, parameters, exporter, null);
	}

	@Override
	public byte[] generateReport(InputStream is, Map<String, Object> parameters,
			JRAbstractExporter exporter, Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException
			 {
		try {
			// The empty data source supplies one record whose fields are null, so the report
			// content comes from the parameters map.
			JasperPrint jasperPrint = JasperFillManager.fillReport(is, parameters, new JREmptyDataSource());

			ByteArrayOutputStream reportOutputStream = new ByteArrayOutputStream();
			// Any OUTPUT_STREAM or JASPER_PRINT already set on a caller-supplied exporter is
			// replaced here. Caller exporterParameters are applied afterwards, so they replace
			// entries with the same key.
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, reportOutputStream);    
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			
			// A null map just means no extra exporter settings; an empty map has the same effect.
			if(exporterParameters != null)
			{
				Set<JRExporterParameter> keySet = exporterParameters.keySet();
				for (JRExporterParameter parameter : keySet) {
					Object value = exporterParameters.get(parameter);
					exporter.setParameter(parameter, value);
				}
			}
			exporter.exportReport();  
			// The bytes exist only after exportReport has written them. A ByteArrayOutputStream
			// needs no close.
			return reportOutputStream.toByteArray();
		} catch (JRException e) {
			throw new ReportGeneratorException(e);
		}
	}

}
