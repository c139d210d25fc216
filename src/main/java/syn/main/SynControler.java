/*
 * Runs one sync pass: it resets three step rows in rpm_syn_steps, then syncs versions,
 * applications and project information in that order, recording each step's status around it. All
 * writes go through the inherited shared connection with auto-commit off, and each step is
 * committed together with its status row. main always closes the mailers and connection, even when
 * syn throws.
 */
package syn.main;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import syn.pdm.SynPdmProject;
import syn.pdm.SynPdmVersion;
import syn.seas.SynSeasApp;
import syn.util.DbUtil;
import syn.zhcs.ZhcsBasic;

/**
 * 同步控制类：控制同步过程
 */
public class SynControler extends ZhcsBasic {

	public static void main(String[] args) {
		try {
			// Constructing the controller sets up the inherited shared connection, settings and
			// mailers before syn uses them.
			SynControler controler = new SynControler();
			controler.syn();
		} finally {
			// Runs even if construction or syn throws, so the connection is released on every
			// exit.
			close("关闭数据库连接");
		}
	}
	
	/**
	 * 负责同步过程控制：依次同步版本、应用和项目信息
	 */
	public void syn() {
		// 初始化所有步骤状态
		initAllStepStatus();
		
		//同步版本信息
		try {
			// Steps run in order. The first failure returns, so later steps keep status 1; the
			// failure status is committed together with what the failed step had written.
			SynPdmVersion sv = new SynPdmVersion();
			setStepStatusDoing("SYN_VERSION");
			sv.syn_version();
			setStepStatusSuccess("SYN_VERSION");
		} catch (Exception e) {
			// Version failures mail the system admin through the memo field and log on their own,
			// while the later steps report through error.
			mail_sys.setMemo("更新版本信息出错");
			mail_sys.send();
			setStepStatusFail("SYN_VERSION");
			logger.error("更新版本信息出错",e);
			commit("同步版本信息出错");
			return;
		}
		commit("同步版本信息结束");
		
		// 同步应用信息
		try {
			SynSeasApp sa = new SynSeasApp();
			setStepStatusDoing("SYN_APPLICATION");
			sa.syn();
			setStepStatusSuccess("SYN_APPLICATION");
		} catch (Exception e) {
			setStepStatusFail("SYN_APPLICATION");
			error("同步应用信息出错",e);
			commit("同步应用信息出错");
			return;
		}
		commit("同步应用信息结束");
		
		// 同步测试项目信息
		try {
			SynPdmProject sp = new SynPdmProject();
			setStepStatusDoing("SYN_PROJECTINFO");
			sp.syn();
			setStepStatusSuccess("SYN_PROJECTINFO");
		} catch (Exception e) {
			setStepStatusFail("SYN_PROJECTINFO");
			error("项目信息出错",e);
			commit("项目信息出错");
			return;
		} 		
		commit("项目信息结束");
	}
	/**
	 * 初始化所有步骤状态为：1.初始化
	 */
	private void initAllStepStatus() {
		// These three updates are not committed on their own; they go out with the first step's
		// commit.
		setStepStatusInit("SYN_VERSION");
		setStepStatusInit("SYN_APPLICATION");
		setStepStatusInit("SYN_PROJECTINFO");
	}
	
	/**
	 * 设置同步步骤状态为：1.初始化 
	 * @param stepName
	 */
	private void setStepStatusInit(String stepName) {
		setStatus(stepName,"1");
	}
	/**
	 * 设置同步步骤状态为：2.进行中 
	 * @param stepName
	 */
	private void setStepStatusDoing(String stepName) {
		setStatus(stepName,"2");
	}
	/**
	 * 设置同步步骤状态为：0.完成
	 * @param stepName
	 */
	private void setStepStatusSuccess(String stepName) {
		setStatus(stepName,"0");
	}
	/**
	 * 设置同步步骤状态为：3.错误
	 * @param stepName
	 */
	private void setStepStatusFail(String stepName) {
		setStatus(stepName,"3");
	}
	
	/**
	 * 设置同步步骤状态
	 * @param stepName
	 * @param status
	 */
	private void setStatus(String stepName, String status) {
		PreparedStatement sm = null;
		String sql = null;
		try {
			// Status codes: 1 initialized, 2 running, 0 done, 3 failed. Only 0 also stamps
			// lastUpdateDate with today's date, which getLastUpdateDate reads back for that step.
			if ("0".equals(status)) {//0.同步完成
				// The status is inserted as a bare number; only the four fixed codes from the
				// setters reach it.
				sql = "update " + dbowner + "rpm_syn_steps  set status="+status+",syn_timestamp=to_char(sysdate,'yyyy-mm-dd hh24:mi:ss'),lastUpdateDate=to_char(sysdate,'yyyy-mm-dd') where step_name=?";
			} else {//其他状态
				sql = "update " + dbowner + "rpm_syn_steps set status="+status+",syn_timestamp=to_char(sysdate,'yyyy-mm-dd hh24:mi:ss') where step_name=?";
			}
			sm = zhcsConn.prepareStatement(sql);
			sm.setString(1, stepName);
			sm.executeUpdate();
		} catch (SQLException e) {
			// A failed status write is only logged, not mailed, and does not stop the step.
			logger.error("设置同步步骤状态失败", e);
		} finally {
			DbUtil.closeStatement(sm, "");
		}
		
	}

}
