/*
 * Checks whether an application with a given English name is already in ctp_pm_application, and
 * adds new application rows to that table. The connection zhcsConn, the schema prefix dbowner and
 * the error and commit helpers are inherited from ZhcsBasic. To add an application, the caller
 * fills the public fields and calls addNewApplication. That method draws an id from the
 * CTP_PM_SQ_APPL sequence, inserts the row and commits.
 */
package syn.zhcs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import syn.util.DbUtil;

public class Application extends ZhcsBasic {
	public long zhcsId;
	public String name_chs;
	public String name_eng;
	public String testDept = "";
	public String testType = "";
	public String devDept = "";

	public String status = "";

	/**
	 * The name is trimmed before the lookup, and a null name throws NullPointerException before
	 * any query runs. The method returns true only when the count is above zero; a missing row or
	 * an SQLException returns false, so a failed query reads as "absent".
	 */
	public static boolean hasApplication(String appEnglishName) {
		PreparedStatement sm = null;
		ResultSet rs = null;
		int applCountOfEnglishNameInC2ms = 0;
		try {
			sm = zhcsConn.prepareStatement("select count(*) cnt from " + dbowner
					+ "ctp_pm_application t " + "where t.engname_rpm=?");
			sm.setString(1, appEnglishName.trim());
			rs = sm.executeQuery();

			if (!rs.next())
				return false;

			applCountOfEnglishNameInC2ms = rs.getInt("cnt");
			if (applCountOfEnglishNameInC2ms <= 0)
				return false;
		} catch (SQLException e) {
			error("判断应用是否存在", e);
			return false;
		} finally {
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm,"");
		}

		return true;
	}

	// C2MS数据中新增新应用
	public void addNewApplication() {
		// 1、获取新应用标识
		zhcsId = getNewApplicationId();
		// getNewApplicationId gives -1 when the sequence query returns no row or fails, and in
		// that case nothing is inserted or committed.
		if (zhcsId == -1)
			return;

		// 2、插入新应用记录
		insertNewApplication();
		// The commit message names the application in the name_eng:name_chs form from
		// getAppFullName.
		commit("提交数据库操作:新增应用[" + getAppFullName() + "]");
	}

	// 向C2MS中插入一条新应用记录
	private int insertNewApplication() {
		// The status is fixed to '0' and SYN_TIMESTAMP is the database clock as text; the seven
		// placeholders take, in order, id, full name, testType (into appl_sort), testDept,
		// devDept, name_eng and name_chs.
		String sql = "insert into "
				+ dbowner
				+ "ctp_pm_application(appl_id,appl_name,appl_sort,test_dept,dev_dept,status,SYN_TIMESTAMP,engname_rpm,chsname_rpm)"
				+ " values (?,?,?,?,?,'0'"
				+ ",to_char(sysdate,'yyyy-mm-dd hh24:mi:ss')" + ",?,?)";

		PreparedStatement ps = null;
		try {
			ps = zhcsConn.prepareStatement(sql);
			ps.setLong(1, zhcsId);
			ps.setString(2, getAppFullName());
			ps.setString(3, testType);
			ps.setString(4, testDept);
			ps.setString(5, devDept);
			ps.setString(6, name_eng);
			ps.setString(7, name_chs);
			return ps.executeUpdate();
		} catch (SQLException e) {
			error("插入应用", e);
			return 0;
		} finally {
			DbUtil.closeStatement(ps,"");
		}
	}

	public String getAppFullName() {
		// For example, name_eng "ABC" and name_chs "测试" give "ABC:测试"; a null field shows up as
		// the text "null".
		return name_eng + ":" + name_chs;
	}

	// C2ms中生成一个新的应用编号
	private int getNewApplicationId() {
		Statement sm = null;
		ResultSet rs = null;
		// Each call takes a value from the sequence, even when the insert that follows does not
		// succeed.
		String sql = "select " + dbowner + "CTP_PM_SQ_APPL.Nextval SQ from dual";
		try {
			sm = zhcsConn.createStatement();

			rs = sm.executeQuery(sql);
			if (!rs.next())
				return -1;

			// The int is widened to long in zhcsId; -1 is the failure marker that
			// addNewApplication checks for.
			return rs.getInt("SQ");
		} catch (SQLException e) {
			error("获取新应用ID失败！", e);
			return -1;
		} finally {
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm,"");
		}

	}
}
