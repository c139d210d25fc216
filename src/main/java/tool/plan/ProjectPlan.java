/*
 * Exports project plan tasks into Excel workbooks, one file per version. main opens the database
 * connection, reads the versions, the export type and the keyword rules from the first sheet of
 * ./conf/planTool.xls, and exports each version in turn before closing the connection. For a
 * version, the project list is chosen by the type and each keyword fills one sheet of a template
 * workbook. Each sheet row holds a project, its test group and one task from the plan web service.
 * createZhcsConn must run before any export because every query uses zhcsConn, and the static
 * logger is set by the constructor.
 */
package tool.plan;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import syn.pdm.PlanTask;
import syn.util.ConfReader;
import syn.util.DBConn;
import syn.util.DbUtil;
import syn.util.LoggerCreater;
import syn.zhcs.Project;

public class ProjectPlan {
	Connection zhcsConn;
	/**
	 * Loaded when each instance is created; createZhcsConn and the url field read their settings
	 * from it.
	 */
	Hashtable confs = new ConfReader().getConfigParam("./conf/conf.ini", LoggerCreater.getLogger("SynRpmLogger"));

	public static void main(String[] args) throws IOException {
		ProjectPlan pp = new ProjectPlan();
		pp.createZhcsConn();
		ArrayList<String> versions = ProjectPlan.readVersions();
		// The type is read from a single cell and applies to every version in this run.
		String expType = ProjectPlan.readType();
		ArrayList<String> keyWords = ProjectPlan.readKeyWords();
		logger.info("导出分类:"+expType);
		for (int i = 0; i < versions.size(); i++) {
			String version = versions.get(i);
			pp.exportPlanByVersion(version, expType, keyWords);
		}
		pp.closeZhcsConn();
	}

	public ProjectPlan() {
		// logger is static, so only the first constructed instance assigns it; the static read
		// methods log nothing and can run before it.
		if (logger == null)
			logger = LoggerCreater.getLogger("SynRpmLogger");
	}

	/**
	 * 读入版本配置
	 */
	public static ArrayList<String> readVersions() throws IOException {
		String fileName = "./conf/planTool.xls";
		FileInputStream fileIn = new FileInputStream(fileName);
		POIFSFileSystem fs = new POIFSFileSystem(fileIn);
		fileIn.close();
		HSSFWorkbook wb = new HSSFWorkbook(fs);
		HSSFSheet sheet = wb.getSheetAt(0);
		int maxRowNum = sheet.getLastRowNum();
		// Row 0 is a header; data starts at row 1. With getLastRowNum 3, the loop reads rows 1, 2
		// and 3 at most.
		int rowIndex = 1;
		ArrayList<String> versions = new ArrayList<String>();
		for (int i = 0; i < maxRowNum; i++) {
			HSSFRow row = sheet.getRow(rowIndex++);
			if (row == null)
				break;
			HSSFCell cell0 = row.getCell((short) 0);
			// The first row with no column 0 cell ends the list, so a gap hides every version
			// below it.
			if (cell0 == null)
				break;
			String version = cell0.getStringCellValue();
			versions.add(version);
		}
		return versions;
	}

	public static ArrayList<String> readKeyWords() throws IOException {
		String fileName = "./conf/planTool.xls";
		FileInputStream fileIn = new FileInputStream(fileName);
		POIFSFileSystem fs = new POIFSFileSystem(fileIn);
		fileIn.close();
		HSSFWorkbook wb = new HSSFWorkbook(fs);
		HSSFSheet sheet = wb.getSheetAt(0);
		int maxRowNum = sheet.getLastRowNum();
		int rowIndex = 1;
		ArrayList<String> keyWords = new ArrayList<String>();
		for (int i = 0; i < maxRowNum; i++) {
			HSSFRow row = sheet.getRow(rowIndex++);
			if (row == null)
				break;
			// Column 2 holds the search keyword and column 3 optional exclusion words. This list
			// stops at its own first blank, so its length can differ from the version list.
			HSSFCell keyWordCell = row.getCell((short) 2);
			HSSFCell delWordsCell = row.getCell((short) 3);
			if (keyWordCell == null)
				break;
			String keyWord = "";
			if (delWordsCell != null) {
				// Packs both cells into one string for getKeyWord and getDelWords, for example "A"
				// and "x|y" become "A$x|y".
				keyWord = keyWordCell.getStringCellValue() + "$"
						+ delWordsCell.getStringCellValue();
			} else {
				keyWord = keyWordCell.getStringCellValue();
			}
			keyWords.add(keyWord);
		}
		return keyWords;
	}

