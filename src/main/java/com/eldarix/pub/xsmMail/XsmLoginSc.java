/*
 * Logs in to the SC service with a fixed token and returns an HttpClient carrying the resulting
 * session, or null if any step fails. It sends the token in a GET to the tokenconsumer path of
 * scUrl, parses the reply as XML and accepts it only when exactly one xsm element has a code
 * attribute of 0000. XsmEmailTool.sendEmail treats null as a failed login.
 */
package com.eldarix.pub.xsmMail;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * SC登陆
 * <p>
 * 本类主要用于实现接通sc系统后，在代码中模拟令牌登陆<br>
 * 此类一般不需开发者调用
 *
 */

public class XsmLoginSc {
	private static Log log = LogFactory.getLog(XsmLoginSc.class);

	// URL 编码后的登陆令牌 XML
	private static final String tokenStr = "SC_LOGIN_TOKEN_PLACEHOLDER";

	/**
	 * Base address for both the token login and the mail request, read once at class load from the
	 * xsm.scUrl system property, with a built-in default.
	 */
	public static final String scUrl = System.getProperty("xsm.scUrl", "http://mail-gateway.example/scweb");

	public static HttpClient Login() {

		if (log.isDebugEnabled()) {
			log.debug("【开始】模拟登陆");
		}

		// A new client per call, so the session from the token login is used only for the send
		// that follows; each connection is closed once its answer is read.
		HttpClient client = new HttpClient(new SimpleHttpConnectionManager(true));

		try {
			HttpConnectionManagerParams managerParams = client.getHttpConnectionManager().getParams();
			// 设置连接超时时间(单位毫秒)
			managerParams.setConnectionTimeout(3000);

			GetMethod get = new GetMethod(scUrl + "/tokenconsumer?xmlStr=" + tokenStr);

			client.executeMethod(get);
			if (log.isDebugEnabled()) {
				log.debug("scUrl返回信息=" + scUrl + get.getResponseBodyAsString());
			}

			// 如果请求管道存在问题
			if (get.getStatusCode() != 200) {
				// A non-200 status is only logged; the body is still parsed and the xsm code
				// decides.
				if (log.isDebugEnabled()) {
					log.debug("sc令牌认证失败1........");
				}
			}

			SAXReader reader = new SAXReader();
			// Refuses DOCTYPE declarations, so a reply containing one fails to parse and the login
			// returns null.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = reader.read(new ByteArrayInputStream(get.getResponseBodyAsString().getBytes("utf-8")));

			List listBack = doc.selectNodes("//xsm");
			if (listBack.size() != 1) {
				if (log.isDebugEnabled()) {
					log.debug("sc令牌认证失败2........");
				}
				throw new RuntimeException("sc令牌认证失败");
			}
			Element root = (Element) listBack.get(0);

			// A missing code attribute throws NullPointerException here, which the catch turns
			// into a null client like any other failure.
			String code = root.attributeValue("code").trim();

			if (!code.equals("0000")) {
				// 登陆认证失败
				if (log.isDebugEnabled()) {
					log.debug("sc令牌认证失败2........");
				}
				throw new RuntimeException("sc令牌认证失败");
			}

		} catch (Throwable e) {
			if (log.isErrorEnabled()) {
				log.error("", e);
			}
			client = null;
		}
		if (log.isDebugEnabled()) {
			log.debug("【结束】模拟登陆");
		}

		return client;
	}
}
