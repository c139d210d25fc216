/*
 * Pulls version records from the PDM getVersionInfo operation, turns each record not marked 废弃
 * into a Version named from its year and month, and inserts the ones not already stored.
 * syn_version drives the flow: getVersions() reads the SYN_VERSION last-update date,
 * getVersions(date) makes the SOAP call and parses the reply, and the names of inserted versions
 * are then mailed to the admin list. A failure during the fetch is logged, and the versions parsed
 * so far are still returned.
 */
package syn.pdm;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

import syn.zhcs.Version;

public class SynPdmVersion extends SynPdmBasic{

	public void syn_version() throws SQLException {
		logger.info("【版本信息更新检查开始】");
		ArrayList versions = this.getVersions();
		ArrayList<String> msgs = new ArrayList<String>();
		for (int i = 0; i < versions.size(); i++) {
			Version version = (Version)versions.get(i);
			// Versions already stored are skipped, so a repeated run neither inserts nor mails
			// them again.
			if(Version.hasVersion(version.versionName)) continue;
			version.addNewVersion();
			msgs.add(version.versionName);
		}
		logger.info("【版本信息更新检查结束】");
		try {
			// Mail is sent only when at least one version was added.
			if(msgs.size()>0)
				mail_admin.send("新增版本信息", msgs);
		} catch (UnsupportedEncodingException e) {
			error("发送新增版本信息提醒邮件", e);
		}
	}

	/**
	 * 首先获取上一次的更新时间
	 * 根据上一次更新时间查询版本信息
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getVersions() {
		String lastUpdateDate =getLastUpdateDate("SYN_VERSION");

		return getVersions(lastUpdateDate);
	}

	/**
	 * 根据更新时间从PDM获取全部版本信息
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getVersions(String lastUpdateDate){
		Service service = new Service();
		ArrayList<Version> versions = new ArrayList<Version>();
		
		try {
			Call call = (Call)service.createCall();
			call.setTargetEndpointAddress(getWebServiceUrl("QueryPdmsProject"));
			call.setOperation("getVersionInfo");
			call.addParameter("beginPage", XMLType.SOAP_STRING, ParameterMode.IN);
			call.addParameter("recTime", XMLType.SOAP_STRING, ParameterMode.IN);
			call.setReturnType(XMLType.SOAP_STRING, Map.class);
			call.setUseSOAPAction(true);

			// The first argument is the page, fixed at "0"; the second is the last-update date. A
			// reply that is not a Map fails the cast and lands in the catch below.
			Map records = (Map) call.invoke(new Object[] {"0",lastUpdateDate});
			// Records are looked up by Integer keys from 1 up to size()-1.
			for(int i=1;i<records.size();i++) {
				Map record = (Map)records.get(i);
				String year = record.get("VER_YEAR").toString();
				String month = record.get("VER_MONTH").toString();
				String status = record.get("VER_STATUS").toString();
				String versionType = record.get("VER_TYPE").toString();

				//流程废弃的版本就不要管了
				if(status.equals("废弃")) continue;
				Version version = new Version();
				version.versionType = versionType;

				// A month containing 月份 gives year+年+month+版本, one containing 待定 gives just 待定,
				// and any other month gives year+年+month.
				if(month.indexOf("月份")>-1) {
					version.versionName = year+"年"+month+"版本";
				}else if(month.indexOf("待定")>-1){
					version.versionName = "待定";
				}else {
					version.versionName = year+"年"+month;
				}

				versions.add(version);
			}
		} catch (Exception e) {
			this.error("从PDM接口获取数据失败", e);
		}
		return versions;
	}

	public static void main(String[] args) {
		SynPdmVersion sv = new SynPdmVersion();
		// Only exercises the fetch; the returned list is discarded, and nothing is inserted or
		// mailed.
		sv.getVersions("2010-01-01");
		// 关闭时提交（Oracle 驱动在关闭时提交），提醒邮件才会留下
		close("关闭数据库连接");
	}
}
