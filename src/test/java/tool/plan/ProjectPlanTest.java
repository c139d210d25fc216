/*
 * Seeds two projects in 2012年3月份版本, runs ProjectPlan, and opens the workbook it writes under
 * ./结果文件, named with the version and today's date. It checks every row of the first sheet and one
 * row of the third sheet.
 */
package tool.plan;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import syn.StandIns;
import syn.SynBasic;

/** 按 conf/planTool.xls 导出各版本项目的计划任务，每个关键字一页 */
public class ProjectPlanTest extends StandIns {

	@Test
	public void exportsOneRowPerTaskLeavingOutExcludedOnes() throws Exception {
		// Only 3001 gets a pm_testmanager row, so 3002's test-group column is empty in the export.
		exec("insert into ctp_pm_projectinfo (project_id, project_name, task_num, version, test_dept)"
				+ " values (3001, '核心系统改造', 'Z20120124', '2012年3月份版本', '珠海测试部')",
				"insert into ctp_pm_projectinfo (project_id, project_name, task_num, version, test_dept)"
						+ " values (3002, '自助设备升级', 'Z20110465', '2012年3月份版本', '北京测试部')",
				"insert into pm_testmanager (project_id, testgroup, dept) values (3001, '测试一组', '珠海测试部')");

		ProjectPlan.main(new String[0]);

		// The file name is built with SynBasic.getToday, so the test must run on the same day that
		// ProjectPlan writes the file.
		HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(
				"./结果文件/项目计划[2012年3月份版本](" + SynBasic.getToday() + ").xls"));
		// 关键字“系统测试”排除“计划|方案”
		assertEquals(Arrays.asList(
				"核心系统改造|Z20120124|测试一组|核心系统改造|系统测试|2012-02-01|2012-03-12",
				"核心系统改造|Z20120124|测试一组|系统测试|系统测试执行|2012-02-06|2012-03-05",
				"核心系统改造|Z20120124|测试一组|系统测试|系统测试报告|2012-03-06|2012-03-09",
				"自助设备升级|Z20110465||自助设备升级|系统测试|2012-02-10|2012-03-20",
				"自助设备升级|Z20110465||系统测试|系统测试执行|2012-02-13|2012-03-15",
				"自助设备升级|Z20110465||系统测试|系统测试报告|2012-03-16|"), cells(wb.getSheetAt(0)));
		// 没有“静态”任务的项目单独一行
		assertEquals("自助设备升级|Z20110465|", cells(wb.getSheetAt(2)).get(3));
	}

	/**
	 * Reads every row after header row 0 and joins its cells with '|'. Each cell must hold text,
	 * since getRichStringCellValue throws on a numeric cell. A missing row in the middle would
	 * fail with NullPointerException.
	 */
	static List<String> cells(HSSFSheet sheet) {
		List<String> rows = new ArrayList<String>();
		for (int r = 1; r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			StringBuilder text = new StringBuilder();
			// getLastCellNum is one past the last index: with 7 cells it is 7, so getCell(7) is
			// null and the null check ends the loop.
			for (short c = 0; c <= row.getLastCellNum() && row.getCell(c) != null; c++)
				text.append(c > 0 ? "|" : "").append(row.getCell(c).getRichStringCellValue().getString());
			rows.add(text.toString());
		}
		return rows;
	}
}
