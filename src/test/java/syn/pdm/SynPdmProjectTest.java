/*
 * Runs the procedure-based single-project sync twice for Z20120124. The second run must find the
 * same project 3001 and update its three application rows instead of adding new ones.
 */
package syn.pdm;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import syn.StandIns;

/** 单个项目 Z20120124 经存储过程同步；结束时关闭连接（即提交） */
public class SynPdmProjectTest extends StandIns {

	@Test
	public void singleProjectIsWrittenThroughTheProcedures() throws Exception {
		SynPdmProject.main(new String[0]);
		// 再同步一次：同一项目号取回同一项目，应用行更新而不重复
		SynPdmProject.main(new String[0]);

		assertEquals(Arrays.asList("3001|核心系统改造|新建|预算|2012-02-09"),
				rows("select project_id, project_name, status, workpoint_sourse, to_char(sys_test_begin,'yyyy-mm-dd')"
						+ " from ctp_pm_projectinfo where project_id>3000"));
		// 46 = 40 function points at rate 120/120 plus 5 Delphi points × 1.2. 测试三组 has no Delphi
		// points, so its workpoint stays 40.
		assertEquals(Arrays.asList("测试一组|40|5|46", "测试二组|40|5|46", "测试三组|40|0|40"),
				rows("select testteam, ori_fp, ori_dp, workpoint from ctp_pm_projappl where project_id=3001 order by projappl_id"));
	}
}
