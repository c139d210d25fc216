/*
 * Helpers shared by the sync classes: team test, bug-target arithmetic and quote escaping.
 */
package syn.zhcs;

import syn.SynBasic;

public class ZhcsBasic extends SynBasic {
	public static boolean isTestByZhcs(String testDepartment) {
		if (testDepartment == null
				|| "".equals(testDepartment))
			return false;
		// This is a substring test against the quoted list.
		if ("'测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部'"
				.indexOf(testDepartment) > -1)
			return true;
		return false;
	}

	public static double getBugNumberTarget(double functionPoint,
			double BugNumberStandard) {
		// For example, 200 points at 5.5 give 11.0.
		return functionPoint * BugNumberStandard / 100;
	}

	// 转义SQL字符串常量中的单引号，null原样返回
	static String escapeSql(String value) {
		if (value == null)
			return null;
		// For example, a'b becomes a''b.
		return value.replace("'", "''");
	}
}
