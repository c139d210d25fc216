/*
 * Runs the old PDM project sync twice for Z20110465. The first run must create project 3001 with
 * its test departments, one milestone and one dptool_sq row, split its applications between test
 * teams, and mail pm. The test then edits the version and the application rows by hand. The second
 * run must restore the version, bring the application rows back to four, and mail the version
 * change and the added and removed applications.
 */
package syn.pdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import syn.StandIns;
import syn.SynBasic;

/** 旧流程，Z20110465 在 Java 里建项目与应用，先新增、再更新 */
public class SynPdmProjectOldTest extends StandIns {

	@Test
	public void addsTheProjectThenUpdatesItWithChangeMails() throws Exception {
		SynPdmProject_old20120320.main(new String[0]);

		// 总功能点 200 + 德尔菲 10 × 折算率 1.2；本部只算测试二组那一行（97.2）
		assertEquals("3001|新建|决算|212|97.2|210|2012-02-13|2012-03-16|null",
				one("select project_id, status, workpoint_sourse, workpoint, dept_workpoint, proj_app_fp,"
						+ " to_char(sys_test_begin,'yyyy-mm-dd'), to_char(report_date,'yyyy-mm-dd'),"
						+ " to_char(lastversion_date,'yyyy-mm-dd') from ctp_pm_projectinfo where project_id=3001"));
		// Type 1 rows come before type 2 rows. Within the same type, rows keep their insert order
		// through H2's _rowid_.
		assertEquals(Arrays.asList("北京测试部|1", "珠海测试部|2", "上海测试部|2"),
				rows("select dept, type from pm_testmanager where project_id=3001 order by type, _rowid_"));
		assertEquals("1|1", one("select (select count(*) from riskms_milestone where project_id=3001),"
				+ " (select count(*) from dptool_sq where project_id=3001) from dual"));
		// 珠海测试部由应用的测试组（测试二组）替换；按比例拆分并注明
		assertEquals(Arrays.asList(
				"ATM:自助设备系统|测试二组|90|6|97.2|60.0%",
				"ATM:自助设备系统|北京测试部|60|4|64.8|40.0%",
				"CBS:核心银行系统|null|50|0|50|null"),
				rows("select projappl_name, testteam, ori_fp, ori_dp, workpoint, remarks from ctp_pm_projappl where project_id=3001 order by projappl_id"));
		// In the rows checked above, ATM's points are split 60:40: 90 and 6 against 60 and 4. Each
		// workpoint adds 1.2 per Delphi point, so 90 + 6×1.2 = 97.2 and 60 + 4×1.2 = 64.8. Here
		// the pm mail must count one new project and name it.
		String added = one("select sendmemo from gmss_sendtable where receiver like 'pm/%'");
		assertTrue(added, added.contains("新增项目信息[数量:1]") && added.contains("自助设备升级;"));

		// 版本改了、少了一行应用、多了一行别的应用：再同步时更新并发邮件
		exec("update ctp_pm_projectinfo set version='2011年12月份版本' where project_id=3001",
				"delete from ctp_pm_projappl where testteam='北京测试部'",
				"insert into ctp_pm_projappl (projappl_id, project_id, appl_id, dev_dept, testteam, ori_fp, syn_id)"
						+ " values (99, 3001, 1, '软件开发三部', '测试四组', 10, 0)");
		// 上次 main 结束时关了邮件对象；同一 JVM 再跑 main 前置空，由构造函数重建
		SynBasic.mail_sys = null;
		// Both mail objects are cleared, not only mail_sys. Otherwise the second main would reuse
		// one that the first run closed.
		SynBasic.mail_admin = null;
		SynPdmProject_old20120320.main(new String[0]);

		// The second run must put back the PDM version, undoing the manual change to 2011年12月份版本.
		assertEquals("2012年3月份版本", one("select version from ctp_pm_projectinfo where project_id=3001"));
		assertEquals("4", one("select count(*) from ctp_pm_projappl where project_id=3001"));
		// Mails from both runs are read together. The checks look for the version-change notice
		// and for both the added and the removed application lists.
		String mails = rows("select sendmemo from gmss_sendtable where receiver like 'pm/%' order by id").toString();
		assertTrue(mails, mails.contains("计划版本发生变更，新版本:[2012年3月份版本]")
				&& mails.contains("新增如下应用信息，请及时进行核对调整\nATM:自助设备系统 北京测试部;")
				&& mails.contains("删除如下应用信息，请及时进行核对调整\nCBS:核心银行系统 软件开发三部 测试四组;"));
	}
}
