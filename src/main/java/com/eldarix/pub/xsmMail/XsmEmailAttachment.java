/*
 * Carries one attachment's name, description and content, with the content kept as Base64 text for
 * the JSON request.
 */
package com.eldarix.pub.xsmMail;

import org.apache.commons.codec.binary.Base64;

/**
 * 邮件附件对象
 * <p>
 * 用以在邮件对象中传递邮件附件内容
 * 
 */
public class XsmEmailAttachment {
	private String name = "";

	private String desc = "";

	private String inputStream = "";

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getInputStream() {
		return inputStream;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Encodes at once, so three bytes become four Base64 characters.
	 */
	public void setInputStream(byte[] inputStream) {
		this.inputStream = new String(Base64.encodeBase64(inputStream));
	}
}
