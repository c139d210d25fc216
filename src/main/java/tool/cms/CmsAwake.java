/*
 * Emails a reminder to the test lead of each project that has applications with no release record,
 * within versions whose date window covers today. awake loads the active version names, runs one
 * prepared query per version, and mails each returned project only when isSystemTestBegin allows
 * it. sendMail looks up the tester's address, checks its suffix and sends through one lazily built
 * Mailer shared by all recipients. Every query runs on the inherited connection with the dbowner
 * table prefix.
 */
package tool.cms;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import syn.util.DbUtil;
import syn.util.Mailer;
import syn.zhcs.ZhcsBasic;

/**
 * 应用投产信息不全提醒批量
 *
 */
public class CmsAwake extends ZhcsBasic {

	public static void main(String[] args) throws SQLException {
		CmsAwake awake = new CmsAwake();
		awake.awake();

		close("批量执行完毕。");
	}
	
	/**
	 * Built on the first sendMail call so title and system are set once; each send then sets one
	 * receiver and removes it afterwards.
	 */
	Mailer mailer = null;

	public void awake() throws SQLException {
		logger.info("【应用批次信息不全提醒批量开始】");
		
		// Called outside the try, so a failure here propagates to the caller instead of being
		// logged; an empty list skips the loop and sends nothing.
		ArrayList versions = getVersions();
		
		// Rows come from the fixed department and test teams whose project application has no
		// matching (project_id, app_id) row in cms_app_release; distinct leaves one row per
		// project and test manager even when several apps lack records.
		String sql = new StringBuilder("select distinct b.project_id,b.project_name, c.testgroup, c.testername ")
			.append(" from ").append(dbowner).append("ctp_pm_projappl t, ").append(dbowner).append("ctp_pm_projectinfo b, ").append(dbowner).append("pm_testmanager c")
			.append(" where t.project_id in (select project_id").append(" from ").append(dbowner).append("ctp_pm_projectinfo").append(" where version = ? ").append(" and status != '9')")
			.append(" and t.project_id = b.project_id")
			.append(" and b.project_id = c.project_id")
			.append(" and c.dept = '珠海测试部'") 
			.append(" and t.testteam").append(" in ('珠海测试部', '技术部', '测试一组', '测试二组', '测试三组', '测试支持组')")
			.append(" and not exists (select distinct a.app_id")
			.append(" from ").append(dbowner).append("cms_app_release a").append(" where a.project_id = t.project_id")
			.append(" and a.app_id = t.appl_id)").append("order by c.testgroup, b.project_name").toString();
		logger.debug(sql);
		ResultSet rs = null;
		PreparedStatement psm = null;
		try{
			// Prepared once and rebound per version, with clearParameters before each bind.
			psm = zhcsConn.prepareStatement(sql);
			
			for (int i=0;i<versions.size();i++) {
				String version = (String) versions.get(i);
				
				psm.clearParameters();
				
				psm.setString(1, version);
				// Re-executing a JDBC statement closes its previous ResultSet, so only the last
				// one is left for the finally block.
				rs = psm.executeQuery();
				
				logger.debug(new StringBuilder("扫描[").append(version).append("]").toString());
				while(rs.next()){
					String projectName = rs.getString("project_name");
					long projectId = rs.getLong("project_id");
					String testername = rs.getString("testername");
					logger.debug(new StringBuilder(String.valueOf(projectName)).append(" 测试负责人:").append(testername).toString());
					
					// Mails only when no '系统测试' plan starts after today, which includes projects
					// with no such plan at all.
					if (isSystemTestBegin(projectId)) {
						if (testername != null)
							sendMail(projectName, testername);
						else
							logger.warn(new StringBuilder("项目[").append(projectName).append("]无测试负责人。").toString());
					}
				}
			}
		}catch(SQLException e){
			// Errors are logged and swallowed, so BatchControler still goes on to run the cleanup
			// batch.
			logger.error("应用批次信息提醒批量执行失败",e);
		}finally{
			DbUtil.closeResultSet(rs,"");
			DbUtil.closePreStatement(psm, "");
			logger.info("【应用批次信息不全提醒批量结束】");
		}
		
	}

