/*
 * Sets up, once per process, the state that the sync steps share through static fields: the
 * logger, settings read from ./conf/conf.ini, one database connection with auto-commit off, a sync
 * id taken from a database sequence, and two mailers. The constructor fills each field only while
 * it is still unset, so later instances reuse what the first one built. The static helpers then
 * run SQL on that connection, read step dates and report failures through error. Every change
 * stays pending until commit, and close releases the mailers and the connection at the end of a
 * run.
 */
package syn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import syn.util.ConfReader;
import syn.util.DBConn;
import syn.util.DbUtil;
import syn.util.LoggerCreater;
import syn.util.Mailer;

/**
 * 基本同步操作类：数据库连接获取、日志记录、邮件发送等
 *
 */
public class SynBasic {
	
	/**
	 * Shared by every helper below; because auto-commit is switched off when it is opened, nothing
	 * written through it is kept until commit runs.
	 */
	public static Connection zhcsConn; // 珠海测试部内部管理系统
	
	public static Logger logger = null;
	
	/**
	 * Stays at zero or -1 when the sequence query fails, so the next constructor call tries again.
	 */
	public static long SynId;   // 同步id
	/**
	 * Keys read from it here are DBIP, DBNAME, DBUSER, DBPASSWORD, SYSTEMADMIN and PROJECT_ADMIN.
	 */
	public static Hashtable confs = null;
	
	public static Mailer mail_sys = null;    // 系统邮件
	public static Mailer mail_admin = null;   // 发送到项目管理员的邮件
	
	public static PreparedStatement ps = null;
	
	/**
	 * The order matters: getConf logs, so the logger comes first; the connection needs the
	 * settings; the sync id and both mailers need the connection.
	 */
	public SynBasic() {

		if (logger == null) {
			logger = LoggerCreater.getLogger("SynRpmLogger");	
		}
		
		// 获取配置信息
		if (confs == null) {
			getConf();
		}
		
		// 珠海部内部管理系统数据库连接信息
		if (zhcsConn == null) {
			createZhcsConn();
		}
		
		// 获取同步ID
		if (SynId <= 0) {
			SynId = getSynId();
		}
		
		if (mail_sys == null) {
			createSysMailer();
		}
		
		if (mail_admin == null) {
			createAdminMailer();
		}
		
	}
	
	/**
	 * 获取配置信息
	 *
	 */
	private void getConf() {
		ConfReader confReader = new ConfReader();
		confs = confReader.getConfigParam("./conf/conf.ini",logger);
		logger.info("获取配置文件信息完成");
	}
	/**
	 * 创建内部管理系统数据库连接
	 */
	public void createZhcsConn() {
		try {
			String DBIP = (String) confs.get("DBIP");
			String DBNAME = (String) confs.get("DBNAME");
			String DBUSER = (String) confs.get("DBUSER");
			String DBPASSWORD = (String) confs.get("DBPASSWORD");
			logger.info("DBIP=" + DBIP);
			logger.info("DBNAME=" + DBNAME);
			logger.info("DBUSER=" + DBUSER);
			DBConn dbconn = new DBConn();
			dbconn.setDBHost(DBIP);
			dbconn.setSID(DBNAME);
			dbconn.setuserID(DBUSER);
			dbconn.setpassword(DBPASSWORD);
			zhcsConn = dbconn.conn();
			// Lets a whole sync step and its status row be committed together as one unit.
			zhcsConn.setAutoCommit(false);
			logger.info("建立内管数据库连接。");
		} catch (Exception e) {
			error("建立内管数据库连接失败", e);
		}
	}
	
