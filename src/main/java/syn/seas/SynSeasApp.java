/*
 * Fetches application records from the SEAS SeasApplySyn service, builds an Application for each
 * English short name not yet stored, and inserts them. syn() drives the flow: getNewApplications()
 * reads the SYN_APPLICATION last-update date, and the overload makes the SOAP call and parses
 * names, status, development department and the combined test department and test type field. The
 * full names of inserted applications are then mailed to the admin list. A failure during the
 * fetch is logged, and the applications parsed so far are still returned.
 */
package syn.seas;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

import syn.zhcs.Application;

public class SynSeasApp extends SynSeasBasic{
	
	public static void main(String args[]) {
		SynSeasApp sa = new SynSeasApp(); 
		sa.syn();
		// 关闭时提交（Oracle 驱动在关闭时提交），提醒邮件才会留下
		close("关闭数据库连接");
	}
	
	public void syn() {
		ArrayList apps = this.getNewApplications();
		ArrayList<String> msgs = new ArrayList<String>();
		for (int i = 0; i < apps.size(); i++) {
			Application app =(Application)apps.get(i);
			// Every listed application is new, because existing short names were filtered out
			// while fetching.
			app.addNewApplication();
			msgs.add(app.getAppFullName());
		}

		try {
			if(msgs.size()>0)
				mail_admin.send("新增应用信息", msgs);
		} catch (UnsupportedEncodingException e) {
			error("发送新增应用提醒邮件", e);
		}
	}
	
	/**
	 * 首先获取上一次的更新时间
	 * 根据上一次更新时间查询项目信息
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getNewApplications() {
		String lastUpdateDate =getLastUpdateDate("SYN_APPLICATION");
		return this.getNewApplications(lastUpdateDate);
	}

	/**
	 * 从SEAS获取全部应用信息
	 */
	public ArrayList getNewApplications(String lastUpdateDate){
		Service service = new Service();
		ArrayList<Application> apps = new ArrayList<Application>();
		try {
			Call call = (Call)service.createCall();
			call.setTargetEndpointAddress(getWebServiceUrl("SeasApplySyn"));
			call.setOperation("getWebservice");
			call.addParameter("SYN_DATE", XMLType.SOAP_STRING, ParameterMode.IN);
			call.setReturnType(XMLType.SOAP_MAP, Map.class);
			call.setUseSOAPAction(true);

			Map records = (Map) call.invoke(new Object[] {"2011-01-01"});

			// Records are looked up by Integer keys from 1 through size() inclusive.
			for(int i=1;i<=records.size();i++) {
				Map record = (Map)records.get(i);
				String engName = record.get("APP_SHORTNAME").toString();
				String chsName = record.get("APP_CHNAME").toString();
				String testDeptAndType = record.get("APP_TEST_DEPT").toString();
				String devDept = record.get("APP_DEVELOP_DEPT").toString();
				String status = record.get("APP_STATUS").toString();
				logger.debug(engName);
				
				// An existing short name is skipped before any field is filled, so the result
				// holds only new applications.
				if(Application.hasApplication(engName))	continue;

				Application app = new Application();
				app.name_chs = chsName;
				app.name_eng = engName;
				app.status = status;

				//如果包含其他应用名称，则直接忽略
				if(devDept.indexOf("数据中心")==-1 && devDept.indexOf('%')==-1)
					app.devDept = devDept;

				//如果没有找到测试部，或测试部出现的位置靠后，则忽略
				int index = testDeptAndType.indexOf("测试部");
				// The department is kept only when 测试部 starts within the first five characters,
				// and the cut keeps everything through those three characters: "软件测试部按应用" has
				// index 2 and yields substring(0,5) = "软件测试部".
				if(index> -1 && index < 5)
					app.testDept = testDeptAndType.substring(0,testDeptAndType.indexOf("测试部")+3);
				
				// 按业务 is stored as 按项目; if neither marker appears, testType is not assigned here.
				if(testDeptAndType.indexOf("按应用")>-1)//测试方式没有标准，这里主要考虑两种
					app.testType = "按应用";
				else if(testDeptAndType.indexOf("按业务")>-1)
					app.testType = "按项目";
				
				apps.add(app);
			}
		} catch (Exception e) {
			this.error("从SEAS接口获取数据失败", e);
		}
		return apps;
	}

}
