package com.cyviria.arq.commons.reports.ejb.services;

import com.cyviria.arq.commons.reports.exceptions.ReportGeneratorException;

import java.io.InputStream;
import java.util.Map;

import javax.ejb.Local;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRExporterParameter;

/**
 * Local view only, so callers are in the same application and streams and maps are passed by
 * reference. Overloads without exporterParameters pass null, which means no extra exporter
 * settings. The name-based overloads read a compiled report from the App-Config folder. The
 * stream-based overloads read a compiled report from the given stream. Every JasperReports failure
 * is wrapped in ReportGeneratorException, and the PDF and Excel variants differ only in the
 * exporter used.
 */
@Local
public interface ReportGeneratorService {

	/**
	 * Generate a report in pdf format. The method searches the report in the <b>App-Config</b> folder.
	 * @param reportName the report name inside <b>App-Config</b> folder without extensions.
	 * @param parameters parameter that are included in the Jasper report.
	 * @return a byte array containing the report in pdf format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generatePDFReport(String reportName ,Map<String, Object> parameters) throws ReportGeneratorException;
	
	/**
	 * Generate a report in pdf format. The method searches the report in the <b>App-Config</b> folder.
	 * @param reportName the report name inside <b>App-Config</b> folder without extensions.
	 * @param parameters parameter that are included in the Jasper report.
	 * @param exporterParameters parameters specific for PDF exporting.
	 * @return a byte array containing the report in pdf format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generatePDFReport(String reportName ,Map<String, Object> parameters,Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException;
	
	/**
	 * Generate a report in pdf format.
	 * @param is a input stream to the report;
	 * @param parameters parameter that are included in the Jasper report.
	 * @return a byte array containing the report in pdf format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generatePDFReport(InputStream is ,Map<String, Object> parameters) throws ReportGeneratorException;
	
	/**
	 * Generate a report in pdf format.
	 * @param is a input stream to the report;
	 * @param parameters parameter that are included in the Jasper report.
	 * @param exporterParameters parameters specific for PDF exporting.
	 * @return a byte array containing the report in pdf format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generatePDFReport(InputStream is ,Map<String, Object> parameters,Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException;
	
	/**
	 * Generate a report in excel format.
	 * @param is a input stream to the report;
	 * @param parameters parameter that are included in the Jasper report.
	 * @return a byte array containing the report in excel format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generateExcelReport(InputStream is ,Map<String, Object> parameters) throws ReportGeneratorException ;
	
	/**
	 * Generate a report in excel format.
	 * @param is a input stream to the report;
	 * @param parameters parameter that are included in the Jasper report.
	 * @param exporterParameters parameters specific for Excel exporting.
	 * @return a byte array containing the report in excel format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generateExcelReport(InputStream is ,Map<String, Object> parameters,Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException ;
	
	/**
	 * Generate a report in a specific format.
	 * @param is a input stream to the report;
	 * @param parameters parameter that are included in the Jasper report.
	 * @param exporter the exporter (ex. PDF, Excel)
	 * @return a byte array containing the report in requested format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generateReport(InputStream is ,Map<String, Object> parameters,JRAbstractExporter exporter) throws ReportGeneratorException ;
	
	/**
	 * Generate a report in a specific format.
	 * @param is a input stream to the report;
	 * @param parameters parameter that are included in the Jasper report.
	 * @param exporter the exporter (ex. PDF, Excel)
	 * @param exporterParameters parameters for the exporter.
	 * @return a byte array containing the report in requested format.
	 * @throws ReportGeneratorException if the report can't be generated.
	 */
	public byte[] generateReport(	InputStream is ,
									Map<String, Object> parameters,
									JRAbstractExporter exporter,
									Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException ;
	
	
	
}
