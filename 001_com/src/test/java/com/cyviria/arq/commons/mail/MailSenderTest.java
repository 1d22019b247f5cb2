package com.cyviria.arq.commons.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.mail.exception.MailSenderServiceException;
import com.cyviria.arq.commons.util.LocalJNDI;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailSenderTest {

	private static ServerSetup smtp;
	private static GreenMail greenMail;
	private static MailSenderEJBService mail;

	@BeforeClass
	public static void startServerAndDeploy() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			smtp = new ServerSetup(socket.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		}
		System.setProperty("standin.mail.smtp.host", "127.0.0.1");
		System.setProperty("standin.mail.smtp.port", String.valueOf(smtp.getPort()));
		Deployment.deploy();
		mail = LocalJNDI.lookupEJB(MailSenderEJBService.class);
	}

	@Before
	public void startServer() {
		greenMail = new GreenMail(smtp);
		greenMail.start();
	}

	@org.junit.After
	public void stopServer() {
		greenMail.stop();
	}

	@AfterClass
	public static void done() {
		System.clearProperty("standin.mail.smtp.port");
	}

	private static String html(Message message) throws Exception {
		return (String) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
	}

	@Test
	public void aTextMessageReachesEachRecipientEscapedWithItsSubjectAndSender() throws Exception {
		assertEquals(MailSenderResponse.OK, mail.sendTextMessage(new String[] { "ana@corp.example", "bob@corp.example" }, "Hello", "a < b"));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		for (MimeMessage message : received) {
			assertEquals("Hello", message.getSubject());
			assertEquals("shop@corp.example", message.getFrom()[0].toString());
			assertEquals("<PRE>a &lt; b</PRE>", html(message));
		}
		try {
			mail.sendTextMessage("ana@corp.example", "Hello", "  ");
			fail("a blank text was sent");
		} catch (MailSenderServiceException expected) {
		}
	}

	@Test
	public void anHtmlMessageReachesToCcAndBcc() throws Exception {
		mail.sendHtmlMessage(new String[] { "to@corp.example" }, new String[] { "cc@corp.example" }, new String[] { "bcc@corp.example" }, null,
				"<b>hi</b>");
		// One delivery each to to, cc and bcc; bcc is not shown.
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(3, received.length);
		assertEquals("Mail from shop@corp.example", received[0].getSubject());
		Address[] shown = received[0].getAllRecipients();
		assertEquals("to@corp.example, cc@corp.example", shown[0] + ", " + shown[1]);
		assertEquals("<b>hi</b>", html(received[2]));
	}

	@Test
	public void accentedHtmlArrivesIntact() throws Exception {
		String subject = "Se\u00f1ora N\u00fa\u00f1ez: recibo";
		String body = "<p>Recibo 77 para la Se\u00f1ora N\u00fa\u00f1ez</p>";
		mail.sendHtmlMessage(new String[] { "ana@corp.example" }, null, null, subject, body);
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals(subject, received.getSubject());
		assertEquals(body, html(received));
	}

	@Test
	public void aPreparedMessageCarriesItsHtmlAndAttachment() throws Exception {
		MimeMessage message = mail.prepareMailMessage(new String[] { "ana@corp.example" }, null, null, "Report");
		mail.setHtmlContent(message, "<p>attached</p>").addAttachment(message, "data.bin", new byte[] { 1, 2, 3 });
		mail.sendMail(message);

		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("Report", received.getSubject());
		MimeMultipart parts = (MimeMultipart) received.getContent();
		assertEquals("<p>attached</p>", parts.getBodyPart(0).getContent());
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("data.bin", attachment.getFileName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = attachment.getInputStream()) {
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
		}
		assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.toByteArray());
	}

	@Test
	public void theTransportTestFailsOnlyWhenTheServerIsDown() throws Exception {
		mail.testTransport();
		greenMail.stop();
		try {
			mail.testTransport();
			fail("the transport answered with the server down");
		} catch (MailSenderServiceException expected) {
		}
	}
}
