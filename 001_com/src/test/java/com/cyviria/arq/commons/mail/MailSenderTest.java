/*
 * Tests MailSenderEJBService against a GreenMail SMTP server on a free loopback port. It covers
 * plain and HTML messages, recipients in to, cc and bcc, non-ASCII text, prepared messages with
 * attachments, refused recipients and the transport check. The port is found once per class and
 * passed to the deployment through system properties. Each test then gets a new GreenMail on that
 * port, so getReceivedMessages holds only that test's mail. One test instead points the mail
 * session at a hand-written server that refuses recipients, to show the connection is closed after
 * a failure.
 */
package com.cyviria.arq.commons.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;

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
		// Binding port 0 gets a free port from the system; the socket is closed right away so
		// GreenMail can bind that port in each test.
		try (ServerSocket socket = new ServerSocket(0)) {
			smtp = new ServerSetup(socket.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
		}
		// Set before the deployment, which is expected to send mail to this host and port.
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
		// Assumes the content is multipart and returns its first part, where the sent HTML body is
		// expected.
		return (String) ((MimeMultipart) message.getContent()).getBodyPart(0).getContent();
	}

	@Test
	public void aTextMessageReachesEachRecipientEscapedWithItsSubjectAndSender() throws Exception {
		// Two addresses give two deliveries; the text is HTML-escaped and wrapped in PRE.
		assertEquals(MailSenderResponse.OK, mail.sendTextMessage(new String[] { "ana@corp.example", "bob@corp.example" }, "Hello", "a < b"));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		for (MimeMessage message : received) {
			assertEquals("Hello", message.getSubject());
			assertEquals("shop@corp.example", message.getFrom()[0].toString());
			assertEquals("<PRE>a &lt; b</PRE>", html(message));
		}
		try {
			// A text of only spaces counts as blank and is refused.
			mail.sendTextMessage("ana@corp.example", "Hello", "  ");
			fail("a blank text was sent");
		} catch (MailSenderServiceException expected) {
		}
	}

	@Test
	public void anHtmlMessageReachesToCcAndBcc() throws Exception {
		// With a null subject, the asserted default is "Mail from" followed by the sender address.
		mail.sendHtmlMessage(new String[] { "to@corp.example" }, new String[] { "cc@corp.example" }, new String[] { "bcc@corp.example" }, null,
				"<b>hi</b>");
		// One delivery each to to, cc and bcc; bcc is not shown.
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(3, received.length);
		assertEquals("Mail from shop@corp.example", received[0].getSubject());
		Address[] shown = received[0].getAllRecipients();
		// The first two addresses the message shows are to, then cc.
		assertEquals("to@corp.example, cc@corp.example", shown[0] + ", " + shown[1]);
		assertEquals("<b>hi</b>", html(received[2]));
	}

	@Test
	public void accentedHtmlArrivesIntact() throws Exception {
		// Non-ASCII characters in both subject and body must survive encoding and decoding.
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
		// setHtmlContent returns an object with addAttachment, so the two calls chain on the same
		// message.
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

	/** An SMTP server on a free port that refuses every recipient and counts down when told QUIT. */
	private static int refusingServer(final CountDownLatch quit) throws IOException {
		// Backlog of one and loopback only: a single client is expected.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Both sockets close when the first client disconnects or the reader fails, so the
			// thread serves one session.
			try (ServerSocket listening = server; Socket client = listening.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
				Writer out = new OutputStreamWriter(client.getOutputStream(), "US-ASCII");
				out.write("220 ready\r\n");
				out.flush();
				for (String command = in.readLine(); command != null; command = in.readLine()) {
					boolean quitting = command.toUpperCase().startsWith("QUIT");
					// RCPT gets 550, QUIT gets 221 and every other command gets 250, so only the
					// recipient step fails.
					out.write(command.toUpperCase().startsWith("RCPT") ? "550 no such user\r\n" : quitting ? "221 bye\r\n" : "250 ok\r\n");
					out.flush();
					if (quitting) {
						quit.countDown();
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	public void aSendThatFailsAfterConnectingClosesTheConnection() throws Exception {
		Session session = (Session) new InitialContext().lookup("mail/latamMailSession");
		String port = session.getProperty("mail.smtp.port");
		CountDownLatch quit = new CountDownLatch(1);
		// Editing the looked-up session's properties is how this test redirects the service's next
		// send; the old port is kept so it can be restored.
		session.getProperties().setProperty("mail.smtp.port", String.valueOf(refusingServer(quit)));
		try {
			mail.sendTextMessage("nobody@corp.example", "Hello", "hi");
			fail("a refused recipient was taken for sent");
		} catch (MailSenderServiceException expected) {
		} finally {
			// Restored in finally so later tests reach GreenMail again whatever happened.
			session.getProperties().setProperty("mail.smtp.port", port);
		}
		// A QUIT within five seconds shows the transport was closed after the refused RCPT.
		assertTrue("the connection was left open", quit.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void theTransportTestFailsOnlyWhenTheServerIsDown() throws Exception {
		mail.testTransport();
		// With GreenMail stopped nothing listens on the port, so the same check must now throw.
		greenMail.stop();
		try {
			mail.testTransport();
			fail("the transport answered with the server down");
		} catch (MailSenderServiceException expected) {
		}
	}
}