	public static String readType() throws IOException {
		String fileName = "./conf/planTool.xls";
		FileInputStream fileIn = new FileInputStream(fileName);
		POIFSFileSystem fs = new POIFSFileSystem(fileIn);
		fileIn.close();
		HSSFWorkbook wb = new HSSFWorkbook(fs);
		HSSFSheet sheet = wb.getSheetAt(0);
		HSSFRow row = sheet.getRow(1);
		// Reads row 1, column 1. A missing cell yields the default, which getProjectNosByVersion
		// treats as no department filter.
		HSSFCell typeCell = row.getCell((short) 1);
		if (typeCell != null)
			return typeCell.getStringCellValue();
		return "全部";
	}

	public void exportPlanByVersion(String version, String expType,
			ArrayList<String> keyWords) throws IOException {
		logger.debug("导出[" + version + "]数据，开始");
		ArrayList projects = getProjectNosByVersion(version, expType);
		// 查询项目出错（null）时不导出这个版本
		if (projects == null)
			return;
		exportPlan(projects, version, keyWords);
		logger.debug("导出[" + version + "]数据，完成");
	}

	private void exportPlan(ArrayList projects, String nameMark,
			ArrayList<String> keyWords) throws IOException {
		String fileName = "./conf/项目计划时间点模板.xls";
		FileInputStream fileIn = new FileInputStream(fileName);
		POIFSFileSystem fs = new POIFSFileSystem(fileIn);
		fileIn.close();
		// The template must contain at least one sheet per keyword, because keyword k writes into
		// sheet k.
		HSSFWorkbook wb = new HSSFWorkbook(fs);
		for (int k = 0; k < keyWords.size(); k++) {
			String allWord = keyWords.get(k);
			String keyWord = getKeyWord(allWord);
			ArrayList<String> delWords = getDelWords(allWord);
			HSSFSheet sheet = wb.getSheetAt(k);
			// Starts at 1 on every sheet so the template's row 0 is kept.
			int rowIndex = 1;
			for (int i = 0; i < projects.size(); i++) {
				Project project = (Project) projects.get(i);
				// Queried again for each keyword, since the project loop runs inside the keyword
				// loop.
				String mainTestGroup = getMainTestGroup(project.zhcsProjectId);
				ArrayList tasks = getTask(project.no, keyWord);
				if (tasks.size() > 0) {

					for (int j = 0; j < tasks.size(); j++) {
						PlanTask planTask = (PlanTask) tasks.get(j);
						int continueFlag = 0;
						if (planTask.name != null) {
							for (int d = 0; d < delWords.size(); d++) {
								String delWord = delWords.get(d);
								// indexOf gives a substring match, so any exclusion word appearing
								// anywhere in the task name drops that task.
								if (planTask.name.indexOf(delWord) > -1) {
									continueFlag = 1;
									break;
								}
							}
						} else {
							// Tasks without a name are always skipped.
							continueFlag = 1;
						}

						if (continueFlag == 0) {
							HSSFRow row = sheet.createRow(rowIndex++);
							HSSFCell cell0 = row.createCell((short) 0);
							HSSFCell cell1 = row.createCell((short) 1);
							HSSFCell cell2 = row.createCell((short) 2);
							HSSFCell cell3 = row.createCell((short) 3);
							HSSFCell cell4 = row.createCell((short) 4);
							HSSFCell cell5 = row.createCell((short) 5);
							HSSFCell cell6 = row.createCell((short) 6);
							cell0.setEncoding(HSSFCell.ENCODING_UTF_16);
							cell0.setCellValue(project.name);
							cell1.setCellValue(project.no);
							cell2.setEncoding(HSSFCell.ENCODING_UTF_16);
							cell2.setCellValue(mainTestGroup);
							cell3.setEncoding(HSSFCell.ENCODING_UTF_16);
							cell3.setCellValue(planTask.parentName);
							cell4.setEncoding(HSSFCell.ENCODING_UTF_16);
							cell4.setCellValue(planTask.name);
							cell5.setCellValue(planTask.latestBaseLineStart);
							cell6.setCellValue(planTask.latestBaseLineFinish);
						}
					}
				} else {
					// A project with no tasks still gets a row with only name, number and test
					// group. A project whose tasks are all excluded gets no row at all.
					HSSFRow row = sheet.createRow(rowIndex++);
					HSSFCell cell0 = row.createCell((short) 0);
					HSSFCell cell1 = row.createCell((short) 1);
					HSSFCell cell2 = row.createCell((short) 2);
					cell0.setEncoding(HSSFCell.ENCODING_UTF_16);
					cell0.setCellValue(project.name);
					cell1.setCellValue(project.no);
					cell2.setEncoding(HSSFCell.ENCODING_UTF_16);
					cell2.setCellValue(mainTestGroup);
				}
			}
		}
		// FileOutputStream does not create folders, so the output folder must exist. A second run
		// on the same day for the same version overwrites the file.
		FileOutputStream fileOut = new FileOutputStream("./结果文件/项目计划["
				+ nameMark + "](" + getToday() + ").xls");
		wb.write(fileOut);
		fileOut.close();
	}

