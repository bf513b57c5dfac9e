/*
 * Holds an outgoing mail's subject, body, recipient lists and attachments in the map-and-list
 * shape that XsmEmailTool turns into the JSON request. Each add method appends one HashMap whose
 * keys name the field, and the getters return the live lists themselves.
 */
package com.eldarix.pub.xsmMail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邮件对象
 * <p>
 * 用以传递邮件内容
 * 
 */
public class XsmEmail {
	private String subject = "";

	private String content = "";

	/**
	 * Each element is a Map with receiverAddress and, when given, receiverName; XsmEmailTool
	 * leaves an empty list out of the request.
	 */
	private List receiver = new ArrayList();

	private List cc = new ArrayList();

	private List bcc = new ArrayList();

	private List attachment = new ArrayList();

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}

	public List getReceiver() {
		return receiver;
	}

	public List getCc() {
		return cc;
	}

	public List getBcc() {
		return bcc;
	}

	public List getAttachment() {
		return attachment;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void addToReceiver(String receiverAddress, String receiverName) {
		Map temp = new HashMap();
		temp.put("receiverName", receiverName);
		temp.put("receiverAddress", receiverAddress);
		receiver.add(temp);
	}

	/**
	 * Stores only the address key, so the entry has no receiverName key at all rather than a null
	 * one.
	 */
	public void addToReceiver(String receiverAddress) {
		Map temp = new HashMap();
		temp.put("receiverAddress", receiverAddress);
		receiver.add(temp);
	}

	public void addToCc(String ccAddress, String ccName) {
		Map temp = new HashMap();
		temp.put("ccName", ccName);
		temp.put("ccAddress", ccAddress);
		cc.add(temp);
	}

	public void addToCc(String ccAddress) {
		Map temp = new HashMap();
		temp.put("ccAddress", ccAddress);
		cc.add(temp);
	}

	public void addToBcc(String bccAddress, String bccName) {
		Map temp = new HashMap();
		temp.put("bccName", bccName);
		temp.put("bccAddress", bccAddress);
		bcc.add(temp);
	}

	public void addToBcc(String bccAddress) {
		Map temp = new HashMap();
		temp.put("bccAddress", bccAddress);
		bcc.add(temp);
	}

	/**
	 * Copies the attachment's name, description and Base64 text under fileName, desc and
	 * inputStream, so later setter calls on the XsmEmailAttachment do not reach this mail; a null
	 * attachment throws NullPointerException.
	 */
	public void addAttach(XsmEmailAttachment attachment) {
		Map temp = new HashMap();
		temp.put("fileName", attachment.getName());
		temp.put("desc", attachment.getDesc());
		temp.put("inputStream", attachment.getInputStream());
		this.attachment.add(temp);
	}
}
