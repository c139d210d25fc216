/*
 * Runs CmsAwake once and checks that only the two testers whose projects qualify get a reminder,
 * one each, in queue order.
 */
package tool.cms;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import syn.StandIns;

/** 当前版本里缺投产批次信息、系统测试已开始的项目，给各自的测试负责人一封提醒 */
public class CmsAwakeTest extends StandIns {

	@Test
	public void remindsEachTesterOfOwnProjectOnly() throws Exception {
		CmsAwake.main(new String[0]);

		// 项目丙系统测试未开始，项目丁的负责人无邮箱，项目戊信息齐全；关闭时提交
		assertEquals(Arrays.asList(
				"zhangsan/珠海测试部/软件开发中心/EXAMPLE|项目:[项目甲]有应用的投产批次信息不全，请及时补充，谢谢",
				"lisi/珠海测试部/软件开发中心/EXAMPLE|项目:[项目乙]有应用的投产批次信息不全，请及时补充，谢谢"),
				rows("select receiver, sendmemo from gmss_sendtable order by id"));
	}
}