	/**
	 * Prefixed to table and sequence names in the SQL strings, so it must keep its trailing dot,
	 * giving for example ctp.rpm_syn_steps.
	 */
	public static String dbowner = "ctp.";
	/**
	 * 记录错误日志，并发送邮件给系统管理员
	 * @param notes
	 * @param e
	 */
	public static void error(String notes, Throwable e) {
		logger.error(notes, e);
		// 系统邮件对象尚未建立（构造时连接或同步序号出错）时只记日志
		if (mail_sys != null)
			mail_sys.send(notes);
	}
	/**
	 * 获得同步序号
	 * @return
	 */
	private long getSynId() {
		Statement sm = null;
		ResultSet rs = null;
		// Each execution advances the sequence, so every run that reaches this query gets a
		// different id.
		String sql = "select  " + dbowner + "CTP_PM_SQ_RPMSYN.Nextval synId from dual";
		
		try {
			
			sm = zhcsConn.createStatement();
			rs = sm.executeQuery(sql);
			if (rs.next()) {
				long synId = rs.getLong("synId");
				logger.debug("同步ID：" + synId);
				return synId;
			}
			// A query that returns no row gives -1, the same value as a failure.
			return -1;
		} catch (SQLException e) {
			logger.error(sql);
			error("获取本次同步序号失败", e);
			return -1;
		} finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closeStatement(sm, "");
		}
	}
	
	/**
	 * 新建系统邮件发送对象。
	 */
	public void createSysMailer() {
		try {
			String SYSTEM_ADMIN = (String) confs.get("SYSTEMADMIN");
			logger.info("SYSTEMADMIN:" + SYSTEM_ADMIN);
			mail_sys = new Mailer(zhcsConn);
			mail_sys.setTitle("【珠海测试部内部管理系统】项目数据同步错误信息--本邮件仅供内部提醒之用");
			mail_sys.setMutiReceiver(SYSTEM_ADMIN);
			mail_sys.setSystem("珠海测试部内部管理系统");
			logger.info("建立系统邮件对象。");
		} catch (Exception e) {
			error("建立系统邮件对象失败", e);
		}
	}
	
	/**
	 * 新建业务邮件发送对象。
	 */
	public void createAdminMailer() {
		try {
			mail_admin = new Mailer(zhcsConn);
			mail_admin.setTitle("【珠海测试部内部管理系统】项目数据同步提示信息--本邮件仅供内部提醒之用");
			
			String PROJECT_ADMIN = (String) confs.get("PROJECT_ADMIN");
			logger.info("PROJECTADMIN:" + PROJECT_ADMIN);
			// With no project admin configured, the mailer is kept with only its title set,
			// without receivers or a system name.
			if (PROJECT_ADMIN == null || "".equals(PROJECT_ADMIN)) {
				return;
			}
			mail_admin.setMutiReceiver(PROJECT_ADMIN);
			mail_admin.setSystem("珠海测试部内部管理系统");
			logger.info("建立业务邮件对象。");
		} catch (Exception e) {
			error("建立业务邮件对象失败", e);
		}
	}
	
	/**
	 * 执行更新
	 * @param stepName
	 * @param sql
	 * @return
	 */
	public static int executeUpdate(String stepName,String sql) {
		int updateCount = 0;
		Statement sm = null;
		try {
			sm = zhcsConn.createStatement();			
			// On failure the SQL is logged, error reports the step name, and 0 is returned, the
			// same as when no rows match.
			updateCount = sm.executeUpdate(sql);
		} catch (SQLException e) {
			logger.error(sql);
			error(stepName, e);
		} finally {
			DbUtil.closeStatement(sm, "关闭Statement");
		}
		return updateCount;
	}
	
	/**
	 * 查询RPM项目信息上次更新日期lastUpdateDate
	 * @return
	 */
	public static String getLastUpdateDate(String stepName) {
		String sql = "select lastUpdateDate from " + dbowner + "rpm_syn_steps  where step_name=?";
		ResultSet rs = null;
		PreparedStatement sm =  null;
		try {
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, stepName);
			rs = sm.executeQuery();
			if(rs.next()) {
				String lastUpdateDate = rs.getString("lastUpdateDate");
				logger.debug("项目信息上个更新日期（lastUpdateDate）=" + lastUpdateDate);
				return lastUpdateDate;
			} 
		} catch (SQLException e) {
			error("查询上次更新日期", e);
		} finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closeStatement(sm, "");
		}
		
		// Reached when the step has no row in rpm_syn_steps or the query failed; the stored date
		// is written by the controller's success status as yyyy-mm-dd, the same format as this
		// fallback.
		return "2011-01-01";
	}
	
	public float toFloatValue(String floatStr) {
		float floatValue = 0;
		if (floatStr != null && !"".equals(floatStr)) {
			// A null or empty string gives 0; for example "2.5" gives 2.5f, while text that is not
			// a number throws NumberFormatException to the caller.
			floatValue = Float.valueOf(floatStr);
		}
		return floatValue;
	}
	
	/**
	 * Delphi值转换为功能点的方法
	 * @param delphi
	 * @return
	 */
	public float delphiToFunctionPoint(float delphi) {
		//TODO: 还没有转换方法，先留着
		return delphi;
	}
	
	public static String getToday() {
		// Gives the local date as a four-digit year, month and day joined by hyphens, the same
		// shape as the lastUpdateDate values.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date());
	}
	
	/**
	 * 提交数据库的修改
	 */
	public static void commit(String msg) {
		try {
			// Commits everything written on the shared connection since the last commit, across
			// all steps; a failure is reported under msg.
			zhcsConn.commit();
		} catch (SQLException e) {
			error(msg, e);
		}
	}
	
	public static void close(String msg) {
		// The mailers are closed before the connection they were built with; one never built is
		// skipped.
		if (mail_sys != null)
			mail_sys.close();
		if (mail_admin != null)
			mail_admin.close();
		try {
			if (zhcsConn != null) {
			      zhcsConn.close();
			      // Setting the field to null lets a later constructor open a new connection.
			      zhcsConn = null;
			    }
		} catch (SQLException e) {
			error(msg, e);
		}
		logger.info("关闭数据库连接");
	}
}
