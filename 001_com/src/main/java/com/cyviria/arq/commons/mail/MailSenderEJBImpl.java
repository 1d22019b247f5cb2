/*
 * Sends e-mail through a container mail session found by JNDI. init reads the lookup name, debug
 * flag and sender address from the appConfig properties, and leaves session or from null when
 * setup fails. Every sendTextMessage and sendHtmlMessage overload ends in the five-argument
 * sendHtmlMessage, which runs prepareMailMessage, setHtmlContent and sendMail in that order.
 * Callers building a message themselves must follow the same order: prepareMailMessage creates the
 * Multipart that setHtmlContent and addAttachment append to, and sendMail refuses content that is
 * not a Multipart.
 */
package com.cyviria.arq.commons.mail;

import com.cyviria.arq.commons.appconfig.properties.AppConfig;
import com.cyviria.arq.commons.appconfig.properties.AppConfigInterceptor;
import com.cyviria.arq.commons.mail.exception.MailSenderServiceException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.interceptor.Interceptors;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SB for interact with mail services
 *
 */
@Singleton(name = "LATAM_Mail_Sender_Service_wl12", 
        description = "EJB for direct interact with the mail service session (default: mail/latamMailSession)")
@Interceptors({AppConfigInterceptor.class})
public class MailSenderEJBImpl implements MailSenderEJBService {

    private final static Logger logger = LoggerFactory.getLogger(MailSenderEJBImpl.class);

    // Property keys read in init; the lookup name and debug flag fall back to the defaults below,
    // while the from address has no default and is derived from the host name instead.
    private static final String MAIL_SESSION_LOOKUPNAME_KEY = "mail.session.lookupName";
    private static final String MAIL_SESSION_FROM_KEY = "mail.session.from";
    private static final String MAIL_SESSION_DEBUG_KEY = "mail.session.debug";
    private static final String DEFAULT_MAIL_SESSION_LOOKUPNAME = "mail/latamMailSession";
    private static final String DEFAULT_MAIL_SESSION_DEBUG = "false";

    @AppConfig
    private Properties appConfig;

    // Null when the JNDI lookup failed; prepareMailMessage and testTransport then reject every
    // call.
    private Session session;
    // Null only when both the configured address and the host-name fallback failed.
    private InternetAddress from;

    @PostConstruct
    void init() {

        String lookupName = appConfig.getProperty(MAIL_SESSION_LOOKUPNAME_KEY, DEFAULT_MAIL_SESSION_LOOKUPNAME);
        // Boolean.valueOf yields true only for the text true in any letter case; any other value,
        // such as yes, leaves debug off.
        Boolean debugFlag = Boolean.valueOf(appConfig.getProperty(MAIL_SESSION_DEBUG_KEY, DEFAULT_MAIL_SESSION_DEBUG));

        try {
            // A fresh InitialContext is used for this one lookup, and the session found is kept in
            // the field for all later sends.
            InitialContext ic = new InitialContext();
            session = (Session) ic.lookup(lookupName);
            session.setDebug(debugFlag);
            if (debugFlag) logger.warn("Mail session " + lookupName + " was configured with DEBUG option.");
        } catch (NamingException e) {
            // Construction continues without a session; prepareMailMessage and testTransport
            // report it later.
            logger.error(e.getMessage(), e);
            session = null;
        }

        String fromAddress = appConfig.getProperty(MAIL_SESSION_FROM_KEY);

        // An address that fails to parse is logged and discarded, which leads to the host-name
        // fallback below.
        if (fromAddress != null) {
            try {
                from = new InternetAddress(fromAddress);
            } catch (AddressException e) {
                logger.warn(e.getMessage());
                from = null;
            }
        }

        if (from == null) {
            try {
                String hostName = InetAddress.getLocalHost().getHostName();
                // For a host named app01 the sender becomes MailService@app01.
                from = new InternetAddress("MailService@" + hostName);
            } catch (AddressException e) {
                logger.warn(e.getMessage());
                from = null;
            } catch (UnknownHostException e) {
                logger.warn(e.getMessage());
                from = null;
            }
        }
    }

    @Override
    public MailSenderResponse sendTextMessage(String destination, String subject, String textContent) throws MailSenderServiceException {
        // Wraps the single address in a one-element array.
        return sendTextMessage(new String[]{destination}, subject, textContent);
    }

