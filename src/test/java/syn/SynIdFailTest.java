/*
 * Checks that dropping the sequence behind the sync id does not stop SynSeasApp. The three new
 * applications must still be added, and the admin's mail must be the notice that fetching the sync
 * id failed.
 */
package syn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import syn.seas.SynSeasApp;

/** 取同步序号失败：第一次构造时还没有系统邮件对象，只记日志；之后的构造再取时报给系统管理员，同步照常进行 */
public class SynIdFailTest extends StandIns {

	@Test
	public void aFailingSyncIdDoesNotStopTheRun() throws Exception {
		exec("drop sequence ctp_pm_sq_rpmsyn");

		SynSeasApp.main(new String[0]);

		assertEquals("3", one("select count(*) from ctp_pm_application where appl_id>2"));
		String mail = one("select receiver || ':' || sendmemo from gmss_sendtable where receiver like 'admin/%'");
		assertTrue(mail, "admin/珠海测试部/软件开发中心/EXAMPLE:获取本次同步序号失败".equals(mail));
	}
}
