/*
 * Runs XsmEmailTool and XsmLoginSc against a local ScGatewayStub and checks results by parsing the
 * .eml files it writes. The port and xsm.scUrl are set once per class. Each test gets a fresh
 * gateway, so fresh sessions, and a fresh outbox folder, and @After stops whatever gateway the
 * field then holds.
 */
package com.eldarix.pub.xsmMail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import scgateway.ScGatewayStub;

/**
 * Sends and logs in through the library against the stub SC gateway on a free local port.
 */
public class XsmEmailToolTest {
	/**
	 * Every gateway from startGateway holds this token, so logins succeed until a test swaps in
	 * another.
	 */
	private static final String TOKEN = "SC_LOGIN_TOKEN_PLACEHOLDER";

	private static int port;

	@Rule
	public TemporaryFolder outbox = new TemporaryFolder();

	private ScGatewayStub gateway;

	@BeforeClass
	public static void pointAtLocalGateway() throws IOException {
		// Port 0 makes the system pick a free port; the socket closes at once so the gateway can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("xsm.scUrl", "http://127.0.0.1:" + port + "/scweb");
	}

	@Before
	public void startGateway() throws IOException {
		gateway = new ScGatewayStub(port, TOKEN, outbox.getRoot());
	}

	@After
	public void stopGateway() {
		// Some tests stop the gateway themselves and set the field to null.
		if (gateway != null) {
			gateway.stop();
		}
	}

	@Test
	public void sendsEmailObjectIntoOutbox() throws Exception {
		XsmEmail xsmEmail = new XsmEmail();
		xsmEmail.setSubject("测试邮件标题");
		xsmEmail.setContent("测试邮件内容");
		xsmEmail.addToReceiver("one@mail.example", "张三");
		xsmEmail.addToReceiver("two@mail.example");
		xsmEmail.addToCc("cc@mail.example");
		xsmEmail.addToBcc("bcc@mail.example");
		// Zero and 0xff are included so any lossy text conversion of the attachment fails the byte
		// comparison below.
		byte[] bytes = { 0, 1, 2, (byte) 0xff, 'a' };
		XsmEmailAttachment attachment = new XsmEmailAttachment();
		attachment.setName("data.bin");
		attachment.setDesc("附件");
		attachment.setInputStream(bytes);
		xsmEmail.addAttach(attachment);

		assertEquals("0000", XsmEmailTool.sendEmail(xsmEmail).get("code"));

		MimeMessage mail = onlyMail();
		// The named receiver returns as a quoted display name, the unnamed one as a bare address.
		assertEquals("\"张三\" <one@mail.example>, two@mail.example", InternetAddress.toUnicodeString(mail.getRecipients(Message.RecipientType.TO)));
		assertEquals("cc@mail.example", InternetAddress.toUnicodeString(mail.getRecipients(Message.RecipientType.CC)));
		assertEquals("bcc@mail.example", InternetAddress.toUnicodeString(mail.getRecipients(Message.RecipientType.BCC)));
		assertEquals("测试邮件标题", mail.getSubject());
		// Part 0 is the text body, part 1 the attachment, in the order the gateway adds them.
		Multipart parts = (Multipart) mail.getContent();
		assertEquals("测试邮件内容", parts.getBodyPart(0).getContent());
		Part part = parts.getBodyPart(1);
		assertEquals("data.bin", part.getFileName());
		assertEquals("附件", part.getDescription());
		try (InputStream in = part.getInputStream()) {
			assertArrayEquals(bytes, in.readAllBytes());
		}

		// A null email gets failure code "0001" instead of an exception.
		assertEquals("0001", XsmEmailTool.sendEmail((XsmEmail) null).get("code"));
	}

	@Test
	public void sendsJsonString() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"subject\" : \"邮件标题\",");
		sb.append("\"content\" : \"邮件内容\",");
		// Field names match those the gateway reads: subject, content, and receiver entries with
		// receiverAddress and receiverName.
		sb.append("\"receiver\" : [ { \"receiverAddress\" : \"user@mail.example\", \"receiverName\": \"xxxxxx\"} ]");
		sb.append("}");

		assertEquals("0000", XsmEmailTool.sendEmail(sb.toString()).get("code"));
		assertEquals("邮件标题", onlyMail().getSubject());

		try {
			XsmEmailTool.sendEmail("");
			// AssertionError is no RuntimeException, so the catch below cannot swallow it.
			throw new AssertionError("an empty string was sent");
		} catch (RuntimeException expected) {
			assertEquals("发送信息为空", expected.getMessage());
		}
	}

	@Test
	public void logsInOnlyWithTheGatewaysToken() throws IOException {
		assertNotNull(XsmLoginSc.Login());

		gateway.stop();
		// Same port, different token: the login is refused, Login gives null and sending returns
		// "0001".
		gateway = new ScGatewayStub(port, "another token", outbox.getRoot());
		assertNull(XsmLoginSc.Login());
		assertEquals("0001", XsmEmailTool.sendEmail(receiverOnly()).get("code"));

		gateway.stop();
		// Nulling the field stops @After from stopping it twice; with nothing listening both calls
		// fail alike.
		gateway = null;
		assertNull(XsmLoginSc.Login());
		assertEquals("0001", XsmEmailTool.sendEmail(receiverOnly()).get("code"));
		// None of the three cases wrote a mail.
		assertEquals(0, outbox.getRoot().list().length);
	}

	@Test
	public void sendRulesAndGatewayAnswers() throws Exception {
		// empty content goes out as one space
		assertEquals("0000", XsmEmailTool.sendEmail(receiverOnly()).get("code"));
		assertEquals(" ", ((Multipart) onlyMail().getContent()).getBodyPart(0).getContent());

		// the gateway's own refusal comes back as it is
		XsmEmail noReceiver = new XsmEmail();
		noReceiver.setSubject("无收件人");
		Map answer = XsmEmailTool.sendEmail(noReceiver);
		// The stub's refusal code for no receivers is not pinned; only its message is.
		assertNotEquals("0000", answer.get("code"));
		assertEquals("no receiver", answer.get("msg"));

		// an answer that is not JSON is the library's own failure
		gateway.stop();
		gateway = null;
		HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// This context catches every path under "/scweb": login gets a success document without a
		// session cookie, every other request an HTML page.
		errorPage.createContext("/scweb", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().endsWith("/tokenconsumer") ? "<xsm code=\"0000\"/>"
					: "<html>500 Internal Server Error</html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		errorPage.start();
		try {
			assertEquals("0001", XsmEmailTool.sendEmail(receiverOnly()).get("code"));
		} finally {
			// Stopped in finally so the port is free even if the assertion fails.
			errorPage.stop(0);
		}
	}

	/**
	 * One receiver and nothing else; the gateway accepts this.
	 */
	private static XsmEmail receiverOnly() {
		XsmEmail xsmEmail = new XsmEmail();
		xsmEmail.addToReceiver("user@mail.example");
		return xsmEmail;
	}

	private MimeMessage onlyMail() throws Exception {
		File[] mails = outbox.getRoot().listFiles();
		// The outbox is new for each test, so exactly one file means exactly one mail from this
		// test.
		assertEquals(1, mails.length);
		try (InputStream in = new FileInputStream(mails[0])) {
			// The constructor parses the whole stream, so the message stays usable after the file
			// closes.
			return new MimeMessage(Session.getInstance(new Properties()), in);
		}
	}
}