	/**
	 * Dates are compared as text against today formatted as yyyy-MM-dd, which matches date order
	 * only when begindate and enddate use that same format.
	 */
	private ArrayList getVersions() throws SQLException {
		String sql = new StringBuilder("select t.version_name from ").append(dbowner).append("ams_version t")
			.append(" where t.begindate <=to_char(sysdate,'yyyy-MM-dd') and t.enddate>=to_char(sysdate,'yyyy-MM-dd')")
			.append(" order by t.begindate").toString();
		logger.debug(sql);
		ArrayList versions = new ArrayList();
		
		ResultSet rs = null;
		Statement sm = null;
		try{
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			while(rs.next()){
				String version = rs.getString("version_name");
				versions.add(version);
			}
			return versions;
		}
		finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closeStatement(sm, "");
		}
	}

	/**
	 * Returns true when the count of future-dated system test plans is zero; for example a count
	 * of 0 gives true and a count of 2 gives false.
	 */
	private boolean isSystemTestBegin(long projectId) throws SQLException {
		String sql = new StringBuilder("select count(1) cnt from ").append(dbowner)
		.append("pdm_plan t where t.project_id =? and t.name = '系统测试' and t.begindate>to_char(sysdate,'yyyy-MM-dd') ").toString();
	
		PreparedStatement psm = null;
		ResultSet rs = null;
		
		try {
			psm = zhcsConn.prepareStatement(sql);
			psm.setLong(1, projectId);
			rs = psm.executeQuery();
			if (rs.next()) {
				int cnt = rs.getInt("cnt");
				if (cnt <= 0)
					return true;
			} else {
				return true;
			}
		} finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closePreStatement(psm, "");
		}
		return false;
	}

	private void sendMail(String projectName, String tester) throws SQLException {
		if (mailer == null) {
			mailer = new Mailer(zhcsConn);
			mailer.setTitle("【珠海测试部内部管理系统】应用批次信息遗漏提醒--本邮件仅供内部提醒之用");
			mailer.setSystem("珠海测试部内部管理系统");
		}
		
		String email = getEmailAddress(tester);
		if (email != null && !"".equals(email.trim())) {
			// Only addresses ending in one of three fixed suffixes are mailed; any other address
			// is logged and skipped.
			if (!email.endsWith("@sdc.example")
					&& !email.endsWith("/珠海测试部/软件开发中心/EXAMPLE") 
					&& !email.endsWith("/珠海测试部/软件开发中心/EXAMPLE@EXAMPLE")) {
				logger.warn(new StringBuilder(tester).append(" 邮箱地址不符合要求[").append(email).append("].").toString());
				return;
			}
			mailer.setSingleReceiver(email);
			logger.debug(new StringBuilder(tester).append(" 邮箱地址:").append(email).toString());
			mailer.send(new StringBuilder("项目:[").append(projectName).append("]有应用的投产批次信息不全，请及时补充，谢谢").toString());
			// Removed after each send because the same Mailer instance is reused for every
			// project.
			mailer.removeReceiver(email);
		} else {
			logger.warn(new StringBuilder(tester).append(" 没有邮箱地址.").toString());
		}
	}

	/**
	 * Returns the email of the first user row with this id, or null when there is none; the stored
	 * email itself may also be null.
	 */
	private String getEmailAddress(String tester) throws SQLException {
		String sql = new StringBuilder("select email from ").append(dbowner)
			.append("ctp_user where id=?").toString();
		ResultSet rs = null;
		PreparedStatement psm = null;
		try{
			psm = zhcsConn.prepareStatement(sql);
			psm.setString(1, tester);
			rs = psm.executeQuery();
			if (rs.next()) {
				return rs.getString("email");
			}
			return null;
		}
		finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closePreStatement(psm, "");
		}	
	}
	
}
