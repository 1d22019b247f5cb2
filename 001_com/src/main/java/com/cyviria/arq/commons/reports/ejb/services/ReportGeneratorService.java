package com.cyviria.arq.commons.reports.ejb.services;

import com.cyviria.arq.commons.reports.exceptions.ReportGeneratorException;

import java.io.InputStream;
import java.util.Map;

import javax.ejb.Local;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRExporterParameter;

/**
 * Genera un reporte usando iReports y la libreria Jasper Reports. Los reportes
 * son archivos prereportes, es decir, visualmente son formularios que contienen
 * campos con formatos y etiquetas manejables por el mismo Jasper Reports y los
 * parametros configurables.
 * 
 */
@Local
public interface ReportGeneratorService {

    /**
     * <p>
     * Genera un reporte PDF usando uno de los reportes definidos en la carpeta
     * configurada para ello.
     * </p>
     * <p>
     * Si no hay ningun reporte con el nombre solicitado lanza una
     * {@link ReportGeneratorException}.
     * </p>
     * <p>
     * Si en el reporte hay definidos parametros PDF, los valores pueden ser
     * personalizados enviando un HashMap con las llaves JR_PROPERTIES_MAP_KEY
     * (el cual a su vez es un Map) y el usuario puede insertar
     * personalizaciones de propiedades cualquiera.
     * <ul>
     * <li><b>Ej:</b> getHashMap().put(JRPdfExporter.PROPERTIES_MAP_KEY,
     * HASH_MAP_PROPERTIES);</li>
     * </ul>
     * En el PDF se pueden usar dos variables definidas por defecto:
     * <ul>
     * <li><b>Variable "PAGE_COUNT":</b> Cuenta la cantidad total de páginas.</li>
     * <li><b>Variable "PAGE_NUMBER":</b> Cuenta la cantidad de páginas
     * impresas hasta el momento (1....N)</li>
     * </ul>
     * </p>
     * @param reportName
     * @param parameters
     * @return
     * @throws ReportGeneratorException
     */
    byte[] generatePDFReport(String reportName, Map<String, Object> parameters)
	    throws ReportGeneratorException;
    
