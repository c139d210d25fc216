/*
 * Sends lists through SynBasic.mail_admin, commits, and reads back the queued mails to check how
 * they are split. Two hundred short messages must fill several mails, each later one marked as
 * continued and each within 2500 GBK bytes. One 3000-character message must be cut by characters
 * across three mails, with the message after it intact.
 */
package syn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import syn.StandIns;
import syn.SynBasic;
import syn.zhcs.ZhcsBasic;

/** 提醒邮件按 2500 个 GBK 字节分封，后续的标“(续)” */
public class MailerTest extends StandIns {

	@Test
	public void longListsAreSplitIntoMailsOf2500GbkBytes() throws Exception {
		// Only the construction matters here; the sends below rely on SynBasic.mail_admin being
		// set afterwards.
		new ZhcsBasic();
		ArrayList<String> msgs = new ArrayList<String>();
		for (int i = 0; i < 200; i++)
			msgs.add("项目" + i + ":核心系统改造");
		SynBasic.mail_admin.send("新增项目信息", msgs);
		SynBasic.commit("");

		List<String> memos = rows("select sendmemo from gmss_sendtable order by id");
		assertTrue(memos.toString(), memos.size() > 1);
		for (int i = 0; i < memos.size(); i++) {
			String memo = memos.get(i);
			assertTrue(memo, i == 0 || memo.contains("[数量:200](续)"));
			assertTrue(memo, i == memos.size() - 1 || memo.endsWith(";   \n   \n(未完待续)"));
			// After the continuation footer is removed, a mail may run one separator past 2500
			// bytes.
			assertTrue(memo, memo.replace("   \n(未完待续)", "").getBytes("GBK").length <= 2500 + ";   \n".length());
		}
		String last = memos.get(memos.size() - 1);
		assertTrue(last, last.endsWith("项目198:核心系统改造;   \n项目199:核心系统改造;   \n"));

		// 一条比一封信还长的消息分到几封里，按字符截开，后面的消息照常跟上
		exec("delete from gmss_sendtable");
		StringBuilder longMsg = new StringBuilder("A");
		for (int i = 0; i < 3000; i++)
			longMsg.append("测");
		msgs.clear();
		msgs.add(longMsg.toString());
		msgs.add("结束");
		SynBasic.mail_admin.send("新增项目信息", msgs);
		SynBasic.commit("");

		memos = rows("select sendmemo from gmss_sendtable order by id");
		StringBuilder text = new StringBuilder();
		for (String memo : memos) {
			// 3000 × 测 take 6000 GBK bytes, so with headers they need three mails of at most 2500
			// bytes each.
			assertTrue(memo, memo.replace("   \n(未完待续)", "").getBytes("GBK").length <= 2500);
			// Each mail's header, up to the first separator, is dropped and its footer removed, so
			// joining the bodies should rebuild the original text.
			text.append(memo.substring(memo.indexOf("   \n") + 4).replace("   \n(未完待续)", ""));
		}
		assertEquals(3, memos.size());
		// A mail cut inside the long message ends in a separator before the next run of 测, so
		// those separators are removed before comparing.
		assertEquals(longMsg + ";   \n结束;   \n", text.toString().replace(";   \n" + "测", "测"));
	}
}
