/*
 * Runs the SEAS application sync and checks each ctp_pm_application row in appl_id order,
 * including the parsed test and development departments. It also checks the single pm mail that
 * lists the three new applications.
 */
package syn.seas;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import syn.StandIns;

/** SEAS 应用同步，测试部门、测试方式与开发部门从文字中解析 */
public class SynSeasAppTest extends StandIns {

	@Test
	public void addsNewApplicationsWithParsedDepartments() throws Exception {
		SynSeasApp.main(new String[0]);

		// CBS 已有不重复；CRM 的“测试部”太靠后、开发部门含数据中心；PAY 的开发部门含 %；OLD 早于同步日期
		assertEquals(Arrays.asList(
				"CBS:核心银行系统|按应用|珠海测试部|软件开发一部",
				"ATM:自助设备系统|按应用|珠海测试部|软件开发二部",
				"GL:总账系统|按项目|珠海测试部|软件开发二部",
				"CRM:客户关系管理|按应用|null|null",
				"PAY:支付系统|按应用|一部测试部|null"),
				rows("select appl_name, appl_sort, test_dept, dev_dept from ctp_pm_application order by appl_id"));
		// Each entry ends with ';', three spaces and a newline, the same separator that MailerTest
		// splits on. The date prefix comes from SynBasic.getToday.
		assertEquals("【" + syn.SynBasic.getToday() + "】新增应用信息[数量:3]   \nGL:总账系统;   \nCRM:客户关系管理;   \nPAY:支付系统;   \n",
				one("select sendmemo from gmss_sendtable where receiver like 'pm/%'"));
	}
}
