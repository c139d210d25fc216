/*
 * Seeds three projects and two old pdm_plan rows, runs PlanDate, and checks the leaf tasks it
 * writes along with their optype. It then runs again with a new sync id and the services stopped,
 * and checks that the existing rows are left unchanged.
 */
package tool.plan;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import stub.Hosts;
import syn.StandIns;
import syn.SynBasic;

/** PDM 计划时间点写入 pdm_plan（静态模糊匹配、系统测试精确匹配，只要叶子任务） */
public class PlanDateTest extends StandIns {

	@Test
	public void upsertsLeafTasksAndDeletesUnstampedRows() throws Exception {
		// Project 3003 shares task Z20120124 but belongs to 合并项目, so it must be skipped. T100 is
		// found again and must be updated with optype U. T999 is not found and must be deleted.
		exec("insert into ctp_pm_projectinfo (project_id, project_name, status, task_num, version)"
				+ " values (3001, '核心系统改造', '新建', 'Z20120124', '2012年3月份版本')",
				"insert into ctp_pm_projectinfo (project_id, project_name, status, task_num, version)"
						+ " values (3002, '自助设备升级', '新建', 'Z20110465', '2012年3月份版本')",
				"insert into ctp_pm_projectinfo (project_id, project_name, status, task_num, version)"
						+ " values (3003, '合并小项目', '新建', 'Z20120124', '合并项目')",
				"insert into pdm_plan (project_id, name, pdm_id, begindate, enddate, syn_id)"
						+ " values (3001, '系统测试', 'T100', '2011-01-01', '2011-02-01', 0)",
				"insert into pdm_plan (project_id, name, pdm_id, begindate, enddate, syn_id)"
						+ " values (3001, '静态', 'T999', '2011-01-01', '2011-02-01', 0)");

		PlanDate.main(new String[0]);

		// T110 有子任务、T112 缺结束日期，都不写；T999 本次没有，删掉；合并项目不同步
		assertEquals(Arrays.asList(
				"3001|系统测试|T100|2012-02-03|2012-03-15|系统测试|U",
				"3001|静态|T111|2012-01-10|2012-01-16|静态测试-代码走查|I",
				"3002|系统测试|S200|2012-02-10|2012-03-20|系统测试|I"),
				rows("select project_id, name, pdm_id, begindate, enddate, begintask, optype from pdm_plan"
						+ " where project_id>3000 order by project_id, pdm_id"));

		// 下一次运行（新的同步序号）取不到 PDM 计划时，已有的时间点原样保留
		List<String> kept = rows("select * from pdm_plan order by project_id, pdm_id");
		// Setting SynId back to 0 makes the second run take a new sync id, as a separate run
		// would.
		SynBasic.SynId = 0;
		// With the services down, no PDM plans come back. The rows from the first run must then
		// stay as they were instead of being deleted as unstamped.
		Hosts.stopServices();
		PlanDate.main(new String[0]);
		assertEquals(kept, rows("select * from pdm_plan order by project_id, pdm_id"));
	}
}
