package stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * 替身：邮件客户端 GMP.jar（外部程序，拿不到）。
 * 接受 tool.mail.Mail 传的 -f 发件人 -t 收件人 -s 标题 -text 正文 -a 附件，
 * 把这封信连同附件的文字投递到工作目录下的 mailbox/，一封信一个文件。
 */
public class Gmp {
	/** 启动代理的入口（见 Hosts.installMailClient），不做事 */
	public static void agentmain(String args) {
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2)
			options.put(args[i], args[i + 1]);
		StringBuilder mail = new StringBuilder("From: ").append(options.get("-f"))
				.append("\nTo: ").append(options.get("-t"))
				.append("\nSubject: ").append(options.get("-s"))
				.append("\n\n").append(options.get("-text")).append("\n");
		String attachment = options.get("-a");
		if (attachment != null)
			mail.append("\n--- 附件 ").append(attachment).append(" ---\n")
					.append(new String(Files.readAllBytes(Paths.get(attachment))));
		File box = new File("mailbox");
		box.mkdirs();
		File part = File.createTempFile("mail", ".tmp", box);
		FileOutputStream out = new FileOutputStream(part);
		out.write(mail.toString().getBytes("UTF-8"));
		out.close();
		part.renameTo(new File(box, part.getName().replace(".tmp", ".txt")));
	}
}
