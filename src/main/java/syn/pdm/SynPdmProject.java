/*
 * Pulls project records from a PDM SOAP service and writes the projects tested by 珠海测试部 into the
 * local database through stored procedures in CTP_PCKG_PMS. syn pages through every project
 * changed since the last recorded sync time, and synSingelProject fetches one project by its
 * number. Both paths filter each record, build a Project, derive three dates from plan tasks and
 * pick a function-point stage, then call UPDATE_PROJECTINFO. Unless that update throws or returns
 * code -1, fillApp then writes the project's applications and sendMail runs CHECK_CHANGE. Every
 * database call shares the inherited zhcsConn, the dbowner schema prefix and the SynId, and the
 * sync steps catch and log their own failures instead of throwing them to the caller.
 */
package syn.pdm;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

import syn.zhcs.Project;
import syn.zhcs.ProjectApp;

/**
 * 同步项目信息
 * 【目前，只同步由珠海测试部负责测试的项目】
 * 如果主测试部门不是珠海测试部，则看协助测试部门；
 * 如果主测试部门、协助测试部门都不是珠海测试部，则此项目不同步
 */
public class SynPdmProject extends SynPdmBasic {

	/**
	 * Set to true only by synSingelProject and never reset. It turns on debug logging of each raw
	 * record in synSingleProject and fillApp, so a later syn() on the same instance also logs app
	 * records.
	 */
	boolean isSingleSyn = false;

	/**
	 * Runs a one-off sync of a single fixed project number, then calls the static close inherited
	 * from the base class.
	 */
	public static void main(String[] args) throws ParseException {
		SynPdmProject sp = new SynPdmProject();
		sp.synSingelProject("Z20120124");
		// 关闭时提交（Oracle 驱动在关闭时提交），提醒邮件才会留下
		close("关闭数据库连接");
	}


	/**
	 * 同步所有项目
	 */
	public void syn() {
		// The list that synProjects returns is ignored; the work happens inside getProjects as
		// each record is read.
		logger.info("【项目信息更新检查开始】");
		synProjects();
		logger.info("【项目信息更新检查结束】");
	}

	/**
	 * 同步单个项目
	 */
	public void synSingelProject(String no) {
		// This must be set before synSingleProject runs, because that method and fillApp read it
		// to decide whether to log whole records.
		isSingleSyn = true;
		logger.info("【项目信息更新检查开始】");
		synSingleProject(no);
		logger.info("【项目信息更新检查结束】");
	}

	/**
	 * 同步所有信息
	 */
	private ArrayList synProjects() {

		// The value stored under the key SYN_PROJECTINFO is passed unchanged as the recTime
		// argument, so the service decides which projects count as changed since then.
		String lastUpdateDate = getLastUpdateDate("SYN_PROJECTINFO");
		return getProjects(lastUpdateDate);
	}


