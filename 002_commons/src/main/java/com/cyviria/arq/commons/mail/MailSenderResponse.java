/*
 * Result of a mail send, chosen from the class of the SMTP server's last reply code.
 */
package com.cyviria.arq.commons.mail;

public enum MailSenderResponse {

    OK,
    NOT_SEND,
    TRANSACTION_ERROR,
    UNRECOGNIZED_ERROR
}
