/*
 * Local EJB contract for sending mail. testTransport checks the SMTP connection. sendTextMessage
 * and sendHtmlMessage each come in overloads that run from a single recipient up to separate to,
 * cc and bcc lists, plus subject and body. Every send returns a MailSenderResponse or throws
 * MailSenderServiceException.
 */
package com.cyviria.arq.commons.mail;

import com.cyviria.arq.commons.mail.exception.MailSenderServiceException;

import javax.ejb.Local;

@Local
public interface MailSenderEJBService {
    public abstract void testTransport() throws MailSenderServiceException;

    public abstract MailSenderResponse sendTextMessage(String destination, String subject, String textContent) throws MailSenderServiceException;

    public abstract MailSenderResponse sendTextMessage(String[] destination, String subject, String textContent) throws MailSenderServiceException;

    public abstract MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String subject, String textContent) throws MailSenderServiceException;

    /**
     * Full form of the text send; the shorter text overloads are this call with the missing
     * recipient lists left out.
     */
    public abstract MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String[] bccDestination, String subject, String textContent) throws MailSenderServiceException;

    public abstract MailSenderResponse sendHtmlMessage(String destination, String subject, String htmlContent) throws MailSenderServiceException;

    public abstract MailSenderResponse sendHtmlMessage(String[] toDestination, String subject, String htmlContent) throws MailSenderServiceException;

    public abstract MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String subject, String htmlContent) throws MailSenderServiceException;

    /**
     * Full form of the HTML send, with separate to, cc and bcc lists; the shorter HTML overloads
     * are this call with the missing lists left out.
     */
    public abstract MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String[] bccDestination, String subject, String htmlContent) throws MailSenderServiceException;

}
