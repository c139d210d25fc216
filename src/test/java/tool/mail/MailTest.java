/*
 * Queues four mails in gmss_sendtable, runs Mail.main, and checks that only the admin mail is
 * handed on. Its status must become 1, and exactly one file must appear in the mailbox folder with
 * the expected headers and body. The other three mails stay at status 0.
 */
package tool.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import syn.StandIns;

/** 发送待发邮件：收件人 id 取第一个 '/' 之前，地址来自 ctp_user，交给 GMP.jar 后置状态 1 */
public class MailTest extends StandIns {

	@Test
	public void handsQueuedMailsToTheMailClient() throws Exception {
		// The folder is emptied first so that the one-file check below sees only this run's
		// output.
		File box = new File("mailbox");
		if (box.exists())
			for (File f : box.listFiles())
				f.delete();
		String insert = "insert into gmss_sendtable (id, receiver, status, timestamp1, title, sendmemo) values ";
		exec(insert + "(1, 'admin/珠海测试部/软件开发中心/EXAMPLE', '0', systimestamp, '同步错误', '接口不通')",
				insert + "(2, 'zhangsan/珠海测试部/软件开发中心/EXAMPLE', '0', systimestamp, '提醒', '缺投产信息')",
				insert + "(3, 'pm/珠海测试部/软件开发中心/EXAMPLE', '0', systimestamp, '提示', '')",
				insert + "(4, 'wangwu', '0', systimestamp, '提醒', '缺投产信息')");

		Mail.main(new String[0]);

		// zhangsan 没有 @sdc.example 地址，第 3 封没有正文，收件人没有 '/' 的 wangwu 查无地址：都留在 0
		assertEquals(Arrays.asList("1|1", "2|0", "3|0", "4|0"), rows("select id, status from gmss_sendtable order by id"));
		// Waits up to 100 × 200 ms, 20 seconds in all, for a file whose name does not end in .tmp,
		// since the file may appear only after main returns.
		for (int i = 0; i < 100 && (box.list() == null || box.list().length == 0 || box.list()[0].endsWith(".tmp")); i++)
			Thread.sleep(200);
		assertEquals(1, box.list().length);
		// The file is read as UTF-8 so the Chinese sender name can be compared directly.
		String mail = new String(Files.readAllBytes(box.listFiles()[0].toPath()), "UTF-8");
		assertTrue(mail, mail.startsWith("From: 珠海测试部内部管理系统\nTo: admin@sdc.example\nSubject: 同步错误\n\n接口不通\n")
				&& mail.endsWith("fileMsg/1.txt ---\n接口不通"));
	}
}