	private String getKeyWord(String word) {
		if (word.indexOf("$") != -1)
			return word.substring(0, word.indexOf("$"));
		return word;
	}

	private ArrayList<String> getDelWords(String word) {
		ArrayList<String> delWords = new ArrayList<String>();
		if (word.indexOf("$") != -1) {
			// Everything after the first $ is split on a literal pipe, and empty pieces are
			// dropped. For example, "A$x||y" gives ["x", "y"], and "A" alone gives an empty list.
			String delWord = word.substring(word.indexOf("$") + 1);
			String[] words = delWord.split("\\|");
			for (int i = 0; i < words.length; i++) {
				if (!"".equals(words[i]) && words[i] != null) {
					delWords.add(words[i]);
				}
			}
			return delWords;
		} else {
			return delWords;
		}
	}

	private ArrayList getProjectNosByVersion(String version, String type) {
		String sql;
		// A lead type selects projects of the fixed test department. A support type selects
		// projects of any other department. Any other value keeps every project of the version.
		if ("牵头".equals(type)) {
			sql = "select task_num,project_name,project_id from ctp.ctp_pm_projectinfo where version=?"
					+ " and test_dept='珠海测试部'";
		} else if ("配合".equals(type)) {
			sql = "select task_num,project_name,project_id from ctp.ctp_pm_projectinfo where version=?"
					+ " and test_dept!='珠海测试部'";
		} else {
			sql = "select task_num,project_name,project_id from ctp.ctp_pm_projectinfo where version=?";
		}
		return getProjectList(sql, version);
	}

