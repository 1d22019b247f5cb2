package com.cyviria.arq.commons.mail.exception;

/**
 * Checked exception for every failure of the mail sender service.
 */
public class MailSenderServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public MailSenderServiceException(String message) {
		super(message);
	}

	public MailSenderServiceException(Throwable cause) {
		super(cause);
	}
}
