/*
 * Writes one project, filled from plan-import fields by the caller, into ctp_pm_projectinfo and
 * its side tables, or reconciles an existing one. addNewProject and updateProject follow the same
 * steps: resolve the project id, stamp it on every ProjectApp, write the project row, sort the
 * apps, write or reconcile the app rows, then let the ProjectApp static methods convert function
 * points and compute bug targets from the stored rows before committing. The update path also
 * mails admins when the version changes and when app rows are added or no longer carry the current
 * SynId. zhcsConn, dbowner, SynId and mail_admin are shared through ZhcsBasic.
 */
package syn.zhcs;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import syn.util.DbUtil;

public class Project extends ZhcsBasic {
	//从计划导入 起始
	public long zhcsProjectId;
	/**
	 * Stored in the workpoint_sourse column.
	 */
	public String pgjd = null;
	/**
	 * Task number; isNewProject and the no-argument getZhcsProjectId match it against
	 * ctp_pm_projectinfo.task_num.
	 */
	public String no = null;
	public String name = null;		
	public String version = null;
	/**
	 * Stored in the icbc_num column.
	 */
	public String no_zh = null;
	public String name_zh = null;	
	public String status = null;
	public String level = null;
	public String mainDevDept = null;
	public String mainTestDept = null;
	/**
	 * Each entry becomes a pm_testmanager row of type "2"; mainTestDept gets type "1".
	 */
	public ArrayList<String> coTestDepts = new ArrayList<String>();
	public String mergeProjectNo = null;
	public double functionPoint;
	public double delphiFunctionPoint;
	public String lastVersionDate = null;
	public String systemTestBeginDate = null;
	public String systemTestReportDate = null;
	/**
	 * Zero means "not fetched yet" to getDp2fpRate, so a rate of exactly zero is fetched again on
	 * every call.
	 */
	private double dp2fpRate = 0;
	
	//获取项目应用信息 起始
	ArrayList<ProjectApp> apps = new ArrayList<ProjectApp>();
	//获取项目应用信息 结束
	//从计划导入 结束
	
	public void addNewProject(){	
		// The null task number skips the lookup, so a new id always comes from CTP_PM_SQ_PROJID.
		// The id must be set before apps copy it. Apps are sorted before they are inserted.
		// Conversion and bug targets run last because they read the app rows stored under this id.
		// -1 (the query failed) adds nothing.
		zhcsProjectId = getZhcsProjectId(null);
		if (zhcsProjectId == -1) return;
		updateProjAppWithProjectId();
		insertNewProjectInfo();
		insertMainTestDept();
		insertCoTestDept();
		insertMileStone();
		insertDptoolSq();
		sortApps();
		insertProjectApp();
		convertFunctionPoint();
		caculateBugTarget();
		commit("提交数据库操作:新增项目["+name+"]");
	}
	
	/**
	 * Looks up the existing id by the task number in no, so a project row with that task_num
	 * should already exist; the app rows are reconciled before conversion so that the ProjectApp
	 * calculations see them.
	 */
	public void updateProject(){
		zhcsProjectId = getZhcsProjectId();
		updateProjAppWithProjectId();
		updateProjectInfo();
		sortApps();
		updateProjectApp();
		convertFunctionPoint();
		caculateBugTarget();
		commit("提交数据库操作:更新项目["+name+"]");
	}
	
	/**
	 * The order of adding does not matter, because sortApps reorders the list before the apps are
	 * written.
	 */
	public void addProjectApp(ProjectApp app){
		apps.add(app);
	}
	
	public void addCoTestDept(String testDept){
		coTestDepts.add(testDept);
	}
	
	/**
	 * With a non-null task number, an existing project_id is reused; if none is found (or the
	 * stored id is 0), an id is drawn from CTP_PM_SQ_PROJID. For example, taskNum null always
	 * gives the next sequence value. An SQLException returns -1.
	 */
	public long getZhcsProjectId(String taskNum) {
		Statement sm = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "select  "+dbowner+"CTP_PM_SQ_PROJID.Nextval projectId from dual";		
		long projectId = 0;
		try {
			sm = zhcsConn.createStatement();
			if (taskNum != null) {
				sql = "select project_id projectId from "+dbowner+"ctp_pm_projectinfo where task_num=?";
				ps = zhcsConn.prepareStatement(sql);
				ps.setString(1, taskNum);
				rs = ps.executeQuery();
				if (rs.next()) {
					projectId = rs.getLong("projectId");
					logger.debug("getOldProjectId="+projectId);
				}
				// The first result set is closed here because rs is reassigned to the sequence
				// query, and the finally block only closes the last one.
				rs.close();
			}

			if (projectId == 0) {
				sql = "select  "+dbowner+"CTP_PM_SQ_PROJID.Nextval projectId from dual";
				rs = sm.executeQuery(sql);
				if (rs.next()) {
					projectId = rs.getLong("projectId");
					logger.debug("getNewProjectId="+projectId);
				}
			}
			return projectId;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(ps,"");
			DbUtil.closeStatement(sm,"");
		}		
	}

