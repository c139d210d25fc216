/*
 * Copies plan milestones from a SOAP plan service into the pdm_plan table. synPlanDate reads the
 * qualifying projects through the shared zhcsConn, then calls syn twice per project, once for each
 * plan name. For each project and plan, syn fetches tasks with getTask, keeps only leaf tasks,
 * updates or inserts one row per leaf stamped with SynId, deletes the rows this run did not stamp,
 * and commits. synPlanDate closes zhcsConn when it finishes, so no further syn call can follow it
 * on the same instance.
 */
package tool.plan;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

import syn.pdm.PlanTask;
import syn.util.DbUtil;
import syn.zhcs.Project;
import syn.zhcs.ZhcsBasic;

public class PlanDate extends ZhcsBasic{

	
	
	public static void main(String[] args) {
		try {
			PlanDate pd = new PlanDate();
			pd.synPlanDate();
		} finally {
			// Runs in finally, so the inherited close is reached even when synPlanDate throws.
			close("关闭数据库连接");
		}		
	}

	public void synPlanDate() {
        logger.debug("同步计划时间点，开始");
		ArrayList projects = this.getProjectNosByStatus();
		logger.debug("共有"+projects.size()+"个项目符合同步条件。");
		for (int i = 0; i < projects.size(); i++) {
			Project project = (Project) projects.get(i);
			// The static plan takes every task the service returns for its keyword, while the
			// system-test plan keeps only tasks whose trimmed name equals the keyword exactly.
			syn(project,"静态","静态","模糊匹配");
			syn(project,"系统测试","系统测试","精确匹配");
		}
		try {
			// Each syn call has already committed its own work, so this close only ends the
			// session.
			zhcsConn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        logger.debug("同步计划时间点，完成");		
	}
	
	public int syn(Project project,String planName,String reg,String matchType) {
        ArrayList tasks = getTask(project.no, reg,matchType);
        // 取计划失败（null）时不动这个项目已有的时间点
        if (tasks == null) return 0;
        String beginDate = null;
        String taskName = null;
        String endDate = null;
        String id = null;
        
        // Used as a set of every parentId among the fetched tasks; the value "1" only marks
        // presence.
        HashMap parentTasks = new HashMap();
        
        for (int i = 0; i < tasks.size(); i++) {
            PlanTask planTask = (PlanTask) tasks.get(i);
            parentTasks.put(planTask.parentId,"1");
        }
        for (int i = 0; i < tasks.size(); i++) {
            PlanTask planTask = (PlanTask) tasks.get(i);
            // A task is a leaf when no fetched task names it as parent. With A(id 1, parent 0) and
            // B(id 2, parent 1), the set is {0, 1}, so A is skipped and B is written.
            if(parentTasks.get(planTask.id)==null){
            	 taskName = planTask.name;
                 beginDate = planTask.latestBaseLineStart;
                 endDate = planTask.latestBaseLineFinish;
                 id = planTask.id;
                 // A leaf missing either date, as null or empty, writes nothing and gets no SynId
                 // stamp, so the delete below removes any earlier row for it.
                 if (beginDate != null && endDate != null && !"".equals(beginDate) && !"".equals(endDate)) {
                     logger.debug("活动名:" + taskName + " 开始：" + beginDate + "结束：" + endDate);
                     // The task name fills both begintask and endtask because one leaf gives both
                     // dates. The row key is project_id, pdm_id and name.
                     String sql = "update " + dbowner + "pdm_plan set begindate='" + sqlText(beginDate) + "',enddate='" + sqlText(endDate)
                                 + "',begintask='" + sqlText(taskName) + "',endtask='" + sqlText(taskName) + "',optype='U',syn_id='" + SynId
                                 + "',update_timestamp=to_char(sysdate,'yyyy-mm-dd hh24:mi:ss') where project_id='" + project.zhcsProjectId
                                 + "' and pdm_id='" + sqlText(id)+ "' and name='" + planName + "'";
                     int updateCount = executeUpdate("更新时间点记录",sql);
                     // No row matched, so the row is created with optype 'I' and the project
                     // number as taskno.
                     if (updateCount <= 0) {
                         sql = "insert into " + dbowner
                                 + "pdm_plan(project_id,name,begindate,begintask,enddate,endtask,taskno,pdm_id,syn_id,optype) values('"
                                 + project.zhcsProjectId + "','" + planName + "','" + sqlText(beginDate) + "','"
                                 + sqlText(taskName) + "','" + sqlText(endDate) + "','" + sqlText(taskName) + "','" + sqlText(project.no) + "','" + sqlText(id) + "','" + SynId + "','I')";                        
                         executeUpdate("新增时间点记录",sql);
                         logger.debug("新增");
                     } else {
                     	logger.debug("更新");
                     }
                 }
            }
           
        }

        // This runs after the upserts, so it removes only the rows for this project and planName
        // that this run did not stamp with SynId. An empty task list therefore deletes all of them.
        String delSql = "delete from " + dbowner + "pdm_plan where project_id='" + project.zhcsProjectId + "' and name='"+planName+"' and syn_id!='"
                    + SynId + "'";
        executeUpdate("删除时间点记录",delSql);
        try {
			// Commits the updates, inserts and delete for this one project and plan together; the
			// early return of 0 skips this commit.
			zhcsConn.commit();
		} catch (SQLException e) {
		
			e.printStackTrace();
		}

        // Returns 1, or 0 above when the tasks could not be read.
        return 1;

	}

	/** Doubles single quotes so the value can be placed inside an SQL string literal. */
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	
	private ArrayList getProjectNosByStatus() {
        // Keeps projects that are not in any of the listed final statuses or excluded versions,
        // that have a task number, and whose project_id is above 3000, sorted by project_id.
        String sql = "select project_id,project_name,task_num from " + dbowner + "ctp_pm_projectinfo t"
                    + " where t.status NOT IN ('完成','发布','9','结束') "
                    + "AND T.VERSION not in ('取消珠海测试部配合','项目终止','合并项目') "
                    +"and t.task_num is not null and project_id>3000"
                    +" ORDER BY T.PROJECT_ID";
        return getProjectList(sql);
    }
	/**
	 * A SQLException is logged and whatever projects were read before it are still returned, so
	 * the caller cannot tell a partial list from a full one.
	 */
	private ArrayList getProjectList(String sql) {
        ArrayList projects = new ArrayList();
        Statement sm = null;
        ResultSet rs = null;
        try {
            sm = zhcsConn.createStatement();
            System.out.println(sql);
            rs = sm.executeQuery(sql);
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
        } finally {
            DbUtil.closeResultSet(rs,"");
            DbUtil.closeStatement(sm,"");
        }

        return projects;

    }
	
	/**
	 * 从PDM接口获取项目计划信息
	 * 
	 * @param projectNo
	 *            项目编号
	 * @param planKeywords
	 *            任务名称
	 * @param matchType
	 *            匹配方式
	 * @return 项目计划信息
	 */
	private ArrayList getTask(String projectNo, String planKeywords,String matchType) {
		logger.debug("getTask[projectNo=" + projectNo + ",taskName="
				+ planKeywords + "]");
		Service service = new Service();
		Call call;
		ArrayList<PlanTask> planTasks = new ArrayList<PlanTask>();
		try {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(this.getWebServiceUrl("QueryProjectPlanInfo"));
			call.setOperation("getProjectPlanInfo");
			call.addParameter("beginPage", org.apache.axis.encoding.XMLType.SOAP_STRING, ParameterMode.IN);
			call.addParameter("projectNo", org.apache.axis.encoding.XMLType.SOAP_STRING, ParameterMode.IN);
			call.addParameter("taskName", org.apache.axis.encoding.XMLType.SOAP_STRING, ParameterMode.IN);

			call.setReturnType(org.apache.axis.encoding.XMLType.SOAP_MAP, Map.class);
			call.setUseSOAPAction(true);
			// 调用web service，得到返回结果
			

			Map records = (Map) call.invoke(new Object[] { "0", projectNo,
					planKeywords });

			// Entry 0 of the returned map is never read as a task. Keys 1 to size()-1 are read. A
			// record missing any field throws, and the catch then returns null.
			for (int i = 1; i < records.size(); i++) {
				Map record = (Map) records.get(i);
				String name = record.get("ELEMENT_NAME").toString();
				String parentName = record.get("PARENT_NAME").toString();
				String latestBaseLineStart = record.get("PLAN_START").toString();
				String latestBaseLineFinish = record.get("PLAN_FINISH")
						.toString();
				String id = record.get("ELEMENT_ID")
				.toString();
				String parentId = record.get("PARENT_ID")
				.toString();
				logger.debug(name);
				// Any matchType other than the exact-match constant keeps every record; the
				// exact-match type keeps only records whose trimmed name equals planKeywords.
				if(!"精确匹配".equals(matchType)||(planKeywords.equals(name.trim()))){
					PlanTask planTask = new PlanTask();
					planTask.id = id;
					planTask.parentId = parentId;
					planTask.name = name;
					planTask.parentName = parentName;
					planTask.latestBaseLineStart = latestBaseLineStart;
					planTask.latestBaseLineFinish = latestBaseLineFinish;
					planTasks.add(planTask);
				}
				
			}

		} catch (Exception e) {
			logger.error("从PDM接口获取数据失败", e);
			return null;
		}

		return planTasks;

	}
	/**
	 * Built once per instance from the PDMHOST setting, with the literal placeholder className
	 * left in for getWebServiceUrl to replace.
	 */
	String url = "http://" + confs.get("PDMHOST") + "/bank/pdms/services/className?wsdl";
	public String getWebServiceUrl(String className)
	{
		// replaceFirst swaps the first className occurrence, so QueryProjectPlanInfo yields a URL
		// ending in services/QueryProjectPlanInfo?wsdl.
		return url.replaceFirst("className", className);
	}

}
