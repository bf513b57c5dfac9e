/*
 * Reads receivers, subject, content and optional attachment paths from the command line, builds
 * one mail from them and prints what XsmEmailTool.sendEmail returns.
 */
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.eldarix.pub.xsmMail.XsmEmail;
import com.eldarix.pub.xsmMail.XsmEmailAttachment;
import com.eldarix.pub.xsmMail.XsmEmailTool;

/**
 * 示例：发送一封邮件
 * <p>
 * 用法：XsmEmailExample 收件人地址[,收件人地址...] 邮件标题 邮件内容 [附件文件...]<br>
 * 体验站地址由系统属性 xsm.scUrl 指定
 */
public class XsmEmailExample {
	public static void main(String[] args) throws IOException {
		// 构造邮件对象
		XsmEmail xsmEmail = new XsmEmail();
		// Receivers are split on commas without trimming, so "a, b" yields " b" with a leading
		// space.
		for (String receiver : args[0].split(",")) {
			xsmEmail.addToReceiver(receiver);
		}
		xsmEmail.setSubject(args[1]);
		xsmEmail.setContent(args[2]);
		// Every argument from index 3 on is one attachment file, read wholly into memory.
		for (int i = 3; i < args.length; i++) {
			File file = new File(args[i]);
			XsmEmailAttachment attachment = new XsmEmailAttachment();
			attachment.setName(file.getName());
			attachment.setInputStream(Files.readAllBytes(file.toPath()));
			xsmEmail.addAttach(attachment);
		}
		// 调用发送邮件
		System.out.println(XsmEmailTool.sendEmail(xsmEmail));
	}
}
