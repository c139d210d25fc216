/*
 * Pulls project data from SOAP web services through Apache Axis, keeps only projects whose main or
 * co-test department text contains 珠海测试部 and whose status contains neither 暂停 nor 终止, and builds a
 * Project object for each. syn fetches every project changed since the stored last update date,
 * page by page, while synSingelProject fetches one project by its number. Both then add new
 * projects or update known ones through Project and mail the names of the added ones. While each
 * Project is built, plan-task queries supply its system-test dates and fillApp adds
 * per-application function points. fillApp must run after the estimate stage (pgjd) is set,
 * because it picks each application's columns by that stage. A service failure is passed to error,
 * and the caller gets whatever was collected before it.
 */
package syn.pdm;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

import syn.zhcs.Project;
import syn.zhcs.ProjectApp;

public class SynPdmProject_old20120320 extends SynPdmBasic{

	public static void main(String[] args) throws ParseException {
		SynPdmProject_old20120320 sp = new SynPdmProject_old20120320();
		// Runs the single-project path for one hard-coded project number, so it makes the same
		// service calls, database writes and mail as a scheduled run, limited to that project.
		sp.synSingelProject("Z20110465");
		// 关闭时提交（Oracle 驱动在关闭时提交），提醒邮件才会留下
		close("关闭数据库连接");
	}
	
	/**
	 * Full synchronization: getProjects returns only projects that passed the department and
	 * status filter, so filtered-out projects are neither added nor updated here.
	 */
	public void syn(){
		logger.info("【项目信息更新检查开始】");
		ArrayList projects = getProjects(); 
		ArrayList<String> msgs = new ArrayList<String>();
		for(int i=0;i<projects.size();i++){
			Project project = (Project)projects.get(i);
			// Project.isNewProject decides by project number alone, so a record whose number is
			// already known is always updated, never added twice.
			boolean isNewProject = Project.isNewProject(project.no);
			if(isNewProject){
				project.addNewProject();
				logger.info("新增项目:"+project.name);
				// Only the names of added projects go into the mail; updated projects are logged
				// and nothing more.
				msgs.add(project.name);
			}
			else{
				project.updateProject();
				logger.info("更新项目:"+project.name);
			}			
		}
		logger.info("【项目信息更新检查结束】");	
		try {
			// The mail is sent even when msgs is empty. An encoding failure is reported through
			// error and does not undo the database work done above.
			mail_admin.send("新增项目信息", msgs);
		} catch (UnsupportedEncodingException e) {
			this.error("发送项目新增信息邮件", e);
		}
	}
	
	/**
	 * Same add-or-update and mail flow as syn, but the list comes from getSingleProject, so it
	 * holds at most the filtered records of one page for that number.
	 */
	public void synSingelProject(String no){
		logger.info("【项目信息更新检查开始】");
		ArrayList projects = getSingleProject(no); 
		ArrayList<String> msgs = new ArrayList<String>();
		for(int i=0;i<projects.size();i++){
			Project project = (Project)projects.get(i);
			boolean isNewProject = Project.isNewProject(project.no);
			if(isNewProject){
				project.addNewProject();
				logger.info("新增项目:"+project.name);
				msgs.add(project.name);
			}
			else{
				project.updateProject();
				logger.info("更新项目:"+project.name);
			}			
		}
		logger.info("【项目信息更新检查结束】");	
		try {
			mail_admin.send("新增项目信息", msgs);
		} catch (UnsupportedEncodingException e) {
			this.error("发送项目新增信息邮件", e);
		}
	}
	
	/**
	 * The incremental window is keyed by the SYN_PROJECTINFO entry read through getLastUpdateDate,
	 * and the date text is passed unchanged to the service as recTime.
	 */
	private ArrayList getProjects(){
		String lastUpdateDate = this.getLastUpdateDate("SYN_PROJECTINFO");
		return this.getProjects(lastUpdateDate);
	}
	