	/**
	 * 根据时间获取要同步的项目信息
	 * @param lastUpdateDate	// 上次同步时间
	 */
	private ArrayList getProjects(String lastUpdateDate) {
		// Pages through getProjectInfoByRecTime and fully processes each qualifying record before
		// it asks for the next page. That processing is the update procedure, then fillApp, then
		// sendMail, so a failure partway leaves the earlier projects already written.
		Service service = new Service();
		ArrayList projects = new ArrayList();
		try {
			// Pages are numbered from 0 and sent as a string in beginPage. The loop has no fixed
			// limit and ends only when a page comes back with no data rows or an exception is
			// thrown.
			int pageNumber = 0;
			while (true) {
				// A new Call is built for every page, with the same endpoint, operation and
				// parameters each time.
				Call call = (Call) service.createCall();
				call.setTargetEndpointAddress(getWebServiceUrl(
						"QueryProjectInfo"));

				call.setOperation("getProjectInfoByRecTime");
				call.addParameter("beginPage", XMLType.SOAP_STRING,
						ParameterMode.IN);
				call.addParameter("recTime", XMLType.SOAP_STRING,
						ParameterMode.IN);
				call.setReturnType(XMLType.SOAP_MAP, Map.class);
				call.setUseSOAPAction(true);

				// The result is read as a Map keyed by row index. records.get(i) boxes i to an
				// Integer, so row 0 holds the column names and rows 1 to size-1 hold the data.
				Map records = (Map) call.invoke(new Object[] {
						pageNumber + "", lastUpdateDate });

				// 第一行为列名，所以返回的集合中至少有一行数据才能拆单，即大小至少为2
				if (records.size() <= 1) {
					// A page with only the header row, or an empty map, marks the end of the data.
					// For example, if page 3 returns a size of 1, pages 0 to 2 were processed and
					// the loop stops.
					break;
				}

				// Starts at 1 to skip the header row at index 0.
				for (int i = 1; i < records.size(); i++) {
					Map record = (Map) records
							.get(i);
					// A missing or null column is read as null, which the code below accepts.
					String no = (String) record.get("PROJECT_NO");
					String merge_no = (String) record.get("MERGE_PROJECTNO");
					String name = (String) record.get("PROJECT_NAME");
					String version = (String) record.get("PROJECT_VERSION");

					// 增加项目的中文名
					String no_zh = (String) record.get("PROJECTNO_ZH");
					String name_zh = (String) record.get("PROJECTNAME_ZH");
					String status = (String) record.get("PROJECT_STATE");
					String level = (String) record.get("TASK_DEGREE");
					String mainDevDept = (String) record.get("MAIN_DEVDEP");
					String mainTestDept = (String) record.get("MAIN_TESTDEP");
					String coTestDept = (String) record.get("CO_TEST_DEP");
					String mergeProjectNo = (String) record.get("MERGE_PROJECTNO");
					String functionPoint0 = (String) record.get("DEV_FP_0");
					String functionPoint1 = (String) record.get("DEV_FP_1");
					String functionPoint2 = (String) record.get("DEV_FP_2");
					String functionPoint3 = (String) record.get("DEV_FP_3");
					String delphi0 = (String) record.get("FPD_0");
					String delphi1 = (String) record.get("FPD_1");
					String delphi2 = (String) record.get("FPD_2");
					String delphi3 = (String) record.get("FPD_3");
					logger.debug(no);

					// Both department values are matched by substring, so a list of several
					// departments in one string still matches.
					boolean isTestByZhcs = isMainOrCoTestByZhcs(mainTestDept,coTestDept);
					// 主测试部门或协助测试部门为珠海，并且状态不为“暂停”时更新
					if(isTestByZhcs && (status==null||status.indexOf("暂停")<=-1)) {

						// The Project is built from the record; the three date fields below each
						// need one extra call to the plan service.
						Project project = new Project();
						project.no = no;
						project.name = name;
						// 处理当前版本
						project.version = convertVersion(version, merge_no);
						//赋值中文信息
						project.no_zh = no_zh;
						project.name_zh = name_zh;
						project.status = status;
						project.level = level;
						project.mainDevDept = mainDevDept;
						project.mainTestDept = mainTestDept;
						project.coTestDepts = coTestDeptTransform(coTestDept);
						project.mergeProjectNo = mergeProjectNo;

						// For 普通项目 and 小型项目 this can throw ParseException, which leaves both the
						// record loop and the paging loop.
						project.systemTestBeginDate = getSystemTestBeginDate(no,level);
						project.systemTestReportDate = getSystemTestReportDate(no);
						project.lastVersionDate = getLastVersionDate(no);

						// Stages are tried from 3 down to 0, and the first one whose function
						// point plus Delphi value is above zero wins. For example, if stage 3 sums
						// to 0 and stage 2 has functionPoint 120 and delphi 0, pgjd becomes 预算 and
						// functionPoint becomes 120. If no stage is positive, pgjd and the two
						// point fields are left as the new Project holds them. fillApp later uses
						// pgjd to choose the matching per-app columns.
						if ((toFloatValue(functionPoint3) + toFloatValue(delphi3)) > 0.0f) {
							project.pgjd = "决算";
							project.functionPoint = toFloatValue(functionPoint3);
							project.delphiFunctionPoint = delphiToFunctionPoint(toFloatValue(delphi3));
						} else if ((toFloatValue(functionPoint2) + toFloatValue(delphi2)) > 0.0f) {
							project.pgjd = "预算";
							project.functionPoint = toFloatValue(functionPoint2);
							project.delphiFunctionPoint =delphiToFunctionPoint(toFloatValue(delphi2));
						} else if ((toFloatValue(functionPoint1) + toFloatValue(delphi1)) > 0.0f) {
							project.pgjd = "概算";
							project.functionPoint = toFloatValue(functionPoint1);
							project.delphiFunctionPoint = delphiToFunctionPoint(toFloatValue(delphi1));
						} else if ((toFloatValue(functionPoint0) + toFloatValue(delphi0)) > 0.0f) {
							project.pgjd = "估算";
							project.functionPoint = toFloatValue(functionPoint0);
							project.delphiFunctionPoint = delphiToFunctionPoint(toFloatValue(delphi0));
						}

						CallableStatement proc = null;
						try {
							// The statement is prepared before the project id is looked up, so the
							// finally block closes it on every path out of this block, including
							// the continue when the id lookup fails.
							proc = zhcsConn
									.prepareCall("{ call "
											+ dbowner
											+ "CTP_PCKG_PMS.UPDATE_PROJECTINFO(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) }");
								// The id is kept on the project because fillApp and sendMail key
								// all their calls on it. -1 (the lookup failed) skips the project.
								long projectId = project.getZhcsProjectId(no);
								if (projectId == -1) continue;
								project.zhcsProjectId = projectId;
								// Parameters 1 to 15 are inputs. Parameter 8 takes the raw co-test
								// string as received, not the list from coTestDeptTransform, and
								// the two point values are sent as their string forms.
								proc.setString(1, projectId + "");
								proc.setString(2, name);
								proc.setString(3, no_zh);
								proc.setString(4, no);
								proc.setString(5, project.version);
								proc.setString(6, mainDevDept);
								proc.setString(7, mainTestDept);
								proc.setString(8, coTestDept);
								proc.setString(9, project.pgjd);
								proc.setString(10, project.systemTestBeginDate);
								proc.setString(11, project.systemTestReportDate);
								proc.setString(12, project.lastVersionDate);
								proc.setString(13, project.delphiFunctionPoint + "");
								proc.setString(14, project.functionPoint + "");
								// SynId tags this write; the same value is passed to
								// UPDATE_PROJAPPL and CLEAR_PROJAPPL in fillApp.
								proc.setString(15, SynId + "");
								proc.registerOutParameter(16, java.sql.Types.VARCHAR);
								proc.registerOutParameter(17, java.sql.Types.VARCHAR);
								proc.execute();
								// Only the code -1 counts as failure. Any other value, including
								// null, lets the project go on to fillApp and sendMail.
								String retCode = proc.getString(16);
								String retMsg = proc.getString(17);
								if ("-1".equals(retCode)) {
									logger.debug(retCode);
									logger.debug(retMsg);
									mail_sys.send(new StringBuilder("更新项目[")
											.append(no).append(":").append(name)
											.append("]失败:").append(retMsg)
											.toString());
									continue;
								}
						} catch (SQLException e) {
							// A failed update is logged and mailed, and skips fillApp and sendMail
							// for this project.
							error("更新项目[" + no + ":" + name + "]失败", e);
							continue;
						} finally {
							if (proc != null) {
								proc.close();
							}
						}

						// 填充项目的应用信息
						fillApp(project);
						// Runs after fillApp, so CHECK_CHANGE sees the project row and its app
						// rows as written in this pass.
						sendMail(project.zhcsProjectId);
					}

				}
				// Advances even when no record on the page qualified, because filtering does not
				// change the paging.
				pageNumber ++;
			}
		} catch (Exception e) {
			// Any exception ends the whole paging loop, and later pages and projects are not
			// synced. Causes include a ParseException from the begin date.
			error("从PDM接口获取数据失败", e);
		}
		return projects;
	}

