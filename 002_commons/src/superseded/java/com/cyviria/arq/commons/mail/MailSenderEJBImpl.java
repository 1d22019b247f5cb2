/*
 * Stateless bean that sends text or HTML mail through a mail session found by JNDI. The lookup
 * name and the sender address come from the appConfig properties. init runs once after
 * construction and sets the session and the from address, and every send checks both. The text
 * overloads and the shorter HTML overloads all lead to the five-argument sendHtmlMessage. That
 * method builds a one-part MIME message, sends it over SMTP and maps the server's last reply code
 * to a MailSenderResponse.
 */
package com.cyviria.arq.commons.mail;

import com.cyviria.arq.commons.appconfig.properties.AppConfig;
import com.cyviria.arq.commons.appconfig.properties.AppConfigInterceptor;
import com.cyviria.arq.commons.mail.exception.MailSenderServiceException;
import com.sun.mail.smtp.SMTPTransport;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless(name = "LATAM Mail Sender Service", description = "EJB for direct interact with the mail service session (default: mail/latamMailSession)")
@Interceptors(AppConfigInterceptor.class)
public class MailSenderEJBImpl implements MailSenderEJBService {

    private final static Logger logger = LoggerFactory.getLogger(MailSenderEJBImpl.class);

    /**
     * Configuration keys; when the lookup key is absent, DEFAULT_MAIL_SESSION_LOOKUPNAME is used.
     */
    private static final String MAIL_SESSION_LOOKUPNAME_KEY = "mail.session.lookupName";
    private static final String MAIL_SESSION_FROM_KEY = "mail.session.from";
    private static final String DEFAULT_MAIL_SESSION_LOOKUPNAME = "mail/latamMailSession";

    @AppConfig
    private Properties appConfig;

    /**
     * Null when the JNDI lookup failed; sendHtmlMessage and testTransport then throw instead of
     * sending.
     */
    private Session session;
    /**
     * Null only if neither the configured address nor the host-based fallback could be built.
     */
    private InternetAddress from;

    @PostConstruct
    void init() {
        // Buscando la sesion de correo.
        String lookupName = appConfig.getProperty(MAIL_SESSION_LOOKUPNAME_KEY, DEFAULT_MAIL_SESSION_LOOKUPNAME);
        // A failed lookup is logged rather than thrown, so construction goes on and the failure
        // surfaces on each send.
        try {
            InitialContext ic = new InitialContext();
            session = (Session) ic.lookup(lookupName);
        } catch (NamingException ex) {
            logger.error(ex.getMessage(), ex);
            session = null;
        }

        // Obteniendo la direccion de 'from'
        String fromAddress = appConfig.getProperty(MAIL_SESSION_FROM_KEY);
        // A malformed configured address is logged and falls through to the host-based default
        // below.
        if (fromAddress != null) {
            try {
                from = new InternetAddress(fromAddress);
            } catch (AddressException ex) {
                logger.warn(ex.getMessage());
                from = null;
            }
        }
        // Fallback sender: on a host named app01 it becomes MailService@app01.
        if (from == null) {
            try {
                String hostName = InetAddress.getLocalHost().getHostName();
                from = new InternetAddress("MailService@" + hostName);
            } catch (AddressException ex) {
                logger.warn(ex.getMessage());
                from = null;
            } catch (UnknownHostException ex) {
                logger.warn(ex.getMessage());
                from = null;
            }
        }
    }

    @Override
    public MailSenderResponse sendTextMessage(String destination, String subject, String textContent) throws MailSenderServiceException {
        // Wraps the single address in a one-element array; cc and bcc end up null in the full
        // overload.
        return this.sendTextMessage(new String[]{destination}, subject, textContent);
    }

    @Override
    public MailSenderResponse sendTextMessage(String[] destination, String subject, String textContent) throws MailSenderServiceException {
        return this.sendTextMessage(destination, null, null, subject, textContent);
    }

