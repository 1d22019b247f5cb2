/*
 * Checked exception for report generation failures; ReportGeneratorImpl wraps JasperReports,
 * configuration and I/O errors in it through the cause-only constructor.
 */
package com.cyviria.arq.commons.reports.exceptions;

public class ReportGeneratorException extends Exception {

	private static final long serialVersionUID = -7917394432253031547L;

	public ReportGeneratorException() {
		super();
	}

	public ReportGeneratorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReportGeneratorException(String message) {
		super(message);
	}

	public ReportGeneratorException(Throwable cause) {
		super(cause);
	}

}
