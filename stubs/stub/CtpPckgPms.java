package stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * 替身：内管库的存储过程包 CTP_PCKG_PMS（PL/SQL，随 Oracle 库，拿不到），以 H2 别名实现
 * （stubs/db/ctp_pckg_pms.sql）。每个过程的参数与 ? 一一对应，OUT 参数放在返回行的同序号列；
 * retCode 成功为 "0"，出错为 "-1" 并在 retMsg 给出错误；与 PL/SQL 过程一样自行提交。
 */
public class CtpPckgPms {
	static final String ZHCS_TEAMS = "('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')";

	public static ResultSet getProjectId(Connection conn, String taskNo, String retCode, String retMsg,
			String projectId) throws SQLException {
		if (columnsOnly(conn))
			return out(4);
		try {
			Object[] row = row(conn, "select project_id from ctp.ctp_pm_projectinfo where task_num=?", taskNo);
			if (row == null)
				row = row(conn, "select ctp.ctp_pm_sq_projid.nextval from dual");
			conn.commit();
			return out(4, "0", "", row[0]);
		} catch (SQLException e) {
			return out(4, "-1", e.getMessage(), null);
		}
	}

	public static ResultSet updateProjectInfo(Connection conn, String projectId, String name, String noZh,
			String no, String version, String devDept, String testDept, String coTestDept, String pgjd,
			String sysTestBegin, String reportDate, String lastVersionDate, String delphiFp, String functionFp,
			String synId, String retCode, String retMsg) throws SQLException {
		if (columnsOnly(conn))
			return out(17);
		try {
			Object[] values = { name, noZh, no, version, devDept, testDept, pgjd, date(sysTestBegin), date(reportDate),
					date(lastVersionDate), delphiFp, functionFp, synId, projectId };
			String columns = "project_name,icbc_num,task_num,version,coding_dept,test_dept,workpoint_sourse,"
					+ "sys_test_begin,report_date,lastversion_date,proj_delphi_fp,proj_function_fp,syn_id,project_id";
			if (update(conn, "update ctp.ctp_pm_projectinfo set " + columns.replace(",", "=?,")
					+ "=? where project_id=?", append(values, projectId)) == 0) {
				update(conn, "insert into ctp.ctp_pm_projectinfo (" + columns
						+ ",status,record_date) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,'新建',sysdate)", values);
				// 与新增项目时一样登记主测（1）与协测（2）部门
				update(conn, "insert into ctp.pm_testmanager (project_id,dept,type,syn_id) values (?,?,'1',?)",
						projectId, testDept, synId);
				for (String dept : coTestDept == null ? new String[0] : coTestDept.split(";"))
					if (dept.trim().length() > 0)
						update(conn, "insert into ctp.pm_testmanager (project_id,dept,type,syn_id) values (?,?,'2',?)",
								projectId, dept, synId);
			}
			conn.commit();
			return out(17, "0", "");
		} catch (Exception e) {
			return out(17, "-1", e.getMessage());
		}
	}

	public static ResultSet updateProjAppl(Connection conn, String projectId, String appEngName, String devDept,
			String testDept, String oriFp, String oriDp, String synId, String retCode, String retMsg)
			throws SQLException {
		if (columnsOnly(conn))
			return out(9);
		try {
			Object[] appl = row(conn, "select appl_id from ctp.ctp_pm_application where engname_rpm=?", appEngName);
			if (appl == null)
				return out(9, "-1", "应用[" + appEngName + "]不存在");
			String match = " where project_id=? and appl_id=? and nvl(dev_dept,' ')=nvl(?,' ') and nvl(testteam,' ')=nvl(?,' ')";
			if (update(conn, "update ctp.ctp_pm_projappl set ori_fp=?,ori_dp=?,syn_id=?" + match,
					round2(oriFp), round2(oriDp), synId, projectId, appl[0], devDept, testDept) == 0)
				update(conn, "insert into ctp.ctp_pm_projappl (projappl_id,project_id,projappl_name,testteam,dev_dept,"
						+ "appl_id,ori_fp,ori_dp,syn_id,workpoint,add_date,adjustcoef,s_adjustcoef,oribugnum,newbugnum,"
						+ "s_oribugnum,s_newbugnum) select ctp.ctp_pm_sq_projapplid.nextval,?,appl_name,?,?,appl_id,"
						+ "?,?,?,0,to_char(sysdate,'yyyy-MM-dd'),1,1,0,0,0,0"
						+ " from ctp.ctp_pm_application where appl_id=?",
						projectId, testDept, devDept, round2(oriFp), round2(oriDp), synId, appl[0]);
			conn.commit();
			return out(9, "0", "");
		} catch (SQLException e) {
			return out(9, "-1", e.getMessage());
		}
	}

	public static ResultSet clearProjAppl(Connection conn, String projectId, String synId, String retCode,
			String retMsg, String clearCount, String clearMsg) throws SQLException {
		if (columnsOnly(conn))
			return out(6);
		try {
			String where = " from ctp.ctp_pm_projappl where project_id=? and nvl(syn_id,-1)!=?";
			List<String> cleared = names(conn, "select projappl_name||' '||testteam" + where, projectId, synId);
			update(conn, "delete" + where, projectId, synId);
			conn.commit();
			return out(6, "0", "", cleared.size(), join(cleared));
		} catch (SQLException e) {
			return out(6, "-1", e.getMessage(), 0, "");
		}
	}