	/**
	 * Unlike the overload, this only looks the id up and never draws from the sequence; no
	 * matching row or an SQL error gives -1.
	 */
	public long getZhcsProjectId() {
		PreparedStatement sm = null;
		ResultSet rs = null;
		String sql = "select  project_id from " + dbowner
				+ "ctp_pm_projectinfo t where task_num=?";
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, no);

			rs = sm.executeQuery();
			if (!rs.next())
				return -1;

			long projectId = rs.getLong("project_id");
			logger.debug("projectId="+projectId);
			return projectId;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm,"");
		}
	}
	
	/**
	 * Has to run once the id is known and before any app insert or update, so that each app
	 * carries this project's id.
	 */
	private void updateProjAppWithProjectId(){
		for (int i = 0; i < apps.size(); i++) {
			ProjectApp app = apps.get(i);
			app.zhcsProjectId = zhcsProjectId;
		}
	}
	
	/**
	 * 保存项目信息
	 */
	private void insertNewProjectInfo() {
		// The project id, SynId and the Java-computed workpoint are built into the SQL text. The
		// ten placeholders are bound in the order name, no_zh, no, version, mainDevDept,
		// mainTestDept, pgjd and the three yyyy-mm-dd dates. Example: functionPoint 100,
		// delphiFunctionPoint 20 and a rate of 0.5 give round(110.0,2).
		String sql = "insert into " + dbowner + "ctp_pm_projectinfo "
				+ "(project_id,project_name,status,"
				+ "icbc_num,task_num,version,coding_dept,test_dept,"
				+ "workpoint,workpoint_sourse,sys_test_begin,report_date,lastversion_date,"
				+ "proj_delphi_fp,proj_function_fp,record_date,syn_id) "
				+ "values(" 
				+ zhcsProjectId 
				+ ",?" 
				+ ",'新建'" 
				+ ",?" 
				+ ",?" 
				+ ",?" 
				+ ",?" 
				+ ",?"
				+ "," + "round(" + getTotalFp() + ",2)" 		//workpoint
				+ ",?" 							//workpoint_sourse		
				+ "," + "to_date(?,'yyyy-mm-dd')" 
				+ "," + "to_date(?,'yyyy-mm-dd')" 
				+ "," + "to_date(?,'yyyy-mm-dd')" 
				+ "," + "round(" + delphiFunctionPoint + ",2)" 
				+ "," + "round(" + functionPoint + ",2)" 
				+ ",sysdate,'" + SynId + "')";

		executePreparedUpdate("新增项目信息", sql, name, no_zh, no, version,
				mainDevDept, mainTestDept, pgjd, systemTestBeginDate,
				systemTestReportDate, lastVersionDate);
	}

	/**
	 * Binds every argument with setString at positions 1..n in the order given, and returns the
	 * affected row count. On SQLException it logs the SQL, reports through error and returns 0.
	 */
	private int executePreparedUpdate(String desc, String sql, String... params) {
		PreparedStatement ps = null;
		try {
			ps = zhcsConn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			return ps.executeUpdate();
		} catch (SQLException e) {
			logger.error(sql);
			error(desc, e);
			return 0;
		} finally {
			DbUtil.closeStatement(ps,"");
		}
	}

	// 更新新项目C2MS系统中项目信息到相应状态
	private void updateProjectInfo() {
		// A date is only written when its column is still empty and a new value is present, so
		// stored dates are never overwritten. The optional placeholders are appended to params in
		// the same order as their SQL fragments. Each fragment ends with a comma because syn_id
		// always follows.
		String updateSystemTestBeginDateStr = "";
		String updateSystemReportDateStr = "";
		String updateLastVersionDateStr = "";
		ArrayList<String> params = new ArrayList<String>();
		params.add(version);
		params.add(mainDevDept);
		params.add(mainTestDept);
		params.add(pgjd);
		//数据库表中的"系统测试计划提测日"为空且项目信息中的相应值不为空
		if (isEmptySystemTestBeginDate() && !isEmpty(systemTestBeginDate)) {
			updateSystemTestBeginDateStr = "sys_test_begin=to_date(?,'yyyy-mm-dd'),";
			params.add(systemTestBeginDate);
		}

		//数据库表中的"系统测试计划报告日"为空且项目信息中的相应值不为空
		if (isEmptySystemReportDate() && !isEmpty(systemTestReportDate)) {
			updateSystemReportDateStr = "report_date=to_date(?,'yyyy-mm-dd'),";
			params.add(systemTestReportDate);
		}

		//数据库表中的"最晚投产日"为空且项目信息中的相应值不为空
		if (isEmptyLastVersionDate() && !isEmpty(lastVersionDate)) {
			updateLastVersionDateStr = "lastversion_date=to_date(?,'yyyy-mm-dd'),";
			params.add(lastVersionDate);
		}
		
		//如果项目信息中"项目计划版本"有变更，需要发邮件提示
		if (versionChange(version)) {
			String msg = "项目:[" + name + "]编号[" + no + "] 计划版本发生变更，新版本:["+ version + "],请核对确认，谢谢";
			mail_admin.send(msg);			
		}
		
		String sql = "update ctp_pm_projectinfo set "
				+ "version=?," 
				+ "coding_dept=?," 
				+ "test_dept=?," 
				+ "workpoint_sourse=?," 
				+ updateSystemTestBeginDateStr
				+ updateSystemReportDateStr
				+ updateLastVersionDateStr
				+ "syn_id=" + SynId
				+ " where project_id=" + zhcsProjectId;
		logger.info(sql);
		executePreparedUpdate("修改项目信息", sql, params.toArray(new String[0]));
	}

	/**
	 * 更新项目应用信息 1、对于在ctp_pm_projappl表中已存在的，更新syn_id为当前syn_id
	 * 2、对于在ctp_pm_projappl表中不存在的，新增记录，发邮件通知 3、对于在ctp_pm_projappl表中存在的，
	 * 但当前syn_id不等于ctp_pm_projappl中的syn_id，发邮件通知
	 */
	private void updateProjectApp(){
		// New apps are inserted and listed in one mail, and existing ones go through
		// synProjAppSynId instead.
		String msg = "";
		for (int i = 0; i < apps.size(); i++) {
			ProjectApp app = apps.get(i);

			if (!app.isExist()) {
				app.insertProjectApp();
				msg += app.appName + " " + app.testDept + ";\n";
			} else
				app.synProjAppSynId();
		}	

		if (!"".equals(msg)) {
			msg = "项目:"	+ name + " 编号:["	+ no + "]新增如下应用信息，请及时进行核对调整\n" + msg;
			mail_admin.send(msg);
		}
		
		// Runs after the loop, so it reports this project's app rows whose syn_id still differs
		// from SynId once this run's apps have been inserted or synchronized.
		sendDelMsg();
	}
	
	/**
	 * Only sends a mail listing "name devDept testteam;" for each leftover row; it does not delete
	 * anything.
	 */
	private void sendDelMsg(){
		String sql = "select t.appl_name,p.dev_dept,p.testteam from "
				+ dbowner + "ctp_pm_application t,ctp_pm_projappl p where t.appl_id=p.appl_id "
				+ "and p.project_id=" + zhcsProjectId + " and p.syn_id!=" + SynId;
		String msg = "";
		ResultSet rs = null;
		Statement sm = null;
		
		try {
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			while (rs.next()) {
				String appl_name = rs.getString("appl_name");					
				String appl_testteam = rs.getString("testteam");
				String dev_dept = rs.getString("dev_dept");
				msg += appl_name + " " + dev_dept + " " + appl_testteam + ";\n";
			}

			if (!"".equals(msg)) {
				msg = "项目:"+ name + " 编号:[" + no + "]删除如下应用信息，请及时进行核对调整\n" + msg;
				mail_admin.send(msg);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm,"");
		}
		
	}
	/**
	 * 判断“系统测试计划提测日”是否为空
	 */
	
	private boolean isEmptySystemTestBeginDate() {
		return isDateEmpty("sys_test_begin");
	}

	/**
	 * 判断“系统测试计划报告日”是否为空
	 */
	private boolean isEmptySystemReportDate() {
		return isDateEmpty("report_date");
	}

	private boolean isEmptyLastVersionDate() {
		return isDateEmpty("lastversion_date");
	}
	
	/**
	 * Returns true only when the project row exists and the column is null. A missing row or an
	 * SQL error gives false, so updateProjectInfo then leaves that date alone.
	 */
	private boolean isDateEmpty(String fieldName) {
		String sql = "select to_char(" + fieldName + ",'yyyy-mm-dd') fieldValue from "
				+ dbowner + "ctp_pm_projectinfo t where project_id=" + zhcsProjectId;		
		
		Statement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			if (!rs.next())
				return false;			

			String value = rs.getString("fieldValue");			
			if (value == null || "".equals(value))
				return true;
			
			return false;
		} catch (SQLException e) {
			error("判断日期是否空", e);
			return false;
		}finally{
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm,"");
		}
	}

	private boolean versionChange(String newVersion) {
		return fieldChange("version",newVersion);
	}
	
	//验证传入的值与表中对应的值是否不同
	private boolean fieldChange(String fieldName,String newValue) {
		String sql = "select " + fieldName + " from " + dbowner
				+ "ctp_pm_projectinfo where project_id=" + zhcsProjectId;		
		Statement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			if (!rs.next())
				return false;
			
			String oldValue = rs.getString(fieldName);
			if(oldValue==null || "".equals(oldValue)){
				if(newValue==null || "".equals(newValue)){
					return false;
				}else{
					return true;
				}
			}else{
				if(newValue==null || "".equals(newValue)){
					return true;
				}else{
					if(!oldValue.trim().equals(newValue.trim())){
						return true;
					}
				}
			}
			return false;
		} catch (SQLException e) {
			error("判断版本是否变化", e);	
			return false;
		}finally{
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm,"");
		}
	}
	
	private boolean isEmpty(String str) {
		if (str == null || "".equals(str))
			return true;
		else
			return false;
	}
	
	/**
	 * Workpoint in function points: delphi points are converted with the version's rate and added.
	 * Example: 100 + 20 × 0.5 = 110.
	 */
	private double getTotalFp(){
		return functionPoint+delphiFunctionPoint*getDp2fpRate();				
	}
	
	private void insertMainTestDept(){
		insertTestDept(mainTestDept, "1");
	}
	
	private void insertCoTestDept(){
		for (int i = 0; i < coTestDepts.size(); i++) {
			String deptName = coTestDepts.get(i);
			insertTestDept(deptName, "2");
		}		
	}
	
	private void insertTestDept(String deptName,String type) {
		String sql = "insert into " + dbowner + "pm_testmanager(project_id,"
				+ "testername,testgroup,dept,type,syn_id) "
				+ "values(" + zhcsProjectId + ",'','',?,?,'" + SynId + "')";
		executePreparedUpdate("写入测试部门", sql, deptName, type);
	}	
	
	private void insertMileStone() {
		String sql = "insert into " + dbowner
				+ "riskms_milestone(project_id,rely_flag,risk_flag) "
				+ "values(" + zhcsProjectId + ",1,1)";
		executeUpdate("写入里程碑", sql);
	}	
	
	private void insertDptoolSq(){		
		String sql = "insert into " 
			+ dbowner + "dptool_sq (project_id, status) "
			+ "values ("+zhcsProjectId +", '0')";		
		executeUpdate("写入辅助工具序号", sql);
	}
	
	private void insertProjectApp(){
		for (int i = 0; i < apps.size(); i++) {
			ProjectApp app = apps.get(i);
			app.insertProjectApp();
		}
	}
	
	/**
	 * The rate is derived from the app rows already stored for this project, so this must follow
	 * the app inserts or updates; the project totals are then rewritten from the converted rows.
	 */
	private void convertFunctionPoint(){
		double convertRate = getConvertRate();
		ProjectApp.convertFunctionPoint(zhcsProjectId,convertRate,getDp2fpRate());
		updateFpAfterConvert();
	}	
	
	/**
	 * Calls the stored function CTP_PCKG_PMS.GET_DP2FP_RATE with the project version and caches
	 * the result. On an SQL error the rate stays 0 and is requested again on the next call.
	 */
	private double getDp2fpRate(){
		if(dp2fpRate==0){			
			CallableStatement proc = null;				
			try {
				proc = zhcsConn.prepareCall("{? = call "+dbowner+"CTP_PCKG_PMS.GET_DP2FP_RATE(?) }");
				proc.registerOutParameter(1, java.sql.Types.VARCHAR);
				proc.setString(2, version);
				proc.execute();
				dp2fpRate = proc.getDouble(1);
				logger.debug("dp2fpRate:"+dp2fpRate);
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if (proc != null){
					try {
						proc.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}			
		}		
		
		return dp2fpRate;
	}
	
	//折算后，改写项目信息中的功能点
	private void updateFpAfterConvert(){		
		// dept_workpoint is converted FP plus converted delphi points, proj_app_fp is the
		// project's original app FP plus DP, and dept_app_fp is the same sum for the department's
		// own apps.
		double appFpConvertRate = getConvertRate();
		double projectOriFp = ProjectApp.getProjectOriFp(zhcsProjectId);
		double projectOriDp = ProjectApp.getProjectOriDp(zhcsProjectId);				// 转换前 项目授权德尔菲功能点
		double deptConvertedFp = ProjectApp.getDeptConvertedFp(zhcsProjectId,appFpConvertRate);
		double deptConvertedDp = ProjectApp.getDeptConvertedDp(zhcsProjectId,getDp2fpRate());		// 折算后 本部授权德尔菲功能点
		double deptOriFp = ProjectApp.getDeptOriFp(zhcsProjectId);					// 转换前 本部测试应用功能点
		double deptOriDp = ProjectApp.getDeptOriDp(zhcsProjectId);					// 转换前 本部测试应用德尔菲功能点
		String sql = "update ctp_pm_projectinfo set "
			+ "dept_workpoint="+(deptConvertedFp+deptConvertedDp) 
			+ ", dept_delphi_fp="+deptConvertedDp 
			+ ",dept_function_fp="+deptConvertedFp			
			+ ",proj_app_fp="+(projectOriFp+projectOriDp)
			+ ",dept_app_fp="+(deptOriFp+deptOriDp)
			+ " where project_id="+zhcsProjectId;		
		executeUpdate("折算后更新项目功能点信息", sql);		
	}
				
	/**
	 * Scales the stored app function points to the project total. Example: functionPoint 120
	 * against an app sum of 80 gives 1.5. A sum of 0.001 or less gives 0, so the division never
	 * runs near zero.
	 */
	private double getConvertRate(){
		double sumOriFp = ProjectApp.getProjectOriFp(zhcsProjectId);		
		double convertRate = 0;
		if(sumOriFp>0.001){		
			convertRate = functionPoint / sumOriFp;
			logger.debug("functionPoint:"+functionPoint);
			logger.debug("sumOriFp:"+sumOriFp);
		}			
		return convertRate;
	}

	private void caculateBugTarget(){
		ProjectApp.caculateBugTarget(zhcsProjectId, version);		
	}
	
	/**
	 * True only when no row has this task number; an empty result or an SQL error gives false,
	 * which sends the caller down the update path.
	 */
	public static boolean isNewProject(String projectNo) {
		logger.debug("isNewProject[projectNo="+projectNo+"]");
		String sql = "select count(*) cnt from " + dbowner
				+ "ctp_pm_projectinfo where task_num=?";

		ResultSet rs = null;		
		PreparedStatement sm = null;
		boolean isNewProject = false;
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, projectNo);

			rs = sm.executeQuery();
			if (!rs.next())
				return isNewProject;

			int cnt = rs.getInt("cnt");
			if (cnt == 0)
				isNewProject = true;
			logger.debug("新项目判断（isNewProject）="+isNewProject);
			return isNewProject;
		} catch (SQLException e) {
			error("查询上次更新日期", e);
			return isNewProject;
		} finally {
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm,"");
		}
	}
	
	/**
	 * 把返回记录中的应用信息排序
	 */	
	private void sortApps() {
		// The sort key is the English name padded or cut to 20 characters, followed by devDept,
		// compared with a Chinese-locale Collator. For example, "AB" becomes "AB" plus 18 spaces
		// plus devDept, so apps with the same English name are ordered by department. Names that
		// share their first 20 characters are ordered by department alone.
		Collections.sort(apps, new Comparator() {
			public int compare(Object arg0, Object arg1) {
				Collator cmp = Collator.getInstance(Locale.CHINA);
				ProjectApp app1 = (ProjectApp) arg0;
				ProjectApp app2 = (ProjectApp) arg1;
				String key1 = (app1.appEngName + "                    ")
						.substring(0, 20) + app1.devDept;
				String key2 = (app2.appEngName + "                    ")
						.substring(0, 20) + app2.devDept;
				return cmp.compare(key1, key2);
			}
		});
	}
}
