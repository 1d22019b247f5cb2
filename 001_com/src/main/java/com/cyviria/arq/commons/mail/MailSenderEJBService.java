/*
 * Local business view of the mail sender. The sendTextMessage and sendHtmlMessage overloads send
 * in one call, while prepareMailMessage, setHtmlContent, addAttachment and sendMail let a caller
 * assemble a message step by step, with the setters returning the service for chaining. The
 * constants are the MIME types used for HTML bodies and default attachments.
 */
package com.cyviria.arq.commons.mail;

import com.cyviria.arq.commons.mail.exception.MailSenderServiceException;

import javax.ejb.Local;
import javax.mail.internet.MimeMessage;

@Local
public interface MailSenderEJBService {

    /**
     * Combined with a UTF-8 charset parameter for HTML body parts.
     */
    public static final String MIME_BASIC_HTML = "text/html";
    /**
     * Default type for addAttachment when none is given.
     */
    public static final String MIME_BASIC_BINARY = "application/octet-stream";

    /**
     * Throws when no session exists or an SMTP connection cannot be opened.
     */
    public abstract void testTransport() throws MailSenderServiceException;
    /**
     * The text is HTML-escaped and wrapped in PRE before it is sent as HTML.
     */
    public abstract MailSenderResponse sendTextMessage(String destination, String subject, String textContent) throws MailSenderServiceException;
    public abstract MailSenderResponse sendTextMessage(String[] destination, String subject, String textContent) throws MailSenderServiceException;
    public abstract MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String subject, String textContent) throws MailSenderServiceException;
    public abstract MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String[] bccDestination, String subject, String textContent) throws MailSenderServiceException;

    public abstract MailSenderResponse sendHtmlMessage(String destination, String subject, String htmlContent) throws MailSenderServiceException;
    public abstract MailSenderResponse sendHtmlMessage(String[] toDestination, String subject, String htmlContent) throws MailSenderServiceException;
    public abstract MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String subject, String htmlContent) throws MailSenderServiceException;
    public abstract MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String[] bccDestination, String subject, String htmlContent) throws MailSenderServiceException;

    /**
     * Must be called before setHtmlContent, addAttachment or sendMail, since it installs the
     * Multipart they use.
     */
    public abstract MimeMessage prepareMailMessage(String[] toDestination, String[] ccDestination, String[] bccDestination, String subject) throws MailSenderServiceException;
    public abstract MailSenderEJBService setHtmlContent(MimeMessage message, String htmlContent) throws MailSenderServiceException;
    public abstract MailSenderEJBService addAttachment(MimeMessage message, String fileName, byte[] fileContent) throws MailSenderServiceException;
    public abstract MailSenderEJBService addAttachment(MimeMessage message, String fileName, byte[] fileContent, String mimeType) throws MailSenderServiceException;

    public abstract MailSenderResponse sendMail(MimeMessage message) throws MailSenderServiceException;
}
