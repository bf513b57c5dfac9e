/*
 * Sends mail through the remote SC service. The XsmEmail overload flattens the mail into a
 * parameter map, converts it to JSON and passes it to the String overload. That overload logs in
 * through XsmLoginSc.Login for a fresh session client, posts the JSON as one GBK form field and
 * reads the GBK reply back into a Map. Failures, including a failed login, come back as a map with
 * code 0001 and a msg text, except that the String overload throws RuntimeException on empty JSON.
 */
package com.eldarix.pub.xsmMail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 邮件发送类
 * <p>
 * 用以实现调用体验站发送邮件
 * <p>
 * <p>
 * Example:<br>
 * 
 * <pre>
 * // 构造邮件对象
 * XsmEmail xsmEmail = new XsmEmail();
 * xsmEmail.setSubject(&quot;测试邮件标题&quot;);
 * xsmEmail.setContent(&quot;测试邮件内容&quot;);
 * xsmEmail.addToReceiver(&quot;user@mail.example&quot;);
 * // 调用发送邮件
 * Map rsMap = XsmEmailTool.sendEmail(xsmEmail);
 * </pre>
 * 
 */
public class XsmEmailTool {
	private static Log log = LogFactory.getLog(XsmEmailTool.class);

	/**
	 * 调用体验站发送邮件
	 * 
	 * @param xsmEmail
	 *            邮件对象 XsmEmail
	 * @return Map [code,String;msg,String;]
	 *         <br>
	 *         示例代码:Map rtnMap = XsmEmailTool.sendEmail(xsmEmail);
	 *         rtnMap中的数据格式为：<br>
	 *         调用成功，rtnMap.get("code").equals("0000")。调用失败，需要从rtnMap
	 *         .get("code")中获取错误码，从msg中获取错误信息
	 */
	public static Map sendEmail(XsmEmail xsmEmail) {
		String mapJson = null;
		Map rtMap = null;

		try {
			// A null mail is thrown here only to land in the catch below, so the caller gets code
			// 0001 rather than an exception.
			if (xsmEmail == null) {
				throw new RuntimeException("发送信息为空");
			}

			Map paraMap = new HashMap();
			String subject = xsmEmail.getSubject();
			String content = xsmEmail.getContent();

			List bcc = xsmEmail.getBcc();
			List cc = xsmEmail.getCc();
			List receiver = xsmEmail.getReceiver();
			List attachment = xsmEmail.getAttachment();

			paraMap.put("subject", subject);

			// When XsmEmailUtils reports the body empty it is sent as a single space instead of
			// being left out; the subject is put even when empty.
			if (XsmEmailUtils.isNotEmpty(content)) {
				paraMap.put("content", content);
			} else {
				paraMap.put("content", " ");
			}

			// The recipient, copy, blind-copy and attachment lists each go in only when non-empty,
			// so an unused list has no key in the JSON.
			if (XsmEmailUtils.isNotEmpty(receiver)) {
				paraMap.put("receiver", receiver);
			}

			if (XsmEmailUtils.isNotEmpty(cc)) {
				paraMap.put("cc", cc);
			}

			if (XsmEmailUtils.isNotEmpty(bcc)) {
				paraMap.put("bcc", bcc);
			}

			if (XsmEmailUtils.isNotEmpty(attachment)) {
				paraMap.put("attachment", attachment);
			}

			mapJson = XsmEmailUtils.convertToString(paraMap);

			rtMap = sendEmail(mapJson);

		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("发送邮件出错", e);
			}
			rtMap = new HashMap();
			rtMap.put("code", "0001");
			rtMap.put("msg", "failed,发送邮件出错");
		}

		return rtMap;
	}

	/**
	 * 调用体验站发送邮件
	 * <p>
	 * 
	 * @param mapJson
	 *            参数的json形式 :邮件内容，邮件主体、附件、收件人
	 *            <P>
	 *            mapJson 组成示例如下：<br>
	 *            StringBuffer sb = new StringBuffer();<br>
	 *            sb.append("{");<br>
	 *            sb.append("\"subject\" : \"邮件标题\",");<br>
	 *            sb.append("\"content\" : \"邮件内容\",");<br>
	 *            sb.append("\"receiver\" : [ { \"receiverAddress\" :
	 *            \"user@mail.example\", \"receiverName\": \"xxxxxx\"} ]");<br>
	 *            sb.append("}");<br>
	 * @return Map [code,String;msg,String;]
	 *         <br>
	 *         示例代码:Map rtnMap = XsmEmailTool.sendEmail(mapJson);
	 *         rtnMap中的数据格式为：<br>
	 *         调用成功，rtnMap.get("code").equals("0000")。调用失败，需要从rtnMap
	 *         .get("code")中获取错误码，从msg中获取错误信息
	 * @throws RuntimeException
	 *             发送信息为空时
	 */
	public static Map sendEmail(String mapJson) {
		if (log.isDebugEnabled()) {
			log.debug("【开始】sendEmail");
		}

		if (XsmEmailUtils.isEmpty(mapJson)) {
			throw new RuntimeException("发送信息为空");
		}

		// Each send logs in anew; a null client means the login or its configuration failed.
		HttpClient client = XsmLoginSc.Login();
		if (log.isDebugEnabled()) {
			log.debug("client=" + client);
		}
		Map rsMap = null;
		if (client != null) {
			try {
				PostMethod post = new PostMethod(XsmLoginSc.scUrl + "/email/email/sendEmail");

				post.getParams().setContentCharset("GBK");
				// The whole mail travels as the single form field emailMap, holding the JSON text.
				NameValuePair[] values = new NameValuePair[1];
				values[0] = new NameValuePair();
				values[0].setName("emailMap");
				values[0].setValue(mapJson);

				post.setRequestBody(values);

				// The reply body is parsed whatever the HTTP status; if reading or parsing throws,
				// the catch below returns code 0001.
				client.executeMethod(post);
				String rtMapJson = new String(post.getResponseBody(), "GBK");

				if (log.isDebugEnabled()) {
					log.debug("发送邮件返回信息rtMapJson=" + rtMapJson);
				}

				rsMap = XsmEmailUtils.readToObject(rtMapJson, Map.class);

				if (log.isDebugEnabled()) {
					log.debug("code=" + rsMap.get("code"));
					log.debug("msg=" + rsMap.get("msg"));
				}

			} catch (Throwable e) {
				if (log.isErrorEnabled()) {
					log.error("调用体验站发送邮件出错", e);
				}
				rsMap = new HashMap();
				rsMap.put("code", "0001");
				rsMap.put("msg", "failed，调用体验站发送邮件出错");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("模拟登陆失败");
			}
			rsMap = new HashMap();
			rsMap.put("code", "0001");
			rsMap.put("msg", "failed，登陆到体验站出错或配置文件没有配置");
		}

		if (log.isDebugEnabled()) {
			log.debug("【结束】sendEmail");
		}
		return rsMap;
	}
}
