/*
 * First calls getVersions from 2010-01-01 directly and checks the names in order, with no mail
 * queued. Then it stops the Hosts services and runs main, which must leave one committed admin
 * mail saying the PDM call failed.
 */
package syn.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stub.Hosts;
import syn.StandIns;
import syn.zhcs.Version;

/** 检查 PDM 版本接口；接口不通时记日志并给系统管理员发邮件 */
public class SynPdmVersionTest extends StandIns {

	@Test
	public void fetchesVersionsAndMailsTheAdminWhenPdmIsDown() throws Exception {
		SynPdmVersion sync = new SynPdmVersion();
		List<String> names = new ArrayList<String>();
		for (Object version : sync.getVersions("2010-01-01"))
			names.add(((Version) version).versionName);
		assertEquals("[2012年3月份版本, 待定, 2012年5月, 2010年12月份版本]", names.toString());
		// Counting mails before the outage makes sure the admin mail read later comes from the
		// failing run alone.
		assertEquals("0", one("select count(*) from gmss_sendtable"));

		Hosts.stopServices();
		// 主程序结束时关闭连接（即提交），失败邮件才会留下
		SynPdmVersion.main(new String[0]);
		String mail = one("select receiver || ':' || sendmemo from gmss_sendtable");
		assertTrue(mail, mail.equals("admin/珠海测试部/软件开发中心/EXAMPLE:从PDM接口获取数据失败"));
	}
}
