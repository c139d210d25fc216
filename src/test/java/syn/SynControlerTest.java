/*
 * Runs SynControler.main once and then checks every table it fills. All three step rows must end
 * with status 0 and today's date. The test also checks the versions, applications and projects
 * that were added, how project applications are split and costed, and the notice mails queued for
 * pm.
 */
package syn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import syn.main.SynControler;

/** 整体同步（版本、应用、项目） */
public class SynControlerTest extends StandIns {

	@Test
	public void fullSyncWritesEachStepAndCommits() throws Exception {
		SynControler.main(new String[0]);

		// Comparing with SynBasic.getToday keeps the step-date check correct whatever day the test
		// runs.
		String today = SynBasic.getToday();
		// Ordering by step_name puts the rows in alphabetical order, so application comes before
		// projectinfo and version.
		assertEquals(Arrays.asList("SYN_APPLICATION|0|" + today, "SYN_PROJECTINFO|0|" + today, "SYN_VERSION|0|" + today),
				rows("select step_name, status, lastupdatedate from rpm_syn_steps order by step_name"));

		// 版本：废弃的版本不要；月份、待定、其他三种命名；每个版本一条参数、每个在用应用一条标杆
		assertEquals(Arrays.asList("2012年3月份版本", "待定", "2012年5月"),
				rows("select version_name from ams_version where version_id>1 order by version_id"));
		// One version parameter is expected for each of the three version names checked above.
		assertEquals("3", one("select count(*) from ctp_pm_parameter where parm_type='version'"));
		// CBS has ddpole 0 and dspole 5.5 here. Later, the CBS split rows get s_oribugnum 2.53 =
		// 46×5.5/100. Their workpoint 46 = 40 points × (120/120 project function points) + 5
		// Delphi points × 1.2.
		assertEquals("1|2012年3月份版本|CBS|核心银行系统|0|5.5", one("select appl_id, version, ename, cname, ddpole, dspole from ams_vapplication"
				+ " where version='2012年3月份版本' order by appl_id"));
		// Six benchmark rows in all are expected across the three versions.
		assertEquals("6", one("select count(*) from ams_vapplication"));

		// 应用：已有的 CBS 不重复
		assertEquals(Arrays.asList("CBS", "GL", "CRM", "PAY"),
				rows("select engname_rpm from ctp_pm_application where appl_id<>2 order by appl_id"));

		// 项目：只要珠海测试部（主测或协测）且未暂停的项目，第二页的 Z20120204 也在；阶段取最后一个有点数的；
		// 接口给 null 的列（Z20120124 的协测部门、Z20110465 的合并项目号）不影响同步
		assertEquals(Arrays.asList(
				"Z20120124|2012年3月份版本|预算|120|10|2012-02-09|2012-03-09|2012-03-12",
				"Z20110465|2012年3月份版本|决算|200|10|2012-02-13|2012-03-16|null",
				"Z20120203|合并项目|概算|30|0|null|null|null",
				"Z20120204|待定|估算|50|0|null|null|null"),
				rows("select task_num, version, workpoint_sourse, proj_function_fp, proj_delphi_fp,"
						+ " to_char(sys_test_begin,'yyyy-mm-dd'), to_char(report_date,'yyyy-mm-dd'),"
						+ " to_char(lastversion_date,'yyyy-mm-dd') from ctp_pm_projectinfo where project_id>3000 order by project_id"));

		// 应用按测试团队比例拆分，状态 2 的应用不要；再折算功能点、算缺陷标杆
		assertEquals(Arrays.asList(
				"CBS:核心银行系统|测试一组|40|5|46|2.53",
				"CBS:核心银行系统|测试二组|40|5|46|2.53",
				"ATM:自助设备系统|测试三组|40|0|40|2.2"),
				rows("select a.projappl_name, a.testteam, a.ori_fp, a.ori_dp, a.workpoint, a.s_oribugnum"
						+ " from ctp_pm_projappl a, ctp_pm_projectinfo p where a.project_id=p.project_id"
						+ " and p.task_num='Z20120124' order by a.projappl_id"));

		// The pm mails are joined into one string so that a single contains check covers all of
		// them. The same string is the failure message.
		String mails = rows("select sendmemo from gmss_sendtable where receiver like 'pm/%' order by id").toString();
		assertTrue(mails, mails.contains("新增版本信息[数量:3]") && mails.contains("新增应用信息[数量:3]"));
	}
}