	private ArrayList getProjectList(String sql, String version) {
		ArrayList projects = new ArrayList();
		PreparedStatement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.prepareStatement(sql);
			System.out.println(sql);
			sm.setString(1, version);
			rs = sm.executeQuery();
			while (rs.next()) {
				String projectNo = rs.getString("task_num");
				String projectName = rs.getString("project_name");
				long projectId = rs.getLong("project_id");

				Project project = new Project();
				project.name = projectName;
				project.no = projectNo;
				project.zhcsProjectId = projectId;
				projects.add(project);
			}
		} catch (SQLException e) {
			logger.error(e);
			// Unlike the status query, a failure here returns null, which makes
			// exportPlanByVersion skip the version.
			return null;
		} finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closeStatement(sm, "");
		}

		return projects;

	}

	public static Logger logger = null;

	private void createZhcsConn() {
		try {
			DBConn dbconn = new DBConn();
			System.out.println("使用生产环境");
			dbconn.setDBHost((String) confs.get("DBIP"));
			dbconn.setSID((String) confs.get("DBNAME"));
			dbconn.setuserID((String) confs.get("DBUSER"));
			dbconn.setpassword((String) confs.get("DBPASSWORD"));

			zhcsConn = dbconn.conn();
			// Autocommit is turned off, but this class only reads. If the connection fails, the
			// error is logged and zhcsConn stays null.
			zhcsConn.setAutoCommit(false);
			logger.info("建立内管数据库连接。");
		} catch (Exception e) {
			logger.error("建立内管数据库连接失败", e);
		}
	}

	private void closeZhcsConn() {
		try {
			zhcsConn.close();
			logger.info("关闭数据连接");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private String getMainTestGroup(long projectId) {
		String sql = "select testgroup from ctp.pm_testmanager where project_id="
				+ projectId
				+ " and dept='珠海测试部' and testgroup in ('测试一组','测试二组','测试三组','技术部')";
		Statement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			// Only the first row is used. With several matching groups and no ORDER BY, the one
			// chosen is not fixed.
			if (rs.next()) {
				return rs.getString("testgroup");
			} else {
				// An empty string means the project has none of the four listed groups, or the
				// query failed.
				return "";
			}
		} catch (SQLException e) {
			logger.error(e);
			return "";
		} finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closeStatement(sm, "");
		}
	}

	/**
	 * 从PDM接口获取项目计划信息
	 * 
	 * @param projectNo
	 *            项目编号
	 * @param taskName
	 *            任务名称
	 * @return 项目计划信息
	 */
	private ArrayList getTask(String projectNo, String taskName) {
		logger.debug("getTask[projectNo=" + projectNo + ",taskName=" + taskName
				+ "]");
		Service service = new Service();
		Call call;
		ArrayList<PlanTask> planTasks = new ArrayList<PlanTask>();
		try {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(this
					.getWebServiceUrl("QueryProjectPlanInfo"));
			call.setOperation("getProjectPlanInfo");
			call.addParameter("beginPage",
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.addParameter("projectNo",
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.addParameter("taskName",
					org.apache.axis.encoding.XMLType.SOAP_STRING,
					ParameterMode.IN);

			call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_MAP,
					Map.class);
			call.setUseSOAPAction(true);
			// 调用web service，得到返回结果

			Map records = (Map) call.invoke(new Object[] { "0", projectNo,
					taskName });

			// This service read uses the LATEST_BL_START and LATEST_BL_FINISH fields and stores no
			// id or parent id. On an exception it returns the tasks collected so far instead of
			// null, so exportPlan can always call size().
			for (int i = 1; i < records.size(); i++) {
				Map record = (Map) records.get(i);
				String name = record.get("ELEMENT_NAME").toString();
				String parentName = record.get("PARENT_NAME").toString();
				String latestBaseLineStart = record.get("LATEST_BL_START")
						.toString();
				String latestBaseLineFinish = record.get("LATEST_BL_FINISH")
						.toString();
				PlanTask planTask = new PlanTask();
				planTask.name = name;
				planTask.parentName = parentName;
				planTask.latestBaseLineStart = latestBaseLineStart;
				planTask.latestBaseLineFinish = latestBaseLineFinish;
				planTasks.add(planTask);
			}
		} catch (Exception e) {
			logger.error("从PDM接口获取数据失败", e);
		}

		return planTasks;

	}

	String url = "http://" + confs.get("PDMHOST") + "/bank/pdms/services/className?wsdl";

	public String getWebServiceUrl(String className) {
		return url.replaceFirst("className", className);
	}

	private static String getToday() {
		// Formats the current date in the default time zone, for example 2020-01-31, for the
		// output file name.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date());
	}

}