	/**
	 * 同步单个项目信息
	 * @param  no 待更新的项目编号
	 */
	private ArrayList synSingleProject (String no) {
		// Fetches a single page, page 0, of getProjectInfoByProNo for one project number and runs
		// each data row through the same filter, build, update and fill steps as getProjects.
		logger.debug("获取单个项目,项目编号:["+no+"]");
		ArrayList projects = new ArrayList();
		Service service = new Service();

		try {
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(getWebServiceUrl(
					"QueryProjectInfo"));

			call.setOperation("getProjectInfoByProNo");
			call.addParameter("beginPage", XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.addParameter("projectNo", XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.setReturnType(XMLType.SOAP_MAP, Map.class);
			call.setUseSOAPAction(true);

			// There is no end-of-data check as in getProjects: with only the header row the loop
			// below does not run, and a null result would throw inside the outer try and be
			// logged.
			Map records = (Map) call.invoke(new Object[] {
					"0", no });

			// 第一行为列名，数据从第二行开始
			for (int i = 1; i < records.size(); i++) {
				Map record = (Map) records
						.get(i);
				String merge_no = (String) record.get("MERGE_PROJECTNO");
				String name = (String) record.get("PROJECT_NAME");
				String version = (String) record.get("PROJECT_VERSION");

				// 增加项目的中文名
				String no_zh = (String) record.get("PROJECTNO_ZH");
				String name_zh = (String) record.get("PROJECTNAME_ZH");
				String status = (String) record.get("PROJECT_STATE");
				String level = (String) record.get("TASK_DEGREE");
				String mainDevDept = (String) record.get("MAIN_DEVDEP");
				String mainTestDept = (String) record.get("MAIN_TESTDEP");
				String coTestDept = (String) record.get("CO_TEST_DEP");
				String mergeProjectNo = (String) record.get("MERGE_PROJECTNO");
				String functionPoint0 = (String) record.get("DEV_FP_0");
				String functionPoint1 = (String) record.get("DEV_FP_1");
				String functionPoint2 = (String) record.get("DEV_FP_2");
				String functionPoint3 = (String) record.get("DEV_FP_3");
				String delphi0 = (String) record.get("FPD_0");
				String delphi1 = (String) record.get("FPD_1");
				String delphi2 = (String) record.get("FPD_2");
				String delphi3 = (String) record.get("FPD_3");

				boolean isTestByZhcs = isMainOrCoTestByZhcs(mainTestDept,coTestDept);

				// Logs the whole raw record, including every column, only when this instance was
				// used through synSingelProject.
				if (isSingleSyn) {
					logger.debug(record.toString());
				}

				// 主测试部门或协助测试部门为珠海，并且状态不为“暂停”时更新
				if(isTestByZhcs && (status==null||status.indexOf("暂停")<=-1)) {

					Project project = new Project();
					// The project number comes from the method argument rather than the PROJECT_NO
					// column, so every row returned for this number writes to the same project.
					project.no = no;
					project.name = name;
					// 处理当前版本
					project.version = convertVersion(version, merge_no);
					//赋值中文信息
					project.no_zh = no_zh;
					project.name_zh = name_zh;
					project.status = status;
					project.level = level;
					project.mainDevDept = mainDevDept;
					project.mainTestDept = mainTestDept;
					project.coTestDepts = coTestDeptTransform(coTestDept);
					project.mergeProjectNo = mergeProjectNo;
					// As in getProjects, a ParseException here ends the whole method through the
					// outer catch.
					project.systemTestBeginDate = getSystemTestBeginDate(no,level);
					project.systemTestReportDate = getSystemTestReportDate(no);
					project.lastVersionDate = getLastVersionDate(no);

					if ((toFloatValue(functionPoint3) + toFloatValue(delphi3)) > 0.0f) {
						project.pgjd = "决算";
						project.functionPoint = toFloatValue(functionPoint3);
						project.delphiFunctionPoint = delphiToFunctionPoint(toFloatValue(delphi3));
					} else if ((toFloatValue(functionPoint2) + toFloatValue(delphi2)) > 0.0f) {
						project.pgjd = "预算";
						project.functionPoint = toFloatValue(functionPoint2);
						project.delphiFunctionPoint =delphiToFunctionPoint(toFloatValue(delphi2));
					} else if ((toFloatValue(functionPoint1) + toFloatValue(delphi1)) > 0.0f) {
						project.pgjd = "概算";
						project.functionPoint = toFloatValue(functionPoint1);
						project.delphiFunctionPoint = delphiToFunctionPoint(toFloatValue(delphi1));
					} else if ((toFloatValue(functionPoint0) + toFloatValue(delphi0)) > 0.0f) {
						project.pgjd = "估算";
						project.functionPoint = toFloatValue(functionPoint0);
						project.delphiFunctionPoint = delphiToFunctionPoint(toFloatValue(delphi0));
					}

					/**更新项目信息*/
					CallableStatement proc = null;
					try {
						proc = zhcsConn
								.prepareCall("{ call "
										+ dbowner
										+ "CTP_PCKG_PMS.UPDATE_PROJECTINFO(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) }");
						// This uses the local getProjectId, which gives -1 if the lookup call
						// throws (0 if the procedure gives no id); either skips the project.
						long projectId = getProjectId(no);
						if (projectId <= 0) continue;
						project.zhcsProjectId = projectId;
						proc.setString(1, projectId + "");
						proc.setString(2, name);
						proc.setString(3, no_zh);
						proc.setString(4, no);
						proc.setString(5, project.version);
						proc.setString(6, mainDevDept);
						proc.setString(7, mainTestDept);
						proc.setString(8, coTestDept);
						proc.setString(9, project.pgjd);
						proc.setString(10, project.systemTestBeginDate);
						proc.setString(11, project.systemTestReportDate);
						proc.setString(12, project.lastVersionDate);
						proc.setString(13, project.delphiFunctionPoint + "");
						proc.setString(14, project.functionPoint + "");
						proc.setString(15, SynId + "");
						proc.registerOutParameter(16, java.sql.Types.VARCHAR);
						proc.registerOutParameter(17, java.sql.Types.VARCHAR);
						proc.execute();
						String retCode = proc.getString(16);
						String retMsg = proc.getString(17);

						// As in getProjects, a -1 is mailed and skips fillApp and sendMail.
						logger.debug("project.zhcsProjectId:"+project.zhcsProjectId);
						logger.debug("retCode:"+retCode);
						logger.debug("retMsg:"+retMsg);
						if ("-1".equals(retCode)) {
							mail_sys.send(new StringBuilder("更新项目[").append(no).append(":").append(name)
									.append("]失败:").append(retMsg).toString());
							continue;
						}
					} catch (SQLException e) {
						error("更新项目[" + no + ":" + name + "]失败", e);
						continue;
					} finally {
						if (proc != null) {
							proc.close();
						}
					}


					/**填充项目的应用信息*/
					fillApp(project);
					/***发邮件*/
					this.sendMail(project.zhcsProjectId);
				}
			}
		} catch (Exception e) {
			error("从PDM接口获取数据失败", e);
		}
		return projects;
	}

	/**
	 * 项目信息更新后发邮件
	 * @param projectId
	 */
	private void sendMail(long projectId) {
		// Calls CHECK_CHANGE for the project and only logs its two outputs. An SQLException is
		// printed and not rethrown, so the sync carries on with the next project.
		CallableStatement proc = null;
		try {
			proc = zhcsConn
					.prepareCall("{ call "
							+ dbowner
							+ "CTP_PCKG_PMS.CHECK_CHANGE(?,?,?) }");
			proc.setString(1, projectId + "");
			proc.registerOutParameter(2, java.sql.Types.VARCHAR);
			proc.registerOutParameter(3, java.sql.Types.VARCHAR);
			proc.execute();
			String retCode = proc.getString(2);
			String retMsg = proc.getString(3);

			logger.debug("projectId:"+projectId);
			logger.debug("retCode:"+retCode);
			logger.debug("retMsg:"+retMsg);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (proc != null) {
				try {
					proc.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The main department is checked first and the co-test department only when the main one does
	 * not match. Either match gives true. For example, a main department of another city with a
	 * co-test string containing 珠海测试部 gives true, and null for both gives false.
	 */
	private boolean isMainOrCoTestByZhcs(String mainTestDept,String coTestDept) {
		boolean isTestByZhcs=false;
		// 主测试部门为珠海测试部
		if(mainTestDept!=null && mainTestDept.indexOf("珠海测试部")>-1) {
			isTestByZhcs = true;
		} else if (coTestDept!=null && coTestDept.indexOf("珠海测试部")>-1) {
			// 主测试部门不是珠海测试部，则看协助测试是不是
			isTestByZhcs = true;
		}
		return isTestByZhcs;
	}

	/**
	 * 处理当前版本
	 * @param version
	 * @param merge_no
	 * @return
	 */
	private String convertVersion(String version, String merge_no) {
		// Results: a null version gives an empty string. A non-empty merge number gives 合并项目
		// whatever the version is. Otherwise a version containing 待定 is cut down to exactly 待定
		// (for example V2待定 gives 待定), and any other version is kept as it is.
		if (version!=null) {
			if (merge_no == null || "".equals(merge_no)) {
				if(version.indexOf("待定") > -1) {
					return "待定";
				} else {
					return version;
				}
			} else {
				return "合并项目";
			}
		} else {
			return "";
		}
	}

	/**
	 * 获取系统测试开始日期
	 * @param projectNo
	 * @return
	 * @throws ParseException
	 */
	private String getSystemTestBeginDate(String projectNo,String projectLevel) throws ParseException {

		// Only non-empty dates are adjusted. An empty string from the lookup is returned as it is
		// without being parsed, so no ParseException can come from a project that has no begin
		// date.
		String date = getSystemTestBeginDate(projectNo);
		if (date!=null && !"".equals(date)) {
			// Any other level, including null, keeps the base-line start date unchanged.
			if("普通项目".equals(projectLevel) || "小型项目".equals(projectLevel)) {
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				// DateFormat.parse(String) reads only as much of the text as the pattern needs,
				// and the result is formatted back with the same pattern. So a value that carries
				// a time after the date comes back as the shifted date alone.
				Date d1 = df.parse(date);// 定义起时间
				Calendar g = Calendar.getInstance();
				g.setTime(d1);
				// Calendar.add carries over month and year boundaries, so three days after the
				// last day of a month falls in the next month.
				g.add(Calendar.DATE, 3);// 增加3天
				Date d2 = g.getTime();
				date = df.format(d2);
			}
			logger.debug("SystemTestBeginDate="+date);
			return date;
		}
		return date;
	}
	private String getSystemTestBeginDate(String projectNo) {
		// Asks the plan service for tasks matching 系统测试 and returns the base-line start of the
		// first task that passes every check below, in the order the service returned them, or an
		// empty string when none passes.
		ArrayList planTasks = getTask(projectNo, "系统测试");
		for (int i = 0; i < planTasks.size(); i++) {
			PlanTask planTask = (PlanTask) planTasks.get(i);
			// Only tasks that sit under a 系统测试 parent are considered; a task whose own name
			// matches but whose parent does not is skipped.
			if (planTask.parentName.indexOf("系统测试") >= 0) {
				// Preparation and support tasks are excluded by keyword, so that only an actual
				// test-execution task supplies the begin date.
				if (planTask.name.indexOf("计划") > -1
						|| planTask.name.indexOf("方案") > -1
						|| planTask.name.indexOf("案例") > -1
						|| planTask.name.indexOf("讨论") > -1
						|| planTask.name.indexOf("问题") > -1
						|| planTask.name.indexOf("培训") > -1
						|| planTask.name.indexOf("修改") > -1
						|| planTask.name.indexOf("版本") > -1
						|| planTask.name.indexOf("设计") > -1
						|| planTask.name.indexOf("评审") > -1) {
					continue;
				}
				// A matching task with no start date is skipped rather than ending the search, so
				// a later task can still supply one.
				if (planTask.latestBaseLineStart == null || "".equals(planTask.latestBaseLineStart)) {
					continue;
				}
				return planTask.latestBaseLineStart;
			}
		}
		return "";
	}

	/**
	 * 获取系统测试报告完成日期
	 * @param projectNo
	 * @return
	 */
	private String getSystemTestReportDate(String projectNo) {
		// Returns the first 报告 task under a 系统测试 parent whose name has neither 性能 nor 准入. Its
		// base-line finish is preferred and its start is used only when the finish is empty. A
		// task with both empty is passed over.
		ArrayList planTasks = getTask(projectNo, "报告");
		for (int i = 0; i < planTasks.size(); i++) {
			PlanTask planTask = (PlanTask) planTasks.get(i);
			if (planTask.parentName.indexOf("系统测试") >= 0
					&& planTask.name.indexOf("性能") <= -1
					&& planTask.name.indexOf("准入") <= -1) {

				if (planTask.latestBaseLineFinish != null
						&& !"".equals(planTask.latestBaseLineFinish)) {
					logger.debug("SystemTestReportDate="+planTask.latestBaseLineFinish);
					return planTask.latestBaseLineFinish;
				} else if (planTask.latestBaseLineStart != null
						&& !"".equals(planTask.latestBaseLineStart)) {
					logger.debug("SystemTestReportDate="+planTask.latestBaseLineStart);
					return planTask.latestBaseLineStart;
				}
			}
		}
		logger.debug("SystemTestReportDate= ");
		return "";
	}

	/**
	 * 获取末次封版日期
	 * @param projectNo
	 * @return
	 */
	private String getLastVersionDate(String projectNo) {
		// Works like getSystemTestReportDate for 封版验证 tasks, but without name exclusions: the
		// first task under a 系统测试 parent with a non-empty finish or start wins, finish first.
		ArrayList planTasks = getTask(projectNo, "封版验证");
		for (int i = 0; i < planTasks.size(); i++) {
			PlanTask planTask = (PlanTask) planTasks.get(i);
			if (planTask.parentName.indexOf("系统测试") >= 0) {
				if (planTask.latestBaseLineFinish != null
						&& !"".equals(planTask.latestBaseLineFinish)) {
					return planTask.latestBaseLineFinish;
				} else if (planTask.latestBaseLineStart != null
						&& !"".equals(planTask.latestBaseLineStart)) {
					return planTask.latestBaseLineStart;
				}
			}
		}
		return "";
	}

	private ArrayList getTask(String projectNo, String taskName) {
		// Reads only page 0 of getProjectPlanInfo for the given project and task name and turns
		// each data row into a PlanTask.
		logger.debug("getTask[projectNo="+projectNo+",taskName="+taskName+"]");
		Service service = new Service();
		ArrayList planTasks = new ArrayList();
		try {
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(getWebServiceUrl(
					"QueryProjectPlanInfo"));
			call.setOperation("getProjectPlanInfo");
			call.addParameter("beginPage", XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.addParameter("projectNo", XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.addParameter("taskName", XMLType.SOAP_STRING,
					ParameterMode.IN);
			call.setReturnType(XMLType.SOAP_MAP, Map.class);
			call.setUseSOAPAction(true);

			Map records = (Map) call.invoke(new Object[] {
					"0", projectNo, taskName });

			// 将当前记录插入到对应的类集合中
			for (int i = 1; i < records.size(); i++) {
				Map record = (Map) records
						.get(i);
				// toString() is called on each column. A null or missing column throws here, the
				// catch below logs it, and the tasks collected before that row are still returned.
				String name = record.get("ELEMENT_NAME")
						.toString();
				String parentName = record.get("PARENT_NAME")
						.toString();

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
			// The callers only ever see a list, possibly empty or partial, so a service failure
			// shows up as an empty date rather than an error.
			error("从PDM接口获取数据失败", e);
		}
		return planTasks;
	}

	private ArrayList<String> coTestDeptTransform(String coTestDepts) {
		// Only the whole string is trimmed, not each piece, and empty pieces are dropped. For
		// example "A;B;" gives [A, B]. null (no co-test department) gives [].
		if (coTestDepts == null) coTestDepts = "";
		// The co-test list is built for project.coTestDepts only; the update procedure still
		// receives the raw string.
		String[] deptArray = coTestDepts.trim().split(";");

		ArrayList<String> coTestDeptList = new ArrayList<String>();

		for (int i = 0; i< deptArray.length; i++) {
			if (deptArray[i]==null||"".equals(deptArray[i])) {
				continue;
			}
			coTestDeptList.add(deptArray[i]);
		}
		return coTestDeptList;
	}

	/**
	 *
	 * @param testRateStr 【测试团队1:30%;测试团队2:20%;】
	 * @return AppTestRate 应用与测试团队对应比例
	 */
	private ArrayList getTestRate(String testRateStr) {
		// Splits a string of the form team:percent; into AppTestRate entries whose rate is the
		// percentage divided by 100. The rates are not checked to add up to 1.
		ArrayList<AppTestRate> testRates = new ArrayList<AppTestRate>();
		// No split given means one entry with an empty team name and rate 1.0, so the app's full
		// points go into a single row.
		if (testRateStr==null||"".equals(testRateStr)) {
			AppTestRate appTestRate = new AppTestRate();
			appTestRate.testDept = "";
			appTestRate.rate = 1.0;
			testRates.add(appTestRate);
			return testRates;
		}
		// The trailing semicolon in the documented format leaves an empty last piece, which is
		// skipped below.
		String[] deptArray = testRateStr.trim().split(";");

		for (int i = 0; i< deptArray.length; i++) {
			if (deptArray[i]==null||"".equals(deptArray[i])) {
				continue;
			}
			// 【测试团队1:30%;】
			int index = deptArray[i].indexOf(':');
			String dept = deptArray[i].substring(0,index);
			// The part after ':' has its last character removed, which is expected to be the
			// percent sign. For 测试团队1:30% the team is 测试团队1 and the number text is 30, giving rate
			// 0.3. A piece without ':' makes indexOf return -1, substring throws, and fillApp's
			// catch ends the rest of fillApp.
			double rate = toFloatValue(deptArray[i].substring(index + 1, deptArray[i].length() - 1)) / 100.0;

			AppTestRate appTestRate = new AppTestRate();
			appTestRate.testDept = dept;
			appTestRate.rate = rate;

			testRates.add(appTestRate);
		}
		return testRates;
	}

	/**
	 * 填充应用信息
	 * @param project
	 */
	private void fillApp(Project project) {
		// Reads page 0 of the project's app list, writes one UPDATE_PROJAPPL row for each app and
		// each test team, then runs CLEAR_PROJAPPL, CALCULATE_FP and CALCULATE_BUG in that order.
		// All of these calls are keyed on project.zhcsProjectId and SynId.
		logger.debug("fillApp[project.no="+project.no+"]");
		Service service = new Service();

		try {
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(getWebServiceUrl(
					"QueryProjectAppFPInfo"));
			call.setOperation("getProAppFPInfoByProNo");
			call.addParameter("beginPage", XMLType.SOAP_STRING,
                    ParameterMode.IN);
			call.addParameter("projectNo", XMLType.SOAP_STRING,
                    ParameterMode.IN);
			call.setReturnType(XMLType.SOAP_MAP, Map.class);
			call.setUseSOAPAction(true);

			// The app service is called with the PDM project number, while every database call
			// below uses the local project id.
			Map records = (Map) call.invoke(new Object[]{"0", project.no});

		    String devDept, testDept, appChsName, appEngName, status, devFp0, devFp1, devFp2, devFp3,
	      	  devDp0, devDp1, devDp2, devDp3;

	      	  // 第一行为列名，数据从第二行开始
	      	  for (int i = 1; i < records.size(); i++) {
	      		  Map record = (Map) records.get(i);
	      		  // These toString() calls throw on a missing or null column, and the outer catch
	      		  // then skips every remaining app and the three closing procedures.
	      		  devDept = record.get("DEV_DEP").toString();
	      		  testDept = record.get("TEST_DEP").toString();
	      		  appChsName = record.get("APP_CHNAME").toString();
	      		  appEngName = record.get("APP_SHORTNAME").toString();
	      		  status = record.get("PROJECT_APPSCALE_STATUS").toString();
	      		  logger.debug(appEngName+":"+appChsName);

	      		  // Because status comes from toString() it is never null here. Any status
	      		  // containing the character 2 is skipped.
	      		  if (status==null||status.indexOf("2")>-1) {
	      			  continue;
	      		  }

	      		  devFp0 = record.get("DEV_FP_0").toString();
	      		  devFp1 = record.get("DEV_FP_1").toString();
	      		  devFp2 = record.get("DEV_FP_2").toString();
	      		  devFp3 = record.get("DEV_FP_3").toString();

	      		  devDp0 = record.get("FPD_0").toString();
	      		  devDp1 = record.get("FPD_1").toString();
	      		  devDp2 = record.get("FPD_2").toString();
	      		  devDp3 = record.get("FPD_3").toString();
	      		  if (isSingleSyn) {
						logger.debug(record.toString());
					}
	      		  float appfp = 0.0f;
	      		  float appdp = 0.0f;
	      		  // The per-app columns used are the ones for the stage chosen for the whole
	      		  // project. If pgjd matches none of the four names, both values stay 0 and rows
	      		  // are still written with zero points.
	      		  if ("估算".equals(project.pgjd)) {
	      			  appfp = toFloatValue(devFp0);
	      			  appdp = toFloatValue(devDp0);
	      		  } else if ("概算".equals(project.pgjd)) {
	      			  appfp = toFloatValue(devFp1);
	      			  appdp = toFloatValue(devDp1);
	      		  } else if ("预算".equals(project.pgjd)) {
	      			  appfp = toFloatValue(devFp2);
	      			  appdp = toFloatValue(devDp2);
	      		  } else if ("决算".equals(project.pgjd)) {
	      			  appfp = toFloatValue(devFp3);
	      			  appdp = toFloatValue(devDp3);
	      		  }

	      		  // Only the Delphi value is converted here, matching how the project-level
	      		  // delphiFunctionPoint is derived.
	      		  appdp = delphiToFunctionPoint(appdp);

	      		  // One database row is written per team entry, so an app split 30% and 20% yields
	      		  // two rows for the same app.
	      		  ArrayList appTestRates = getTestRate(testDept);
	      		  for (int j = 0; j<appTestRates.size(); j++) {
	      			  AppTestRate appTestRate = (AppTestRate)appTestRates.get(j);
	      			  ProjectApp projectApp = new ProjectApp();
		      		  projectApp.appEngName = appEngName;
		      		  projectApp.devDept = devDept;
		      		  projectApp.testDept = appTestRate.testDept;

		      		  // Points are scaled by the team's share. For example, appfp 100 with rate
		      		  // 0.3 gives oriFp 30, and with the default rate 1.0 the full 100.
		      		  projectApp.oriFp = appfp * appTestRate.rate; //测试配比
		      		  projectApp.oriDp = appdp * appTestRate.rate;

		      		  // The note is set only when the share differs from 1 by more than 0.001,
		      		  // which avoids noting the default full share. The note is not passed to the
		      		  // procedure.
		      		  if (Math.abs(1.0 - appTestRate.rate) > 0.001) {
		      			  projectApp.notes = new StringBuilder()
		      			  .append(appTestRate.rate * 100).append("%")
		      			  .toString();
		      		  }

		      		  // 将值保存到DB中
		      		  CallableStatement proc = null;
		      		  try {
		      			  proc = zhcsConn
		      			  .prepareCall("{ call "
													+ dbowner
		      			  + "CTP_PCKG_PMS.UPDATE_PROJAPPL(?,?,?,?,?,?,?,?,?) }");
		      			  // Parameters 1 to 7 are inputs and 8 and 9 are outputs. The procedure's
		      			  // return code is only logged, so a rejected row does not stop the
		      			  // others.
		      			  proc.setString(1, project.zhcsProjectId + "");
		      			  proc.setString(2, appEngName);
		      			  proc.setString(3, devDept);
		      			  proc.setString(4, projectApp.testDept);
		      			  proc.setString(5, projectApp.oriFp + "");
		      			  proc.setString(6, projectApp.oriDp + "");
		      			  proc.setString(7, SynId + "");
		      			  proc.registerOutParameter(8, java.sql.Types.VARCHAR);
		      			  proc.registerOutParameter(9, java.sql.Types.VARCHAR);
		      			  proc.execute();
		      			  String retCode = proc.getString(8);
		      			  String retMsg = proc.getString(9);

		      			logger.debug("project.zhcsProjectId:"+project.zhcsProjectId);
		      			logger.debug("appEngName:"+appEngName);
		      			logger.debug("devDept:"+devDept);
		      			logger.debug("testDept:"+projectApp.testDept);
		      			logger.debug("retCode:"+retCode);
		      			logger.debug("retMsg:"+retMsg);
		      		  } catch (SQLException e) {
		      			  e.printStackTrace();
		      		  } finally {
		      			  if (proc != null) {
		      				proc.close();
		      			  }
		      		  }
	      		  }
	      	  }

				// Runs once after every app row has been written, passing the same SynId those
				// rows were written with.
				CallableStatement proc = null;
				try {
					proc = zhcsConn
							.prepareCall("{ call "
									+ dbowner
									+ "CTP_PCKG_PMS.CLEAR_PROJAPPL(?,?,?,?,?,?) }");
					proc.setString(1, project.zhcsProjectId + "");
					proc.setString(2, SynId + "");
					proc.registerOutParameter(3, java.sql.Types.VARCHAR);
					proc.registerOutParameter(4, java.sql.Types.VARCHAR);
					proc.registerOutParameter(5, java.sql.Types.VARCHAR);
					proc.registerOutParameter(6, java.sql.Types.VARCHAR);
					proc.execute();


					String retCode = proc.getString(3);
					String retMsg = proc.getString(4);
					// Output 5 is read with getInt even though it is registered as VARCHAR, so the
					// driver has to convert the text to a number.
					int clearCount = proc.getInt(5);
					String clearMsg = proc.getString(6);

					logger.debug("CLEAR_PROJAPPL");
					logger.debug("project.zhcsProjectId:"+project.zhcsProjectId);
					logger.debug("SynId:"+SynId);
					logger.debug("retCode:"+retCode);
					logger.debug("retMsg:"+retMsg);
					logger.debug("clearCount:"+clearCount);
					logger.debug("clearMsg:"+clearMsg);
					if ("-1".equals(retCode)) {
					} else {
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (proc != null) {
						proc.close();
					}
				}


				// The same proc variable is reused; it was closed in the previous finally and is
				// reassigned here before use.
				try {
					proc = zhcsConn
							.prepareCall("{ call "
									+ dbowner
									+ "CTP_PCKG_PMS.CALCULATE_FP(?,?,?) }");
					proc.setString(1, project.zhcsProjectId + "");
					proc.registerOutParameter(2, java.sql.Types.VARCHAR);
					proc.registerOutParameter(3, java.sql.Types.VARCHAR);
					proc.execute();

					String retCode = proc.getString(2);
					String retMsg = proc.getString(3);

					logger.debug("CALCULATE_FP");
					logger.debug("project.zhcsProjectId:"+project.zhcsProjectId);
					logger.debug("retCode:"+retCode);
					logger.debug("retMsg:"+retMsg);
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (proc != null) {
						proc.close();
					}
				}

				// Called after CALCULATE_FP. Each of the three closing calls catches its own
				// SQLException, so one failing does not stop the next.
				try {
					proc = zhcsConn
							.prepareCall("{ call "
									+ dbowner
									+ "CTP_PCKG_PMS.CALCULATE_BUG(?,?,?) }");
					proc.setString(1, project.zhcsProjectId + "");
					proc.registerOutParameter(2, java.sql.Types.VARCHAR);
					proc.registerOutParameter(3, java.sql.Types.VARCHAR);
					proc.execute();


					String retCode = proc.getString(2);
					String retMsg = proc.getString(3);

					logger.debug("CALCULATE_BUG");
					logger.debug("project.zhcsProjectId:"+project.zhcsProjectId);
					logger.debug("retCode:"+retCode);
					logger.debug("retMsg:"+retMsg);
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (proc != null) {
						proc.close();
					}
				}
		} catch (Exception e) {
			// Reached on service errors and on the runtime exceptions noted above; the project's
			// own update has already been written by then.
			error("从PDM接口获取数据失败", e);
		}

	}
	private long getProjectId(String taskNo) {
		// Looks up the local id for a project number through GET_PROJECT_ID. It starts at -1 so
		// that a failed prepare or execute returns -1.
		CallableStatement proc = null;
		long projectId=-1;
		try {
			proc = zhcsConn
					.prepareCall("{ call "
							+ dbowner
							+ "CTP_PCKG_PMS.GET_PROJECT_ID(?,?,?,?) }");
			// Parameter 1 is the project number. Parameters 2 to 4 are outputs: the return code,
			// the message and the id.
			proc.setString(1, taskNo);
			proc.registerOutParameter(2, java.sql.Types.VARCHAR);
			proc.registerOutParameter(3, java.sql.Types.VARCHAR);
			proc.registerOutParameter(4, java.sql.Types.VARCHAR);
			proc.execute();

			String retCode = proc.getString(2);
			String retMsg = proc.getString(3);
			// JDBC getLong returns 0 for an SQL NULL, so a project the procedure does not know
			// comes back as 0, not -1.
			projectId = proc.getLong(4);

			logger.debug("project.zhcsProjectId:"+taskNo);
			logger.debug("retCode:"+retCode);
			logger.debug("retMsg:"+retMsg);

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (proc != null) {
				try {
					proc.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// The return code is only logged and not checked here; callers decide from the id alone.
		return projectId;
	}

}