    @Override
    public MailSenderResponse sendTextMessage(String[] destination, String subject, String textContent) throws MailSenderServiceException {
        // Null cc and bcc arrays mean no recipients of that type; prepareMailMessage skips them.
        return sendTextMessage(destination, null, null, subject, textContent);
    }

    @Override
    public MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String subject, String textContent) throws MailSenderServiceException {
        return sendTextMessage(destination, ccDestination, null, subject, textContent);
    }

    @Override
    public MailSenderResponse sendTextMessage(String[] destination, String[] ccDestination, String[] bccDestination, String subject, String textContent) throws MailSenderServiceException {

        // Blank text, such as only spaces, is rejected here, while setHtmlContent rejects only a
        // zero-length string.
        if (textContent == null || textContent.trim().length() == 0) {
            throw new MailSenderServiceException("Can't send an empty email.");
        }

        // The text is HTML-escaped and wrapped in PRE to keep line breaks and spacing. For example
        // "a<b" becomes "<PRE>a&lt;b</PRE>".
        StringBuilder htmlContent = new StringBuilder("<PRE>").append(StringEscapeUtils.escapeHtml3(textContent)).append("</PRE>");

        return sendHtmlMessage(destination, ccDestination, bccDestination, subject, htmlContent.toString());
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String destination, String subject, String htmlContent) throws MailSenderServiceException {
        return sendHtmlMessage(new String[]{destination}, subject, htmlContent);
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String[] toDestination, String subject, String htmlContent) throws MailSenderServiceException {
        return sendHtmlMessage(toDestination, null, null, subject, htmlContent);
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String subject, String htmlContent) throws MailSenderServiceException {
        return sendHtmlMessage(toDestination, ccDestination, null, subject, htmlContent);
    }

    @Override
    public MailSenderResponse sendHtmlMessage(String[] toDestination, String[] ccDestination, String[] bccDestination, String subject, String htmlContent) throws MailSenderServiceException {
        // The steps must stay in this order: setHtmlContent casts the content that
        // prepareMailMessage installs to a Multipart, and sendMail needs that Multipart to be
        // present.
        MimeMessage message = prepareMailMessage(toDestination, ccDestination, bccDestination, subject);
        setHtmlContent(message, htmlContent);
        return sendMail(message);
    }

    // Opens and at once closes an SMTP connection with the session's settings to check that the
    // server can be reached, without sending anything.
    @Override
    public void testTransport() throws MailSenderServiceException {
        if (session == null) {
            throw new MailSenderServiceException("Mail Session isn't initialized.");
        }
        try {
            Transport transport = session.getTransport("smtp");
            transport.connect();
            transport.close();
            logger.info("Mail service EJB  successfully initialized.");
        } catch (MessagingException e) {
            throw new MailSenderServiceException(e);
        }
    }

    // Maps an SMTP-style reply code by its hundreds range: 250 gives OK, 450 NOT_SEND, 550
    // TRANSACTION_ERROR, and a code such as 0 or 600 is logged and gives UNRECOGNIZED_ERROR.
    private MailSenderResponse getMailResponse(int responseCode) {
        MailSenderResponse mailResponse;

        if (responseCode >= 200 && responseCode <= 299) {
            mailResponse = MailSenderResponse.OK;
        } else if (responseCode >= 400 && responseCode <= 499) {
            mailResponse = MailSenderResponse.NOT_SEND;
        } else if (responseCode >= 500 && responseCode <= 599) {
            mailResponse = MailSenderResponse.TRANSACTION_ERROR;
        } else {
            logger.error("Can't obtain a valid response for mail response <" + responseCode + ">.");
            mailResponse = MailSenderResponse.UNRECOGNIZED_ERROR;
        }

        return mailResponse;
    }

    @Override
    public MimeMessage prepareMailMessage(String[] toDestination, String[] ccDestination, String[] bccDestination, String subject) throws MailSenderServiceException {

        // Both fields come from init; a null means setup failed there, so no message can be built.
        if (session == null) {
            throw new MailSenderServiceException("Mail Session isn't initialized.");
        }

        if (from == null) {
            throw new MailSenderServiceException("From address isn't initialized.");
        }

        // Only all three arrays being null is rejected; empty arrays pass this check and produce a
        // message with no recipients.
        if (toDestination == null && ccDestination == null && bccDestination == null) {
            throw new MailSenderServiceException("The email must have at least one valid destination (to, cc or bcc).");
        }

        MimeMessage message = new MimeMessage(session);

        try {
            message.setFrom(from);

            if (toDestination != null) {
                for (String destination : toDestination) {
                    // InternetAddress parses each entry and throws AddressException for a
                    // malformed one, which aborts the whole preparation.
                    message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(destination));
                }
            }

            if (ccDestination != null) {
                for (String destination : ccDestination) {
                    message.addRecipient(MimeMessage.RecipientType.CC, new InternetAddress(destination));
                }
            }

            if (bccDestination != null) {
                for (String destination : bccDestination) {
                    message.addRecipient(MimeMessage.RecipientType.BCC, new InternetAddress(destination));
                }
            }

            // Without a subject the sender address is used, for example Mail from
            // MailService@app01.
            if (subject != null) {
                message.setSubject(subject);
            } else {
                message.setSubject("Mail from " + from.getAddress());
            }

            // An empty MimeMultipart is installed so that setHtmlContent and addAttachment can
            // cast getContent to Multipart and append parts.
            message.setContent(new MimeMultipart());
        } catch (AddressException e) {
            throw new MailSenderServiceException(e);
        } catch (MessagingException e) {
            throw new MailSenderServiceException(e);
        }

        return message;
    }

    @Override
    public MailSenderEJBService setHtmlContent(MimeMessage message, String htmlContent) throws MailSenderServiceException {

        if (htmlContent == null || htmlContent.length() == 0) {
            throw new MailSenderServiceException("Can't send an empty email.");
        }

        try {
            // Each call appends a new HTML body part to the existing Multipart, so calling it
            // twice gives two HTML parts.
            Multipart mp = (Multipart) message.getContent();
            MimeBodyPart body = new MimeBodyPart();
            // Declaring UTF-8 keeps non-ASCII characters in the HTML intact.
            body.setContent(htmlContent, MIME_BASIC_HTML + "; charset=UTF-8");
            mp.addBodyPart(body);
            message.setContent(mp);
        } catch (IOException e) {
            throw new MailSenderServiceException(e);
        } catch (MessagingException e) {
            throw new MailSenderServiceException(e);
        }

        // Returning the service allows chaining, for example setHtmlContent(m,
        // html).addAttachment(m, name, bytes).
        return this;
    }

    @Override
    public MailSenderEJBService addAttachment(MimeMessage message, String fileName, byte[] fileContent) throws MailSenderServiceException {
        // Attachments without an explicit type are sent as application/octet-stream.
        return addAttachment(message, fileName, fileContent, MIME_BASIC_BINARY);
    }

    @Override
    public MailSenderEJBService addAttachment(MimeMessage message, String fileName, byte[] fileContent, String mimeType) throws MailSenderServiceException {
        try {
            Multipart mp = (Multipart) message.getContent();
            // The bytes are wrapped in a data source that carries the MIME type, and setFileName
            // gives the part its file name.
            ByteArrayDataSource arrayDataSource = new ByteArrayDataSource(fileContent, mimeType);
            MimeBodyPart attachmentPart = new MimeBodyPart();
            attachmentPart.setDataHandler(new DataHandler(arrayDataSource));
            attachmentPart.setFileName(fileName);

            mp.addBodyPart(attachmentPart);
            message.setContent(mp);
        } catch (IOException e) {
            throw new MailSenderServiceException(e);
        } catch (MessagingException e) {
            throw new MailSenderServiceException(e);
        }

        return this;
    }

    @Override
    public MailSenderResponse sendMail(MimeMessage message) throws MailSenderServiceException {

        try {

            // Guards against a MimeMessage not built by prepareMailMessage, whose content would
            // not be a Multipart.
            if (message.getContent() == null || !(message.getContent() instanceof Multipart)) {
                throw new MailSenderServiceException("Can't send an empty email.");
            }

            // A new SMTP connection is opened for each message and sent to all TO, CC and BCC
            // recipients. It is closed whether or not the sending succeeds.
            Transport transport = session.getTransport("smtp");
            transport.connect();
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
        } catch (IOException e) {
            throw new MailSenderServiceException(e);
        } catch (MessagingException e) {
            throw new MailSenderServiceException(e);
        }

        // Any send failure has already left as an exception, so reaching here always yields OK
        // through code 200.
        return getMailResponse(200);
    }
}
