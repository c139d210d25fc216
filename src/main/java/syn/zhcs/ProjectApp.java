/*
 * Keeps the per-application rows of a project in ctp_pm_projappl. Static methods sum original
 * function points, either over a whole project or over the listed test teams. They also write
 * converted points into workpoint and derive bug-count targets from workpoint and the version's
 * coefficients. An instance describes one project application: it loads its application id and
 * name from ctp_pm_application, then checks for, inserts or re-tags a matching row. The instance
 * methods share appId, appName and testDept, which fillZhcsAppInfo sets and marks with isFillInfo.
 * Because caculateBugTarget reads workpoint, convertFunctionPoint has to run first for the targets
 * to reflect current points.
 */
package syn.zhcs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import syn.util.DbUtil;

public class ProjectApp extends ZhcsBasic {
    /**
     * Project id that every instance query and update is limited to.
     */
    public long zhcsProjectId;

    /**
     * Filled from appl_id by fillZhcsAppInfo; stays 0 while no application row has matched.
     */
    long appId;

    /**
     * Key for the application lookup; when null or empty, the lookup falls back to a fixed
     * placeholder Chinese name.
     */
    public String appEngName;

    String appName;

    /**
     * May be replaced by the application's own test_team during fillZhcsAppInfo; it also selects
     * which match rule isExist and synProjAppSynId use.
     */
    public String testDept;

    public String devDept;

    // 原始功能点法功能点
    public double oriFp;

    // 原始Delphi法功能点
    public double oriDp;
    
    // 折算功能点

    double convertedFp;

    /**
     * Starts empty, so the insert writes an empty remarks literal unless a caller sets it.
     */
    public String notes = "";

    // 是否已从应用表补全应用ID、应用名称等信息
    boolean isFillInfo = false;

    /**
     * 计算项目下各应用的折算功能点（workpoint）
     * 
     * @param zhcsProjectId
     *            项目ID
     * @param fpConvertRate
     *            功能点法功能点折算系数
     * @param dpConvertRate
     *            Delphi法功能点折算系数
     */
    public static void convertFunctionPoint(long zhcsProjectId,
            double fpConvertRate, double dpConvertRate) {
        logger.debug(new StringBuilder("fpConvertRate:").append(fpConvertRate)
                .toString());
        logger.debug(new StringBuilder("dpConvertRate:").append(dpConvertRate)
                .toString());
        // Every row of the project is rewritten. For example, ori_fp 100 and ori_dp 40 with rates
        // 0.8 and 0.5 give workpoint round(80+20,2) = 100.00.
        String sql1 = new StringBuilder("update ").append(dbowner).append(
                "ctp_pm_projappl set workpoint= round(ori_fp*").append(
                fpConvertRate).append("+ori_dp*").append(dpConvertRate).append(
                ",2)").append(" where project_id=").append(zhcsProjectId)
                .toString();
        executeUpdate("", sql1);
    }

