/*
 * Registers a new version. addNewVersion takes the next id, inserts the ams_version row, adds the
 * name as a 'version' parameter, seeds coefficient rows for every active application, then
 * commits. hasVersion lets callers check a name before adding it.
 */
package syn.zhcs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import syn.util.DbUtil;

public class Version extends ZhcsBasic
{
	public String versionName;
	public long versionId;
	public String versionType;

	public void addNewVersion() throws SQLException
	{

		logger.debug(new StringBuilder("新增版本[").append(versionName).append("]").toString());

		// 1.取版本id
		versionId = getNewVersionId();
		logger.debug(new StringBuilder("新增版本ID:").append(versionId).append("]").toString());

		// -1 comes only from a failed query: nothing is written and the failure is thrown to the
		// caller.
		if (versionId != -1)
		{
				// 2.插入ams_version
				newVersion();

				// 3.同时往ctp_pm_parameter添加版本号
				addVersionInParameter();

				// 4.为所有应用分配标杆
				addAppBugNumStandardOfVersion();

				// The commit is reached only after all three inserts have been issued.
				commit(new StringBuilder("提交数据库操作:新增版本[").append(versionName).append("]").toString());
		}
		else
		{
			throw new SQLException("获取新版本ID失败！");
		}
	}

	private int getNewVersionId() throws SQLException
	{
		Statement sm = null;
        ResultSet rs = null;
        // On an empty ams_version table, max is NULL, which getInt reads as 0, so the first id is
        // 0.
        String sql = new StringBuilder("select max(version_id)+1 newId")
                .append(" from ").append(dbowner).append("ams_version")
                .toString();
       
        try 
        {
        	sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt("newId");
            } else {
                return -1;
            }
        } catch (SQLException e) {
            // Failures are printed rather than thrown and become -1, which addNewVersion turns
            // into an SQLException.
            e.printStackTrace();
        } finally {
        	DbUtil.closeResultSet(rs,"");
        	DbUtil.closeStatement(sm,"");
        }
        return -1;
	}

	private void newVersion()
	{
		String sql = new StringBuilder("insert into ")
				.append(dbowner)
				.append(
						"ams_version(version_id,version_name,vtype1,vtype2,serialno,balance_flag) values(")
				.append(versionId).append(",'").append(escapeSql(versionName)).append(
						"','1','1','1','0')").toString();
		executeUpdate("新增应用", sql);
	}

	private void addVersionInParameter()
	{
		String sql = new StringBuilder(
				"insert into ")
				.append(dbowner)
				.append(
						"ctp_pm_parameter(parm_id,parm_type,parm_value,remark) values(CTP_PM_SQ_PARM.Nextval,'version','")
				.append(escapeSql(versionName)).append("','系统同步')").toString();
		executeUpdate("新增应用到参数表", sql);
	}

	private void addAppBugNumStandardOfVersion()
	{
		// Copies every application with status 0. ename is the text between the first '-' and the
		// last ':' of appl_name, and cname is the text after the last ':', so 'A-bc:de' gives 'bc'
		// and 'de'. cdpole and ddpole start at 0, cspole and dspole at 5.5.
		String sql = new StringBuilder(
				"insert into ")
				.append(dbowner)
				.append(
						"ams_vapplication (appl_id,version,ename,cname,cdpole,ddpole,cspole,dspole) ")
				.append("select appl_id,'")
				.append(escapeSql(versionName))
				.append(
						"',substr(appl_name, instr(appl_name, '-')+1, instr(appl_name, ':',-1)-instr(appl_name, '-')-1),")
				.append(
						"substr(appl_name, instr(appl_name, ':',-1) + 1),0,0,5.5,5.5 ")
				.append("from ctp_pm_application where status=0").toString();
		executeUpdate("新增应用到标杆表", sql);
	}

	public static boolean hasVersion(String versionName) throws SQLException
	{
		String sql = new StringBuilder("select count(*) cnt").append(
				" from ").append(dbowner).append("ams_version").append(
				" where version_name='").append(escapeSql(versionName)).append("'")
				.toString();
		// Unlike the other lookups, failures propagate to the caller; the method is true when at
		// least one row has exactly this name.
		Statement sm = zhcsConn.createStatement();
		ResultSet rs = null;
		int count = 0;
		try
		{
			rs = sm.executeQuery(sql);
			if (rs.next())
				count = rs.getInt("cnt");
		}
		finally
		{
			if (rs != null)
				rs.close();
			if (sm != null)
				sm.close();
		}
		if(count > 0)
			return true;
		return false;
	}
}
