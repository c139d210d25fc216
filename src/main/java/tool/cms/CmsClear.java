/*
 * Removes release records whose (project_id, app_id) pair no longer appears in ctp_pm_projappl,
 * but only after a grace counter reaches 7. Each run first deletes orphaned rows whose deltime is
 * already 7, then increments deltime on the orphaned rows that remain and stamps them as updated
 * by SYSTEM.
 */
package tool.cms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import syn.util.DbUtil;
import syn.zhcs.ZhcsBasic;

/**
 * 应用删除联动批次信息删除批量
 *
 */
public class CmsClear extends ZhcsBasic {

	public static void main(String[] args) {

	}

	public void clear() {
		logger.info("【应用删除联动批次信息删除批量开始】");
		String delSql = new StringBuilder("delete from ").append(dbowner)
			.append("cms_app_release where (project_id,app_id) ")
			.append("not in (select distinct project_id,appl_id from ").append(dbowner).append("ctp_pm_projappl) ")
			.append("and deltime=7")
			.toString();
		
		String updateSql = new StringBuilder("update ").append(dbowner)
		.append("cms_app_release set deltime=deltime+1,last_upd_uname='SYSTEM',last_upd_tstamp=to_char(sysdate,'yyyy-mm-dd hh24:mi:ss'),last_upd_host='' ")
		.append("where (project_id,app_id) ")
		.append("not in (select distinct project_id,appl_id from ").append(dbowner).append("ctp_pm_projappl)")
		.toString();
		
		ResultSet rs = null;
		Statement sm = null;
		try{
			sm = zhcsConn.createStatement();
			logger.debug(delSql);
			// Delete runs before update, so a row at deltime 6 is bumped to 7 on one run and
			// deleted on the next.
			sm.executeUpdate(delSql);
			logger.debug(updateSql);
			sm.executeUpdate(updateSql);
		}catch(SQLException e){
			// If the delete fails, the update is skipped for that run.
			logger.error("批次信息删除批量执行失败",e);
		}finally{
			DbUtil.closeResultSet(rs,"");
			DbUtil.closeStatement(sm, "");
			logger.info("【应用删除联动批次信息删除批量开结束】");
		}
	}
}
