/*
 * Runs the reminder batch and then the cleanup batch in order, then calls the inherited close with
 * a completion message.
 */
package tool.cms;

import java.sql.SQLException;

import syn.zhcs.ZhcsBasic;

public class BatchControler extends ZhcsBasic {

	public static void main(String[] args) throws SQLException {
		//应用投产信息不全提醒批量
		CmsAwake awake = new CmsAwake();
		awake.awake();
		//应用投产信息联动删除批量
		CmsClear clear = new CmsClear();
		clear.clear();

		close("批量执行完毕。");
	}

}
