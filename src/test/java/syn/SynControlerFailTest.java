/*
 * Checks that a full SynControler run stops at the first step that fails. Renaming ams_version
 * makes the version step fail, so it is recorded with status 3. The other two steps stay at status
 * 1 with date 2011-01-01, no new applications or projects are written, and an error mail to admin
 * is committed.
 */
package syn;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import syn.main.SynControler;

/** 整体同步出错：失败的步骤记 3，后面的步骤不再执行；状态与错误邮件随即提交 */
public class SynControlerFailTest extends StandIns {

	@Test
	public void aFailingStepStopsTheRun() throws Exception {
		exec("alter table ams_version rename to ams_version_gone");

		SynControler.main(new String[0]);

		assertEquals(Arrays.asList("SYN_APPLICATION|1|2011-01-01", "SYN_PROJECTINFO|1|2011-01-01", "SYN_VERSION|3|2011-01-01"),
				rows("select step_name, status, lastupdatedate from rpm_syn_steps order by step_name"));
		assertEquals("0|0", one("select (select count(*) from ctp_pm_application where appl_id>2),"
				+ " (select count(*) from ctp_pm_projectinfo where project_id>3000) from dual"));
		assertEquals("admin/珠海测试部/软件开发中心/EXAMPLE|更新版本信息出错", one("select receiver, sendmemo from gmss_sendtable"));
	}
}