	/** 应用折算功能点：workpoint = ori_fp*(项目功能点/应用功能点之和) + ori_dp*德尔菲折算率 */
	public static ResultSet calculateFp(Connection conn, String projectId, String retCode, String retMsg)
			throws SQLException {
		if (columnsOnly(conn))
			return out(3);
		try {
			Object[] project = row(conn, "select version,nvl(proj_function_fp,0),(select nvl(sum(ori_fp),0) from"
					+ " ctp.ctp_pm_projappl a where a.project_id=p.project_id) from ctp.ctp_pm_projectinfo p"
					+ " where project_id=?", projectId);
			double sumOriFp = ((Number) project[2]).doubleValue();
			double fpRate = sumOriFp > 0.001 ? ((Number) project[1]).doubleValue() / sumOriFp : 0;
			update(conn, "update ctp.ctp_pm_projappl set workpoint=round(nvl(ori_fp,0)*?+nvl(ori_dp,0)*?,2)"
					+ " where project_id=?", fpRate, getDp2fpRate(conn, (String) project[0]), projectId);
			conn.commit();
			return out(3, "0", "");
		} catch (Exception e) {
			return out(3, "-1", e.getMessage());
		}
	}

	/** 缺陷数标杆 = workpoint*版本标杆系数/100（本部各组用 dd/ds，其他用 cd/cs），新标杆再乘调节系数 */
	public static ResultSet calculateBug(Connection conn, String projectId, String retCode, String retMsg)
			throws SQLException {
		if (columnsOnly(conn))
			return out(3);
		try {
			Object[] project = row(conn, "select version from ctp.ctp_pm_projectinfo where project_id=?", projectId);
			String pole = "nvl((select max(a.%s) from ctp.ams_vapplication a where a.appl_id=t.appl_id"
					+ " and (a.version=? or a.version is null)),0)";
			String zhcs = "(case when t.testteam in " + ZHCS_TEAMS + " then " + pole + " else " + pole + " end)";
			String dpole = "t.workpoint*" + String.format(zhcs, "ddpole", "cdpole") + "/100";
			String spole = "t.workpoint*" + String.format(zhcs, "dspole", "cspole") + "/100";
			Object[] params = new Object[9];
			Arrays.fill(params, project[0]);
			params[8] = projectId;
			update(conn, "update ctp.ctp_pm_projappl t set oribugnum=round(" + dpole + ",2),newbugnum=round(" + dpole
					+ "*t.adjustcoef,2),s_oribugnum=round(" + spole + ",2),s_newbugnum=round(" + spole
					+ "*t.s_adjustcoef,2) where t.project_id=?", params);
			conn.commit();
			return out(3, "0", "");
		} catch (Exception e) {
			return out(3, "-1", e.getMessage());
		}
	}

	/** retMsg：本项目最近一次同步写入的应用 */
	public static ResultSet checkChange(Connection conn, String projectId, String retCode, String retMsg)
			throws SQLException {
		if (columnsOnly(conn))
			return out(3);
		try {
			return out(3, "0", join(names(conn, "select projappl_name||' '||testteam from ctp.ctp_pm_projappl"
					+ " where project_id=? and syn_id=(select max(syn_id) from ctp.ctp_pm_projappl where project_id=?)"
					+ " order by projappl_id", projectId, projectId)));
		} catch (SQLException e) {
			return out(3, "-1", e.getMessage());
		}
	}

	public static double getDp2fpRate(Connection conn, String version) throws SQLException {
		Object[] row = row(conn, "select rate from ctp_pckg_pms.dp2fp_rate where version=?", version);
		return row == null ? 1 : ((Number) row[0]).doubleValue();
	}

	/** H2 预备调用时用这个连接调一次，只要列 */
	static boolean columnsOnly(Connection conn) throws SQLException {
		return "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
	}

	/** 有 columns 列的结果；给了值时加一行，值放在最后几列（OUT 参数的位置） */
	static ResultSet out(int columns, Object... values) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 1; i <= columns; i++)
			rs.addColumn("P" + i, Types.VARCHAR, 4000, 0);
		if (values.length > 0) {
			Object[] row = new Object[columns];
			for (int i = 0; i < values.length; i++)
				row[columns - values.length + i] = values[i] == null ? null : values[i].toString();
			rs.addRow(row);
		}
		return rs;
	}

	static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, "".equals(params[i]) ? null : params[i]);
		return ps;
	}

	static int update(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(conn, sql, params);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	static Object[] row(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(conn, sql, params);
		try {
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return null;
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getObject(i + 1);
			return row;
		} finally {
			ps.close();
		}
	}

	static List<String> names(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = prepare(conn, sql, params);
		List<String> names = new ArrayList<String>();
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				names.add(rs.getString(1));
			return names;
		} finally {
			ps.close();
		}
	}

	static String join(List<String> names) {
		StringBuilder text = new StringBuilder();
		for (String name : names)
			text.append(text.length() > 0 ? ";" : "").append(name);
		return text.toString();
	}

	static java.sql.Date date(String text) {
		return text == null || text.length() == 0 ? null : java.sql.Date.valueOf(text);
	}

	static java.math.BigDecimal round2(String number) {
		return new java.math.BigDecimal(number).setScale(2, java.math.RoundingMode.HALF_UP);
	}

	static Object[] append(Object[] values, Object last) {
		Object[] all = new Object[values.length + 1];
		System.arraycopy(values, 0, all, 0, values.length);
		all[values.length] = last;
		return all;
	}
}