	/**
	 * @deprecated : POR LAS DUDAS SE DEJO LA DOCUMENTACION DE LO QUE HACIA, PERO
	 * DEBE IMPLEMENTARSE USANDO EL METODO {@link #generateReport(InputStream, Map, JRAbstractExporter, Map)}
	 *  <p>
	 * Genera un reporte PDF usando uno de los reportes definidos en la carpeta
	 * configurada para ello, utilizando parametros avanzados de la exportación del jasper, como crear un password para el PDF.
	 * </p>
	 * <p>
	 * <b> Ejemplo de un {@link JRAbstractExporter}: password para el reporte pdf: <br>
	 * 
	 * {@link Map} exporterParameters = new {@link HashMap}();<br>
	 * exporterParameters.put({@link JRPdfExporterParameter#USER_PASSWORD}, "123456");<br>
	 * exporterParameters.put({@link JRPdfExporterParameter#IS_128_BIT_KEY}, Boolean.TRUE);<br>
	 * exporterParameters.put({@link JRPdfExporterParameter#PERMISSIONS}, 32);<br>
	 * </b>
	 * </p>
	 * <p>
	 * Si no hay ningun reporte con el nombre solicitado lanza una {@link ReportGeneratorException}.
	 * </p>
	 * <p>En el PDF se pueden usar dos variables definidas por defecto: <ul>
	 * <li><b>Variable "PAGE_COUNT":</b> Cuenta la cantidad total de páginas.</li>
	 * <li><b>Variable "PAGE_NUMBER":</b> Cuenta la cantidad de páginas impresas hasta el momento (1....N)</li>
	 * </ul>
	 * </p>
     * @param reportName
     * @param parameters
     * @param exporterParameters
     * @return
     * @throws ReportGeneratorException
     */
    @Deprecated
    byte[] generatePDFReport(String reportName, Map<String, Object> parameters,
	    Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException ;
    
	/**
	 * Genera un reporte PDF usando el InputStream que seria el template del
	 * jasper(pre reporte).
	 * 
	 * @param is
	 * @param parameters
	 * @return
	 */
    byte[] generatePDFReport(InputStream is, Map<String, Object> parameters)
	    throws ReportGeneratorException;

    /**
	 * @deprecated : POR LAS DUDAS SE DEJO LA DOCUMENTACION DE LO QUE HACIA, PERO
	 * DEBE IMPLEMENTARSE USANDO EL METODO {@link #generateReport(InputStream, Map, JRAbstractExporter, Map)}
	 * 
	 * <p>
	 * Genera un PDF partiendo del inputStream del reporte en formato String (pre
	 * reporte), y en los parameters se pueden enviar datos a insertar en el
	 * reporte.
	 * </p> <p>
	 * Ejemplo de un {@link JRAbstractExporter}: password para el reporte pdf: <br>
	 * 
	 * {@link Map} exporterParameters = new {@link HashMap}();<br>
	 * exporterParameters.put({@link JRPdfExporterParameter#USER_PASSWORD}, "123456");<br>
	 * exporterParameters.put({@link JRPdfExporterParameter#IS_128_BIT_KEY}, Boolean.TRUE);<br>
	 * exporterParameters.put({@link JRPdfExporterParameter#PERMISSIONS}, 32);<br>
	 * </b>
	 * </p>
	 * <p>En el PDF se pueden usar dos variables definidas por defecto: <ul>
	 * <li><b>Variable "PAGE_COUNT":</b> Cuenta la cantidad total de páginas.</li>
	 * <li><b>Variable "PAGE_NUMBER":</b> Cuenta la cantidad de páginas impresas hasta el momento (1....N)</li>
	 * </ul>
	 * </p>
     * @param is
     * @param parameters
     * @param exporterParameters
     * @return
     */
    @Deprecated
    byte[] generatePDFReport(InputStream is, Map<String, Object> parameters,
	    Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException;

    /**
	 * Genera un reporte Excel partiendo del inputStream del reporte (pre
	 * reporte), y en los parameters se pueden enviar datos a insertar en el
	 * reporte.
	 * 
	 */
    byte[] generateExcelReport(InputStream is, Map<String, Object> parameters)
	    throws ReportGeneratorException;
    
    /**
	 * @deprecated : POR LAS DUDAS SE DEJO LA DOCUMENTACION DE LO QUE HACIA, PERO
	 * DEBE IMPLEMENTARSE USANDO EL METODO {@link #generateReport(InputStream, Map, JRAbstractExporter, Map)}
	 * 
	 * <p>
	 * Genera un reporte Excel partiendo del inputStream del reporte (pre
	 * reporte), y en los parameters se pueden enviar datos a insertar en el
	 * reporte. Los exporterParameters se aplican al exporter de Excel.
	 * </p>
     * @param is
     * @param parameters
     * @param exporterParameters
     * @return
     */
    @Deprecated
    byte[] generateExcelReport(InputStream is, Map<String, Object> parameters,
	    Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException;
    
    /**
     * 
     * Genera un reporte utilizando JasperReport pasando via parametro el {@link JRAbstractExporter} entonces no necesariamente
     * se usará PDF, sino tambien PPTX, XLS, RTF, XML etc.
     * <p>
     * En el PDF se pueden usar dos variables definidas por defecto: <ul>
	 * <li><b>Variable "PAGE_COUNT":</b> Cuenta la cantidad total de páginas.</li>
	 * <li><b>Variable "PAGE_NUMBER":</b> Cuenta la cantidad de páginas impresas hasta el momento (1....N)</li>
	 * </ul>
	 * </p>
	 * <p>
	 * <b>IMPORTANTE!!!</b> Si en el exporter pusieron settear valores por output stream, acá no lo podran definir.
	 * No se usa el type que pidieron por parametro, sino el que pusieron settear al Exporter
	 * </p>
     * @param is
     * @param parameters
     * @param exporter
     * @return
     * @throws ReportGeneratorException
     */
    byte[] generateReport(InputStream is, Map<String, Object> parameters, JRAbstractExporter exporter) throws ReportGeneratorException;
    
    /**
     * 
     * Genera un reporte utilizando JasperReport pasando via parametro el {@link JRAbstractExporter} entonces no necesariamente
     * se usará PDF, sino tambien PPTX, XLS, RTF, XML etc.
     * <p>
     * En el PDF se pueden usar dos variables definidas por defecto: <ul>
	 * <li><b>Variable "PAGE_COUNT":</b> Cuenta la cantidad total de páginas.</li>
	 * <li><b>Variable "PAGE_NUMBER":</b> Cuenta la cantidad de páginas impresas hasta el momento (1....N)</li>
	 * </ul>
	 * </p>
	 * <p>
	 * <b>IMPORTANTE!!!</b> Si en el exporter pusieron settear valores por output stream, acá no lo podran definir.
	 * No se usa el type que pidieron por parametro, sino el que pusieron settear al Exporter
	 * </p>
     * @param is
     * @param parameters
     * @param exporter
     * @param exporterParameters 
     * @return
     * @throws ReportGeneratorException
     */
    byte[] generateReport(InputStream is, Map<String, Object> parameters, JRAbstractExporter exporter, Map<JRExporterParameter, Object> exporterParameters) throws ReportGeneratorException;
    
}
