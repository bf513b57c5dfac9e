package scgateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * Stand-in for the SC mail gateway, which these machines do not have: not the real server, only
 * the two calls that the library makes, under /scweb on 127.0.0.1.
 * <p>
 * GET /scweb/tokenconsumer?xmlStr=TOKEN opens a session (cookie SCSESSION) for the token it was
 * started with. POST /scweb/email/email/sendEmail, form field "emailMap" in GBK, writes the mail
 * into the outbox folder as one .eml file instead of sending it.
 * <p>
 * Usage: ScGatewayStub PORT TOKEN OUTBOX
 */
public class ScGatewayStub {
	private final ObjectMapper mapper = new ObjectMapper();

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	private final HttpServer server;

	private final String token;

	private final File outbox;

	public ScGatewayStub(int port, String token, File outbox) throws IOException {
		this.token = token;
		this.outbox = outbox;
		outbox.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/scweb/tokenconsumer", this::login);
		server.createContext("/scweb/email/email/sendEmail", this::sendEmail);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new ScGatewayStub(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("SC gateway stub at http://127.0.0.1:" + args[0] + "/scweb, outbox " + args[2]);
	}

	private void login(HttpExchange exchange) throws IOException {
		String code = "0001";
		if (token.equals(formFields(exchange.getRequestURI().getRawQuery(), "UTF-8").get("xmlStr"))) {
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", "SCSESSION=" + session + "; Path=/scweb");
			code = "0000";
		}
		reply(exchange, "<xsm code=\"" + code + "\"/>", "UTF-8");
	}

	private void sendEmail(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !sessions.contains(cookie.replaceAll(".*SCSESSION=([^;]*).*", "$1"))) {
			reply(exchange, answer("0002", "not logged in"), "GBK");
			return;
		}
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			Map email = mapper.readValue(formFields(body, "GBK").get("emailMap"), Map.class);
			List receivers = (List) email.get("receiver");
			if (receivers == null || receivers.isEmpty()) {
				reply(exchange, answer("0003", "no receiver"), "GBK");
				return;
			}
			MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()));
			addAddresses(mail, Message.RecipientType.TO, receivers, "receiver");
			addAddresses(mail, Message.RecipientType.CC, (List) email.get("cc"), "cc");
			addAddresses(mail, Message.RecipientType.BCC, (List) email.get("bcc"), "bcc");
			mail.setSubject((String) email.get("subject"), "UTF-8");
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText((String) email.get("content"), "UTF-8");
			parts.addBodyPart(text);
			List attachments = (List) email.get("attachment");
			for (Object each : attachments == null ? List.of() : attachments) {
				Map attachment = (Map) each;
				MimeBodyPart part = new MimeBodyPart();
				byte[] bytes = Base64.getDecoder().decode((String) attachment.get("inputStream"));
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, "application/octet-stream")));
				part.setFileName((String) attachment.get("fileName"));
				part.setDescription((String) attachment.get("desc"), "UTF-8");
				parts.addBodyPart(part);
			}
			mail.setContent(parts);
			mail.saveChanges();
			File file = new File(outbox, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".eml");
			try (OutputStream out = new FileOutputStream(file)) {
				mail.writeTo(out);
			}
			reply(exchange, answer("0000", "sent to " + file.getName()), "GBK");
		} catch (IOException | RuntimeException | MessagingException e) {
			reply(exchange, answer("0004", "bad email: " + e), "GBK");
		}
	}

	/** Each map holds the address under PREFIX + "Address" and, if given, the name under PREFIX + "Name". */
	private static void addAddresses(MimeMessage mail, Message.RecipientType type, List entries, String prefix)
			throws IOException, MessagingException {
		for (Object each : entries == null ? List.of() : entries) {
			Map entry = (Map) each;
			mail.addRecipient(type, new InternetAddress((String) entry.get(prefix + "Address"),
					(String) entry.get(prefix + "Name"), "UTF-8"));
		}
	}

	private static Map<String, String> formFields(String encoded, String charset) throws IOException {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], charset),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], charset) : "");
		}
		return fields;
	}

	private String answer(String code, String msg) throws IOException {
		Map<String, String> answer = new HashMap<>();
		answer.put("code", code);
		answer.put("msg", msg);
		return mapper.writeValueAsString(answer);
	}

	private static void reply(HttpExchange exchange, String text, String charset) throws IOException {
		byte[] bytes = text.getBytes(charset);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