    /**
     * 获取项目下所有应用的原始功能点法功能点之和
     * 
     * @param zhcsProjectId
     *            项目ID
     * @return 返回功能点法原始功能点之和
     */
    public static double getProjectOriFp(long zhcsProjectId) {
        Statement sm = null;
        ResultSet rs = null;        
        // An aggregate without GROUP BY yields one row even for a project with no applications.
        // SUM is then NULL, and getDouble reads SQL NULL as 0, so an empty project gives 0.
        String sql = new StringBuilder("select sum(ori_fp) sumOriFp").append(
                " from ").append(dbowner).append(
                "ctp_pm_projappl t where t.project_id=").append(zhcsProjectId)
                .toString();
        try {
            sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
            if (rs.next()) {
                return rs.getDouble("sumOriFp");
            } else {
                return 0;
            }
        } catch (SQLException e) {
            // The SQL text is logged and control falls through to return 0.0, so callers see the
            // same value for a failure as for an empty sum.
            logger.error(sql);
            error("获取应用功能点法功能点原始数据之和", e);
        } 
        finally
        {
            // The finally block also runs after the early returns inside try, so the result set
            // and statement are closed on every path.
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
        return 0.0;
    }

    /**
     * 获取项目下所有应用的原始Delphi法功能点之和
     * 
     * @param zhcsProjectId
     *            项目ID
     * @return 返回DelPhi法原始功能点之和
     */
    public static double getProjectOriDp(long zhcsProjectId)
    {
        Statement sm = null;
        ResultSet rs = null;        
        // Same shape as getProjectOriFp but over ori_dp: NULL, no rows or a failure all give 0.
        String sql = new StringBuilder("select sum(ori_dp) sumOriDp").append(
                " from ").append(dbowner).append(
                "ctp_pm_projappl t where t.project_id=").append(zhcsProjectId)
                .toString();
        try {
            sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
            if (rs.next()) {
                return rs.getDouble("sumOriDp");
            } else {
                return 0;
            }
        } catch (SQLException e) {
            logger.error(sql);
            error("获取应用Delphi法功能点原始数据之和", e);
        } 
        finally
        {
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
        return 0.0;
    }

    /**
     * 获取项目总部门内应用功能点数，考虑折算
     * 
     * @param zhcsProjectId
     * @param appFpConvertRate
     *            功能点折算系数
     * @return deptConvertedFp
     */
    public static double getDeptConvertedFp(long zhcsProjectId,
            double appFpConvertRate) {
    	Statement sm = null;
        ResultSet rs = null;        
        // The rate multiplies the sum inside SQL, and only rows whose testteam is one of the six
        // listed teams count. For example, ori_fp 30 and 50 in listed teams plus 20 in another
        // team, with rate 0.8, give 64.0.
        String sql = new StringBuilder("select ").append("sum(ori_fp)*").append(
                appFpConvertRate).append(" deptConvertedFp").append(
                " from ").append(dbowner).append("ctp_pm_projappl where ")
                .append("project_id=").append(zhcsProjectId).append(
                        " and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')").toString();

        try {
        	sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
            if (rs.next()) {
                return rs.getDouble("deptConvertedFp");
            } else {
                return 0;
            }
        } catch (SQLException e) {
            // On failure the method logs and returns 0.0, like the other sum helpers.
            logger.error(sql);
            error("获取部门应用折算功能点之和", e);
        } 
        finally
        {
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
        return 0.0;

    }

    /**
	 * 获取项目总部门内应用Delphi法功能点数，考虑折算
	 * 
	 * @param zhcsProjectId
	 * @param dfConvertRate
	 * @return deptConvertedDp
	 */
	public static double getDeptConvertedDp(long zhcsProjectId,
			double dfConvertRate) {
		Statement sm = null;
        ResultSet rs = null;        
        // Delphi counterpart of getDeptConvertedFp: the listed-team sum of ori_dp multiplied by
        // the rate.
        String sql = new StringBuilder("select ").append("sum(ori_dp)*").append(
                dfConvertRate).append(" deptConvertedDp").append(
                " from ").append(dbowner).append("ctp_pm_projappl where ")
                .append("project_id=").append(zhcsProjectId).append(
                        " and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')").toString();
		try {
			sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
			if (rs.next()) {
				return rs.getDouble("deptConvertedDp");
			} else {
				return 0.0;
			}
		} catch (SQLException e) {
			logger.error(sql);
			error("获取部门应用折算Delphi功能点之和", e);
		} finally {
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
		return 0.0;
	}

	/**
	 * 获取部门应用原始功能点之和
	 * 
	 * @param zhcsProjectId
	 * 
	 * @return deptOriFp
	 */
	public static double getDeptOriFp(long zhcsProjectId) {
		Statement sm = null;
        ResultSet rs = null;        
        // Unconverted listed-team sum of ori_fp; when no rows match, SUM is NULL and is read as 0.
        String sql = new StringBuilder("select ").append("sum(ori_fp)").append(
                " deptOriFp").append(" from ").append(dbowner).append(
                "ctp_pm_projappl where ").append("project_id=").append(
                zhcsProjectId).append(
                " and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')").toString();

		try {
			sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
			if (rs.next()) {
				return rs.getDouble("deptOriFp");
			} else {
				return 0.0;
			}
		} catch (SQLException e) {
			logger.error(sql);
			error("获取部门原始功能点之和", e);
		} finally {
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
		return 0.0;
	}

	/**
	 * 获取部门应用原始Delphi法功能点之和
	 * 
	 * @param zhcsProjectId
	 * 
	 * @return deptOriDp
	 */
	public static double getDeptOriDp(long zhcsProjectId) {
		Statement sm = null;
        ResultSet rs = null;        
        // Unconverted listed-team sum of ori_dp, with the same NULL-to-0 behaviour.
        String sql = new StringBuilder("select ").append("sum(ori_dp)").append(
                " deptOriDp").append(" from ").append(dbowner).append(
                "ctp_pm_projappl where ").append("project_id=").append(
                zhcsProjectId).append(
                " and testteam in ('测试一组','测试二组','测试三组','测试四组','技术部','珠海测试部')").toString();

		try {
			sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
			if (rs.next()) {
				return rs.getDouble("deptOriDp");
			} else {
				return 0.0;
			}
		} catch (SQLException e) {
			logger.error(sql);
			error("获取部门原始Delphi功能点之和", e);
		} finally {
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
		return 0.0;
	}

	private double convertDelphiFp(double delphiFp, double dfConvertRate) {
		return delphiFp * dfConvertRate;
	}

	/**
	 * 按版本的标杆系数计算项目下各应用的缺陷数标杆
	 * 
	 * @param zhcsProjectId
	 * @param version
	 */
    public static void caculateBugTarget(long zhcsProjectId, String version)
    {
        Statement sm = null;
        ResultSet rs = null;        
        // The left join keeps every application of the project. Rows with no coefficient entry for
        // this version (or for a null version) get all four coefficients as 0 through nvl, so
        // their targets become 0. An application matching both a version row and a null-version
        // row appears twice, and each appearance issues its own update for the same projappl_id.
        String sql = new StringBuilder("select t.*,").append("nvl(a1.cdpole,0) cdpole, ").append(
                "nvl(a1.cspole,0) cspole, ").append("nvl(a1.ddpole,0) ddpole,").append(
                "nvl(a1.dspole,0) dspole ")
                .append(" from ").append(dbowner).append("ctp_pm_projappl t left join (select * from ").append(
                        dbowner).append("ams_vapplication a where a.version='").append(escapeSql(version)).append("' or a.version is null) ").append(
                " a1 on t.appl_id = a1.appl_id where t.project_id=").append(zhcsProjectId).toString();

        try {
            sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
            while (rs.next()) {
                // workpoint is read as a float, so it should already hold the converted points
                // written by convertFunctionPoint.
                double convertedFunctionPoint = rs.getFloat("workpoint");
                String testTeam = rs.getString("testteam");                
                float cspole_rate = rs.getFloat("cspole");
                float dspole_rate = rs.getFloat("dspole");
                float cdpole_rate = rs.getFloat("cdpole");
                float ddpole_rate = rs.getFloat("ddpole");
                //调节系数
                float adjustcoef = rs.getFloat("adjustcoef");
                float adjustcoef_s = rs.getFloat("s_adjustcoef");
                long projAppId = rs.getLong("projappl_id");
                
                double spole = 0.0;
                double dpole = 0.0;
                //珠海部的标杆系数计算
                if(isTestByZhcs(testTeam))
                {
                    spole = getBugNumberTarget(convertedFunctionPoint, dspole_rate);
                }  
                else                
                {
                    spole = getBugNumberTarget(convertedFunctionPoint, cspole_rate);
                }
                
                if (isTestByZhcs(testTeam))
                {
                    dpole = getBugNumberTarget(convertedFunctionPoint, ddpole_rate);
                }
                else
                {
                    dpole = getBugNumberTarget(convertedFunctionPoint, cdpole_rate);
                }
                  
                // Worked example: workpoint 200, ddpole 5.5 and adjustcoef 1.2 give oribugnum
                // 11.00 and newbugnum 13.20. s_oribugnum and s_newbugnum follow the same pattern
                // from spole and s_adjustcoef.
                String sql_app_update = new StringBuilder("update ").append(dbowner).append("ctp_pm_projappl set ").append("oribugnum=").append("round(").append(dpole).append(",2)").append(
                            ",newbugnum=").append("round(").append(
                            dpole * adjustcoef).append(",2)").append(",s_oribugnum=").append("round(").append(
                                            spole).append(",2)").append(",s_newbugnum=").append("round(").append(
                                                            spole * adjustcoef_s).append(",2)").append(" where projappl_id=").append(projAppId).toString();
                                // One update is issued per joined row while rs is still being
                                // iterated.
                                executeUpdate("更新标杆信息",sql_app_update);
            }
        } catch (SQLException e) {
            // A query failure stops processing of the remaining rows; updates already issued for
            // earlier rows were sent before the failure.
            logger.error(sql);
            error("更新标杆信息",e);
        }
        finally
        {
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
    }

    // 按应用英文名从应用表补全应用ID、应用名称，必要时补全测试部门
    private void fillZhcsAppInfo() {
        String sql;
        Statement sm = null;
        ResultSet rs = null;
        // Look up by engname_rpm when it is set; otherwise fall back to the placeholder
        // application whose chsname_rpm is the fixed text below.
        if (appEngName != null && !"".equals(appEngName))
        {
                sql = new StringBuilder("select appl_id,appl_name,test_team").append(
                        " from ").append(dbowner).append(
                        "ctp_pm_application t where t.engname_rpm='")
                        .append(escapeSql(appEngName)).append("'").toString();
        }  
        else
        {
                sql = new StringBuilder("select appl_id,appl_name,test_team").append(
                        " from ").append(dbowner).append(
                        "ctp_pm_application t where t.chsname_rpm='")
                        .append("待定").append("'").toString();
        }
        try
        {
                sm = zhcsConn.createStatement();
                rs = sm.executeQuery(sql);
                // Only the first matching row is used. With no row, appId, appName and isFillInfo
                // keep their values, so a later call queries again.
                if (rs.next()) {
                    this.appId = rs.getLong("appl_id");
                    appName = rs.getString("appl_name");
                    String testTeam = rs.getString("test_team");
                    // testDept is replaced only when it equals exactly the department name and the
                    // application has a non-null test_team, which narrows the department to the
                    // application's own team.
                    if ("珠海测试部".equals(testDept) && (testTeam != null)) {
                        this.testDept = testTeam;
                    }
                    isFillInfo = true;
                }
        } catch (SQLException e) {
                logger.error(sql);
                error("获取应用信息", e);
        }
        finally
        {
                DbUtil.closeResultSet(rs,"关闭ResultSet");
                DbUtil.closeStatement(sm,"关闭Statement");
                    
        }
    }

	/**
	 * 增加项目应用
	 * 
	 * @return 执行结果
	 */
	public int insertProjectApp() {
        // Load appId and appName lazily, so the insert does not write their defaults of 0 and
        // null.
        if (!isFillInfo) {
            fillZhcsAppInfo();
        }
        // The new row takes its id from the sequence. It gets 0 for workpoint, workload and all
        // bug counts, 1 for both adjust coefficients, add_date as today's yyyy-MM-dd text, and
        // ori_fp/ori_dp rounded to 2 decimals, so oriFp 12.345 is stored as 12.35.
        String sql = new StringBuilder(
                "insert into ")
                .append(dbowner)
                .append(
                        "ctp_pm_projappl ")
                .append(
                        "(projappl_id, project_id, projappl_name, testteam, workpoint, workload, tester, add_date, dev_dept, appl_id, ")
                .append(
                        "remarks, adjustcoef, oribugnum, newbugnum, s_adjustcoef, s_oribugnum, s_newbugnum, ori_fp, ori_dp, bakfield4,syn_id) ")
                .append(
                        "values (").append(dbowner).append("ctp_pm_sq_projapplid.nextval, ").append(
                        zhcsProjectId).append(", '").append(escapeSql(appName)).append("', ").append("'").append(escapeSql(testDept)).append("',").append(
                        " 0, 0, '', to_char(sysdate,'yyyy-MM-dd'), '").append(escapeSql(devDept)).append("', ").append(appId).append(", '").append(
                        escapeSql(notes)).append("', 1, 0, 0, 1, 0, 0, round(").append(
                        oriFp).append(",2),").append("round(").append(oriDp).append(",2)").append(", '',").append("'").append(SynId).append("'").append(")").toString();
        logger.debug(sql);
        // Returns whatever executeUpdate reports for this insert.
        return executeUpdate("写入项目应用",sql);
    }

	/**
	 * 检查项目应用是否存在：
	 * 判断标准为项目ID，应用ID，开发部门，
	 * 测试部门，相同则认为是同一个项目应用
	 * 
	 * @return 存在返回true
	 */
    public boolean isExist() {
        String sql = "";
        Statement sm = null;
        ResultSet rs = null;
        // 确保appName和AppId有值，无值就去取一下
        if(!isFillInfo)
        {
            fillZhcsAppInfo();
        }

        // There are three match rules keyed on testDept, and synProjAppSynId mirrors them exactly.
        // Changing one without the other makes the existence check and the re-tag address
        // different rows.
        if (testDept != null && !"".equals(testDept)) {
            // This is a substring test on the concatenated names, so any piece of them, such as a
            // single group name, selects the grouped rule. This group has five names and leaves
            // out 测试四组, unlike isTestByZhcs.
            if ("珠海测试部测试一组测试二组测试三组技术部".indexOf(testDept) > -1) {
                // 珠海测试部、测试一至三组及技术部视为同一测试部门
                sql = new StringBuilder("select ").append("count(*) cnt").append(
                        " from ").append(dbowner).append(
                        "ctp_pm_projappl where ").append("project_id=").append(
                        zhcsProjectId).append(" and appl_id=").append(appId)
                        .append(" and dev_dept='").append(escapeSql(devDept)).append("'")
                        .append(
                                " and  testteam in ('珠海测试部','测试一组','测试二组','测试三组','技术部')")
                        .toString();
            } else {
                sql = new StringBuilder("select ").append("count(*) cnt").append(
                        " from ").append(dbowner).append(
                        "ctp_pm_projappl where ").append("project_id=").append(
                        zhcsProjectId).append(" and appl_id=").append(appId)
                        .append(" and dev_dept='").append(escapeSql(devDept)).append(
                                "' and testteam ='").append(escapeSql(testDept)).append(
                                "'").toString();
            }
        } else {
            // A null or empty testDept matches rows whose testteam is null or the literal 无.
            sql = new StringBuilder("select ").append("count(*) cnt").append(
                    " from ").append(dbowner).append(
                    "ctp_pm_projappl where ").append("project_id=").append(
                    zhcsProjectId).append(" and appl_id=")
                    .append(appId).append(" and dev_dept='").append(escapeSql(devDept))
                    .append("' and (testteam is null or testteam='无')")
                    .toString();
        }
        try {
            sm = zhcsConn.createStatement();
            rs = sm.executeQuery(sql);
            // count(*) always returns a row, so any count above 0 means true; a failed query falls
            // through to false.
            if (rs.next()) {
                int cnt = rs.getInt("cnt");
                if (cnt > 0) {
                    return true;
                }
            }
        } catch (SQLException e) {
            logger.error(sql);
            error("判断应用信息是否存在", e);
        } finally {
            DbUtil.closeResultSet(rs,"关闭ResultSet");
            DbUtil.closeStatement(sm,"关闭Statement");
        }
        return false;
    }

    /**
     * Writes this.SynId into every row selected by the same rules as isExist. It does not load
     * application info, so appId must already be set, for example by an earlier isExist or
     * insertProjectApp call; otherwise rows with appl_id=0 are matched.
     */
    public void synProjAppSynId() {
        String sql;        
        Statement sm = null;
        if (testDept != null && !"".equals(testDept)) {
            if ("珠海测试部测试一组测试二组测试三组技术部".indexOf(testDept) > -1) {
                // 珠海测试部、测试一至三组及技术部视为同一测试部门
                sql = new StringBuilder("update ").append(dbowner).append(
                        "ctp_pm_projappl set syn_id=").append(this.SynId)
                        .append(" where project_id=").append(zhcsProjectId)
                        .append(" and appl_id=").append(appId).append(
                                " and dev_dept='").append(escapeSql(devDept)).append("'")
                        .append(
                                " and  testteam in ('珠海测试部','测试一组','测试二组','测试三组','技术部')")
                        .toString();
            } else {
                sql = new StringBuilder("update ").append(dbowner).append(
                        "ctp_pm_projappl set syn_id=").append(this.SynId)
                        .append(" where project_id=").append(zhcsProjectId)
                        .append(" and appl_id=").append(appId).append(
                                " and dev_dept='").append(escapeSql(devDept)).append("'")
                        .append(
                                " and testteam ='").append(escapeSql(testDept)).append(
                                "'").toString();
            }
        } else {
            sql = new StringBuilder("update ").append(dbowner).append(
                    "ctp_pm_projappl set syn_id=").append(this.SynId).append(
                    " where project_id=").append(zhcsProjectId)
                    .append(" and appl_id=").append(appId).append(
                            " and dev_dept='").append(escapeSql(devDept)).append("'")
                    .append(" and (testteam is null or testteam='无')")
                    .toString();
        }
        try {
            sm = zhcsConn.createStatement();
            sm.executeUpdate(sql);
        } catch (SQLException e) {
            logger.error(sql);
            error("判断应用信息是否存在", e);
        } finally {
            DbUtil.closeStatement(sm,"关闭Statement");
        }
    }

}