	/**
	 * Pages through getProjectInfoByRecTime starting at page 0 until a page returns no records. A
	 * new Call is built for each page, with parameters added in the same order as the invoke
	 * arguments: page number, then date.
	 */
	private ArrayList getProjects(String lastUpdateDate){
		Service service = new Service();
		ArrayList<Project>projects = new ArrayList<Project>();
		try{		
			int pageNumber = 0;
			while(true){
				org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
				call.setTargetEndpointAddress(this.getWebServiceUrl("QueryProjectInfo"));// 设置所要调用的WebService接口
					call.setOperation("getProjectInfoByRecTime");
	
					call.addParameter("beginPage", XMLType.SOAP_STRING,ParameterMode.IN);
					call.addParameter("recTime", XMLType.SOAP_STRING,ParameterMode.IN);		
					call.setReturnType(XMLType.SOAP_MAP,java.util.Map.class);
					call.setUseSOAPAction(true);		
					// The page number is sent as text, for example "0", "1" and so on, because
					// both parameters are declared as SOAP strings.
					java.util.Map records = (java.util.Map)call.invoke(new Object[] {pageNumber + "",lastUpdateDate});
						
					// Entries are read by Integer keys from 1 up to size-1, so a map holding one
					// entry or none means this page has no records and paging stops.
					if (records.size()<=1) break;//表示读完了
					
					// Key 0 of the result map is never read as a record.
					for(int i=1;i<records.size();i++){												
						java.util.Map record = (java.util.Map)records.get(i);
						// A missing or null field is read as null, which the code below accepts.
						String no= (String) record.get("PROJECT_NO");
						String merge_no=(String) record.get("MERGE_PROJECTNO");
						String name = (String) record.get("PROJECT_NAME");
						String version = (String) record.get("PROJECT_VERSION");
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
						
						// Logs the number before any filtering, so skipped projects still appear
						// in debug output.
						this.logger.debug(no);
						boolean isTestByZhcs = this.isMainOrCoTestByZhcs(mainTestDept,coTestDept);
						
						
						// A null status passes both checks. A status that merely contains 暂停 or 终止
						// anywhere in its text is dropped, and so is any project not tested by
						// 珠海测试部.
						if(isTestByZhcs && (status==null || status.indexOf("暂停")<=-1) && (status==null || status.indexOf("终止")<=-1)){
							Project project = new Project();
							project.no = no;
							project.name = name;
							project.version = this.convertVersion(version,merge_no);
							project.no_zh = no_zh;
							project.name_zh = name_zh;
							project.status = status;
							project.level = level;
							project.mainDevDept = mainDevDept;
							project.mainTestDept = mainTestDept;
							// The raw semicolon-separated co-test text is kept only in list form
							// on the Project, while mainTestDept keeps its raw text.
							project.coTestDepts = this.coTestDeptTransform(coTestDept);
							project.mergeProjectNo = mergeProjectNo;
							// These three lookups each make a separate getProjectPlanInfo call for
							// this project. A ParseException from the begin-date adjustment
							// reaches the outer catch and ends paging with the projects collected
							// so far.
							project.systemTestBeginDate = this.getSystemTestBeginDate(no,level);
							project.systemTestReportDate = this.getSystemTestReportDate(no);
							project.lastVersionDate = this.getLastVersionDate(no);
							
							// Picks the most advanced stage that has data, checking stage 3 down
							// to stage 0. For example, if stage 3's two values do not sum above
							// zero but stage 2's do, pgjd becomes 预算 and stage 2's values are
							// used. If no stage sums above zero, pgjd and both point fields are
							// left as the Project defaults.
							if((this.toFloatValue(functionPoint3)+this.toFloatValue(delphi3))>0){
								project.pgjd = "决算";
								project.functionPoint = this.toFloatValue(functionPoint3);
							    // The Delphi figure is converted through delphiToFunctionPoint,
							    // while the development figure is stored as parsed.
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi3));
							}
							else if((this.toFloatValue(functionPoint2)+this.toFloatValue(delphi2))>0){
								project.pgjd = "预算";
								project.functionPoint = this.toFloatValue(functionPoint2);
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi2));
							}
							else if((this.toFloatValue(functionPoint1)+this.toFloatValue(delphi1))>0){
								project.pgjd = "概算";
								project.functionPoint = this.toFloatValue(functionPoint1);
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi1));
							}
							else if((this.toFloatValue(functionPoint0)+this.toFloatValue(delphi0))>0){
								project.pgjd = "估算";
								project.functionPoint = this.toFloatValue(functionPoint0);
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi0));
							}
							
							// Must come after the stage choice above, because fillApp selects each
							// application's columns from project.pgjd.
							this.fillApp(project);
							projects.add(project);
						}
					}
					// Advances only after a page was fully processed; an exception inside a page
					// skips this and leaves the loop through the catch.
					pageNumber++;							
			}
		}
		catch(Exception ex){
			// Any failure, whether from the service, a cast or a lookup, ends the whole fetch; the
			// projects built before it are still returned and synchronized.
			this.error("从PDM接口获取数据失败", ex);
		}
		return projects;
	}
	/**
	 * Fetches only page 0 of getProjectInfoByProNo for the given number, so records on later pages
	 * are not read.
	 */
	private ArrayList getSingleProject(String no){
		this.logger.debug("获取单个项目,项目编号:["+no+"]");
		ArrayList<Project>projects = new ArrayList<Project>();
		Service service = new Service();
		try{					
				org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
				call.setTargetEndpointAddress(this.getWebServiceUrl("QueryProjectInfo"));// 设置所要调用的WebService接口
					call.setOperation("getProjectInfoByProNo");
	
					call.addParameter("beginPage", XMLType.SOAP_STRING,ParameterMode.IN);//接口分页按0开始
					call.addParameter("projectNo", XMLType.SOAP_STRING,ParameterMode.IN);			
					call.setReturnType(XMLType.SOAP_MAP,java.util.Map.class);
					call.setUseSOAPAction(true);		
					java.util.Map records = (java.util.Map)call.invoke(new Object[] {"0",no});
					
					// Reads records the same way as getProjects, starting at key 1, and applies
					// the same filter and stage choice.
					for(int i=1;i<records.size();i++){												
						java.util.Map record = (java.util.Map)records.get(i);
						
						String merge_no=(String) record.get("MERGE_PROJECTNO");
						String name = (String) record.get("PROJECT_NAME");
						String version = (String) record.get("PROJECT_VERSION");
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
						
						
						
						boolean isTestByZhcs = this.isMainOrCoTestByZhcs(mainTestDept,coTestDept);
						this.logger.debug(record.toString());	
						this.logger.debug(version);	
						if(isTestByZhcs && (status==null || status.indexOf("暂停")<=-1) && (status==null || status.indexOf("终止")<=-1)){
							Project project = new Project();
							// The number comes from the argument rather than from the record, so
							// every project built here carries the requested number.
							project.no = no;
							project.name = name;
							project.version = this.convertVersion(version,merge_no);
							project.no_zh = no_zh;
							project.name_zh = name_zh;
							project.status = status;
							project.level = level;
							project.mainDevDept = mainDevDept;
							project.mainTestDept = mainTestDept;
							project.coTestDepts = this.coTestDeptTransform(coTestDept);
							project.mergeProjectNo = mergeProjectNo;
							project.systemTestBeginDate = this.getSystemTestBeginDate(no,level);
							project.systemTestReportDate = this.getSystemTestReportDate(no);
							project.lastVersionDate = this.getLastVersionDate(no);
							this.logger.debug(record.toString());       
        					
							this.logger.debug(functionPoint0);
							this.logger.debug(functionPoint1);
							this.logger.debug(functionPoint2);
							this.logger.debug(functionPoint3);
							this.logger.debug(delphi0);
							this.logger.debug(delphi1);
							this.logger.debug(delphi2);
							this.logger.debug(delphi3);
							
							if((this.toFloatValue(functionPoint3)+this.toFloatValue(delphi3))>0){
								project.pgjd = "决算";
								project.functionPoint = this.toFloatValue(functionPoint3);
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi3));
							}
							else if((this.toFloatValue(functionPoint2)+this.toFloatValue(delphi2))>0){
								project.pgjd = "预算";
								project.functionPoint = this.toFloatValue(functionPoint2);
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi2));
							}
							else if((this.toFloatValue(functionPoint1)+this.toFloatValue(delphi1))>0){
								project.pgjd = "概算";
								project.functionPoint = this.toFloatValue(functionPoint1);
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi1));
							}
							else if((this.toFloatValue(functionPoint0)+this.toFloatValue(delphi0))>0){
								project.pgjd = "估算";
								project.functionPoint = this.toFloatValue(functionPoint0);
							    project.delphiFunctionPoint = this.delphiToFunctionPoint(this.toFloatValue(delphi0));
							}
							this.logger.debug(project.pgjd);
							this.logger.debug(project.functionPoint);
							this.logger.debug(project.delphiFunctionPoint);
							
							this.fillApp(project);
							projects.add(project);
						}
				    }																	
		}
		catch(Exception ex){
			this.error("从PDM接口获取数据失败", ex);
		}
		return projects;
	}
	
	/**
	 * Matches by substring: a co-test value such as "珠海软件部;珠海测试部;" counts, and a null in either
	 * argument simply fails that check.
	 */
	private boolean isMainOrCoTestByZhcs(String mainTestDept,String coTestDept){
		boolean isTestByZhcs = false;
		if(mainTestDept!=null && mainTestDept.indexOf("珠海测试部")>-1 ){	
			isTestByZhcs = true;
		}
        else if(coTestDept!=null && coTestDept.indexOf("珠海测试部")>-1){
        	isTestByZhcs = true;
        }
        
        return isTestByZhcs;
	}
	
	/**
	 * A null version gives "" even when merge_no is set. Otherwise a non-empty merge_no wins with
	 * 合并项目, then any version containing 待定 becomes exactly 待定, and anything else is returned
	 * unchanged.
	 */
	private String convertVersion(String version,String merge_no){
		if(version!=null){
			if(merge_no!=null && !"".equals(merge_no)){
				return "合并项目";
			}
			else{
				if(version.indexOf("待定")>-1){
		    		return "待定";
		    	}
		    	else {
		    		return version;
		    	}
			}
		}
		else{
			return "";
		}    	
	}
	
	/**
	 * For the 普通项目 and 小型项目 levels, the plan date is parsed as yyyy-MM-dd and moved forward three
	 * calendar days, with Calendar rolling over month and year ends. Other levels, and null or
	 * empty dates, are returned unchanged.
	 */
	private String getSystemTestBeginDate(String projectNo,String projectLevel) throws ParseException{
		String date = this.getSystemTestBeginDate(projectNo);
		if(date!=null && !"".equals(date)){
			if("普通项目".equals(projectLevel) || "小型项目".equals(projectLevel)){
				DateFormat df=new SimpleDateFormat("yyyy-MM-dd");
		       	// Throws ParseException when the text does not start with the yyyy-MM-dd pattern;
		       	// the caller's catch handles it.
		       	Date d1 = df.parse(date);
	    
		       	Calendar g = Calendar.getInstance();
		       	g.setTime(d1);
		       	g.add(Calendar.DATE, 3);	    	
		       	Date d2 = g.getTime();
	      
		       	date = df.format(d2);
			}
			this.logger.debug("SystemTestBeginDate="+date);
			return date;
		}
		else{
			return date;
		}
	}
	

	/**
	 * Uses the first task, in service order, whose parent name contains 系统测试, whose own name has
	 * none of the excluded keywords, and which has a non-empty baseline start. If no task
	 * qualifies, it returns "".
	 */
	private String getSystemTestBeginDate(String projectNo){
		ArrayList planTasks = this.getTask(projectNo,"系统测试");
		 
		 for(int i=0;i<planTasks.size();i++){
			 PlanTask planTask = (PlanTask)planTasks.get(i);
			 if(planTask.parentName.indexOf("系统测试")>=0){
				 // Planning, case design, discussion, training, review and similar tasks are
				 // skipped, so the date comes from an execution task.
				 if(planTask.name.indexOf("计划")>-1 
						 || planTask.name.indexOf("方案")>-1 
						 || planTask.name.indexOf("案例")>-1 
						 || planTask.name.indexOf("讨论")>-1 
						 || planTask.name.indexOf("问题")>-1 
						 || planTask.name.indexOf("培训")>-1 
						 || planTask.name.indexOf("修改")>-1 
						 || planTask.name.indexOf("版本")>-1 
						 || planTask.name.indexOf("设计")>-1 
						 || planTask.name.indexOf("评审")>-1 ){							 
					 continue;
				 }	
				 if(planTask.latestBaseLineStart!=null && !"".equals(planTask.latestBaseLineStart)){ 
					 return planTask.latestBaseLineStart;
				 }
			 }
		 }
		 return "";
	}
	
	/**
	 * Looks for tasks matching 报告 under a 系统测试 parent and skips names containing 性能 or 准入. The
	 * first qualifying task gives its baseline finish, or its start if the finish is empty;
	 * otherwise the result is "".
	 */
	private String getSystemTestReportDate(String projectNo){
		ArrayList planTasks = this.getTask(projectNo,"报告");
		 
		 for(int i=0;i<planTasks.size();i++){
			 PlanTask planTask = (PlanTask)planTasks.get(i);
			 if(planTask.parentName.indexOf("系统测试")>=0){
				 if(planTask.name.indexOf("性能")>-1  
						 || planTask.name.indexOf("准入")>-1  ){							 
					 continue;
				 }
				 if(planTask.latestBaseLineFinish!=null && !"".equals(planTask.latestBaseLineFinish)){
					 this.logger.debug("SystemTestReportDate="+planTask.latestBaseLineFinish);	
					 return planTask.latestBaseLineFinish;
				 }
				 else if(planTask.latestBaseLineStart!=null && !"".equals(planTask.latestBaseLineStart)){
					 this.logger.debug("SystemTestReportDate="+planTask.latestBaseLineStart);	
					 return planTask.latestBaseLineStart;
				 }
			 }
		 }
		 this.logger.debug("SystemTestReportDate= ");	
		 return "";
	}
	
	/**
	 * Same finish-then-start choice for tasks matching 封版验证 under a 系统测试 parent, with no name
	 * exclusions; a project without such a task gets "".
	 */
	private String getLastVersionDate(String projectNo){
		ArrayList planTasks = this.getTask(projectNo,"封版验证");
		 
		 for(int i=0;i<planTasks.size();i++){
			 PlanTask planTask = (PlanTask)planTasks.get(i);
			 if(planTask.parentName.indexOf("系统测试")>=0){
				 if(planTask.latestBaseLineFinish!=null && !"".equals(planTask.latestBaseLineFinish)){ 
					 return planTask.latestBaseLineFinish;	
				 }
				 else if(planTask.latestBaseLineStart!=null && !"".equals(planTask.latestBaseLineStart)){
					 return planTask.latestBaseLineStart;	
				 }
			 }
		 }
		 return "";
	}

	/* 
	 * 根据项目编号和任务名称从PDM获取对应任务的计划数据
	 */
	private ArrayList getTask(String projectNo,String taskName){
		// Reads page 0 only. Each field is turned to text with toString, so any exception ends the
		// loop; the catch logs it, and the tasks built up to that point are returned.
		this.logger.debug("getTask[projectNo="+projectNo+",taskName="+taskName+"]");
		Service service = new Service();
		ArrayList<PlanTask>planTasks = new ArrayList<PlanTask>();
		try{			
				org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
				call.setTargetEndpointAddress(this.getWebServiceUrl("QueryProjectPlanInfo"));// 设置所要调用的WebService接口
				call.setOperation("getProjectPlanInfo");

				call.addParameter("beginPage", XMLType.SOAP_STRING,ParameterMode.IN);//接口分页按0开始
				call.addParameter("projectNo", XMLType.SOAP_STRING,ParameterMode.IN);
				call.addParameter("taskName", XMLType.SOAP_STRING,ParameterMode.IN);
				call.setReturnType(XMLType.SOAP_MAP,java.util.Map.class);
				call.setUseSOAPAction(true);		
				// Arguments follow the parameter order declared above: page, project number, task
				// name.
				java.util.Map records = (java.util.Map)call.invoke(new Object[] {"0",projectNo,taskName});
				
				for(int i=1;i<records.size();i++){												
					java.util.Map record = (java.util.Map)records.get(i);
					String name = record.get("ELEMENT_NAME").toString();
					String parentName = record.get("PARENT_NAME").toString();
					String latestBaseLineStart = record.get("LATEST_BL_START").toString();
					String latestBaseLineFinish = record.get("LATEST_BL_FINISH").toString();
					
					PlanTask planTask = new PlanTask();
					planTask.name = name;
					planTask.parentName = parentName;
					planTask.latestBaseLineStart = latestBaseLineStart;
					planTask.latestBaseLineFinish = latestBaseLineFinish;
					
					planTasks.add(planTask);
			    }												
		}
		catch(Exception ex){
			this.error("从PDM接口获取数据失败", ex);
		}
		return planTasks;
	}
	
	//转换代码方式"珠海软件部;珠海测试部;珠海系统部;"到表方式项目辅助测试部门表模式
	private ArrayList<String> coTestDeptTransform(String coTestDepts){								
		// Empty pieces, such as the one after a trailing ";", are dropped. null gives an empty list.
		if (coTestDepts == null) coTestDepts = "";
		// Only the whole string is trimmed, not the pieces, so " 珠海软件部;珠海测试部; " gives the two
		// names, while spaces around a separator would stay inside a name.
		String[] deptArray = coTestDepts.trim().split(";");
		ArrayList<String> coTestDeptList = new ArrayList<String>();
		for(int i=0;i<deptArray.length;i++){
			if(deptArray[i]!=null && !"".equals(deptArray[i])){
				coTestDeptList.add(deptArray[i]);	
			}		
		}	
		return coTestDeptList;
	}	
	/**
	 * Turns a semicolon-separated list of department:share pieces into AppTestRate entries, with
	 * shares expressed as fractions. Null or empty input gives one entry with an empty department
	 * and rate 1, so the whole application counts once.
	 */
	private ArrayList getTestRate(String testRateStr){
		ArrayList<AppTestRate>testRates = new ArrayList<AppTestRate>();
		if(testRateStr!=null && !"".equals(testRateStr)){
			String[] deptArray = testRateStr.trim().split(";");
			for(int i=0;i<deptArray.length;i++){
				if(deptArray[i]!=null && !"".equals(deptArray[i])){
					//拆开如珠海测试部:50				
					int index = deptArray[i].indexOf(':');
					String dept = deptArray[i].substring(0, index);
					// The share text runs from after the colon up to, but not including, the last
					// character. For the piece 珠海测试部:50%, the department is 珠海测试部, the text is
					// "50", and the rate is 0.5.
					double rate = this.toFloatValue(deptArray[i].substring(index+1,deptArray[i].length()-1))/100.0;				
	
					AppTestRate appTestRate = new AppTestRate();
					appTestRate.testDept = dept;
					appTestRate.rate = rate; 
					testRates.add(appTestRate);
				}		
			}	
			return testRates;
		}
		else{
			AppTestRate appTestRate = new AppTestRate();
			appTestRate.testDept = "";
			appTestRate.rate = (double)1; 
			testRates.add(appTestRate);
			return testRates;
		}
	}
	
	/**
	 * Makes one call to getProAppFPInfoByProNo (page 0) and adds one ProjectApp per application
	 * and test-department share.
	 */
	private void fillApp(Project project){

		this.logger.debug("fillApp[project.no="+project.no+"]");
		Service service = new Service();
		try{	
				org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
				call.setTargetEndpointAddress(this.getWebServiceUrl("QueryProjectAppFPInfo"));// 设置所要调用的WebService接口
					call.setOperation("getProAppFPInfoByProNo");
		
					call.addParameter("beginPage", XMLType.SOAP_STRING,ParameterMode.IN);//接口分页按0开始
					call.addParameter("projectNo", XMLType.SOAP_STRING,ParameterMode.IN);			
					call.setReturnType(XMLType.SOAP_MAP,java.util.Map.class);
					call.setUseSOAPAction(true);		
					java.util.Map records = (java.util.Map)call.invoke(new Object[] {"0",project.no});
					
					for(int i=1;i<records.size();i++){												
						java.util.Map record = (java.util.Map)records.get(i);
						String devDept = record.get("DEV_DEP").toString();
						String testDept = record.get("TEST_DEP").toString();
						String appEngName = record.get("APP_SHORTNAME").toString();
						String status = record.get("PROJECT_APPSCALE_STATUS").toString();

						// Application records whose status text contains "2" are skipped entirely.
						if(status!=null && status.indexOf("2")<=-1){
						
							String devFp0 = record.get("DEV_FP_0").toString();
							String devFp1 = record.get("DEV_FP_1").toString();
							String devFp2 = record.get("DEV_FP_2").toString();
							String devFp3 = record.get("DEV_FP_3").toString();
							String devDp0 = record.get("FPD_0").toString();
							String devDp1 = record.get("FPD_1").toString();
							String devDp2 = record.get("FPD_2").toString();
							String devDp3 = record.get("FPD_3").toString();
							
							this.logger.debug(record.toString());	
							
							// Both values stay 0 when pgjd is none of the four stage labels, for
							// example when no project stage had data.
							float appfp = 0, appdp = 0;
							
							if("估算".equals(project.pgjd)){
								appfp = this.toFloatValue(devFp0);
								appdp = this.toFloatValue(devDp0);
							}
							else if("概算".equals(project.pgjd)){
								appfp = this.toFloatValue(devFp1);
								appdp = this.toFloatValue(devDp1);
							}
							else if("预算".equals(project.pgjd)){
								appfp = this.toFloatValue(devFp2);
								appdp = this.toFloatValue(devDp2);
							}
							else if("决算".equals(project.pgjd)){
								appfp = this.toFloatValue(devFp3);
								appdp = this.toFloatValue(devDp3);
							}							
														
							this.logger.debug("project.pgjd:"+project.pgjd);
							this.logger.debug("appfp:"+appfp);
							this.logger.debug("appdp:"+appdp);	
							
		
							// Converted here, after the column choice, so the same conversion
							// applies at every stage.
							appdp = this.delphiToFunctionPoint(appdp);
							
							// Splits the application's points by test department; the shares in
							// one record are applied independently, so this code does not require
							// them to add up to 1.
							ArrayList appTestRates = this.getTestRate(testDept);
							for(int j=0;j<appTestRates.size();j++){
								AppTestRate appTestRate = (AppTestRate)appTestRates.get(j);
								ProjectApp projectApp = new ProjectApp();
								
								projectApp.appEngName = appEngName;
								projectApp.devDept = devDept;
								projectApp.testDept = appTestRate.testDept;
		
								// Each share scales both figures. For example, appfp 200 with rate
								// 0.5 gives oriFp 100 and the note "50.0%".
								projectApp.oriFp = appfp*appTestRate.rate;
								projectApp.oriDp = appdp*appTestRate.rate;
						 		if(Math.abs(1-appTestRate.rate)>0.001){ // 55%===0.55 error
						 			projectApp.notes = appTestRate.rate*100+"%";
						 		}
								// The catch below does not roll back the applications already
								// added, so a failure partway leaves the project with only part of
								// its applications.
								project.addProjectApp(projectApp);
							}
					    }	
				    }																	
		}
		catch(Exception ex){
			this.error("从PDM接口获取数据失败", ex);
		}
	}
	

	
}