    @Override
    public MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String subject, String textContent) throws MailSenderServiceException {
        return this.sendTextMessage(destination, ccDestination, null, subject, textContent);
    }

    @Override
    public MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String[] bccDestination, String subject, String textContent) throws MailSenderServiceException {

        // Rejects null or whitespace-only text here, because the HTML check later only rejects
        // empty strings, and the PRE-wrapped text is never empty.
        if ((textContent == null) || (textContent.trim().length() == 0)) {
            throw new MailSenderServiceException("Can't send an empty email.");
        }

        // Escaping and PRE keep line breaks and spacing when the text is shown as HTML. For
        // example, a<b becomes <PRE>a&lt;b</PRE>.
        String htmlContent = "<PRE>" + StringEscapeUtils.escapeHtml3(textContent) + "</PRE>";

        return this.sendHtmlMessage(destination, ccDestination, bccDestination, subject, htmlContent);
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String destination, String subject, String htmlContent) throws MailSenderServiceException {

        return this.sendHtmlMessage(new String[]{destination}, subject, htmlContent);
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String[] toDestination, String subject, String htmlContent) throws MailSenderServiceException {

        return this.sendHtmlMessage(toDestination, null, null, subject, htmlContent);
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String subject, String htmlContent) throws MailSenderServiceException {

        return this.sendHtmlMessage(toDestination, ccDestination, null, subject, htmlContent);
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String[] bccDestination, String subject, String htmlContent) throws MailSenderServiceException {

        // Session and sender state are checked before the arguments, so a badly configured bean
        // fails the same way for any input.
        if (session == null) {
            throw new MailSenderServiceException("Mail Session isn't initialized.");
        }
        if (from == null) {
            throw new MailSenderServiceException("From address isn't initialized.");
        }

        if ((htmlContent == null) || (htmlContent.length() == 0)) {
            throw new MailSenderServiceException("Can't send an empty email.");
        }
        // Only all three lists being null is rejected; an empty array passes this check and adds
        // no recipients.
        if ((toDestination == null) && (ccDestination == null) && (bccDestination == null)) {
            throw new MailSenderServiceException("The email must have at least one valid destination (to, cc or bcc).");
        }

        MimeMessage message = new MimeMessage(session);
        try {
            message.setFrom(from);

            if (toDestination != null) {
                // Each address is parsed by InternetAddress; a malformed one raises
                // AddressException before anything is sent.
                for (String recipient : toDestination) {
                    message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(recipient));
                }
            }
            if (ccDestination != null) {
                for (String recipient : ccDestination) {
                    message.addRecipient(MimeMessage.RecipientType.CC, new InternetAddress(recipient));
                }
            }
            if (bccDestination != null) {
                for (String recipient : bccDestination) {
                    message.addRecipient(MimeMessage.RecipientType.BCC, new InternetAddress(recipient));
                }
            }

            // A null subject is replaced, e.g. "Mail from MailService@app01".
            if (subject != null) {
                message.setSubject(subject);
            } else {
                message.setSubject("Mail from " + from.getAddress());
            }

            // The body is a multipart holding a single text/html part.
            Multipart mp = new MimeMultipart();
            MimeBodyPart mbp1 = new MimeBodyPart();

            mbp1.setContent(htmlContent, "text/html");
            mp.addBodyPart(mbp1);
            message.setContent(mp);

            // The cast to SMTPTransport gives access to the server's last reply code and response
            // text, which are read after sending.
            SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
            transport.connect();
            int responseCode;
            // The connection is closed whether or not the sending succeeds.
            try {
                // Sends to all To, Cc and Bcc recipients in one transaction.
                transport.sendMessage(message, message.getAllRecipients());

                // Only the reply to the last SMTP command is kept, and it alone decides the
                // result.
                responseCode = transport.getLastReturnCode();
                if (logger.isDebugEnabled()) {
                    logger.debug("Server response: " + transport.getLastServerResponse() + "(" + transport.getLastReturnCode() + ")");
                }
            } finally {
                transport.close();
            }
            // Reached only when sending and closing both succeeded; a MessagingException from
            // either becomes a MailSenderServiceException.
            return getMailResponse(responseCode);
        } catch (AddressException ex) {
            throw new MailSenderServiceException(ex);
        } catch (MessagingException ex) {
            throw new MailSenderServiceException(ex);
        }
    }

    @Override
    public void testTransport() throws MailSenderServiceException {
        if (session == null) {
            throw new MailSenderServiceException("Mail Session isn't initialized.");
        }
        // Opens and at once closes an SMTP connection with the session's settings to check the
        // server is reachable; nothing is sent.
        try {
            SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
            transport.connect();
            transport.close();
            logger.info("Mail service EJB  successfully initialized.");
        } catch (MessagingException ex) {
            throw new MailSenderServiceException(ex);
        }
    }

    /**
     * Maps reply classes: 250 gives OK, 450 gives NOT_SEND and 554 gives TRANSACTION_ERROR.
     * Anything in 300–399, such as 354, or outside 200–599 gives UNRECOGNIZED_ERROR.
     */
    private MailSenderResponse getMailResponse(int responseCode) {
        if ((responseCode >= 200) && (responseCode <= 299)) {
            return MailSenderResponse.OK;
        }
        if ((responseCode >= 400) && (responseCode <= 499)) {
            return MailSenderResponse.NOT_SEND;
        }
        if ((responseCode >= 500) && (responseCode <= 599)) {
            return MailSenderResponse.TRANSACTION_ERROR;
        }
        return MailSenderResponse.UNRECOGNIZED_ERROR;
    }
}
