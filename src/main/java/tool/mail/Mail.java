/*
 * Sends pending rows from gmss_sendtable as mail. Each receiver is resolved to a user email with a
 * fixed domain, the body is written to a file, and an external mail jar is launched per row. The
 * row is then marked status 1 when the launch succeeded or 2 when it threw. main runs sendMail and
 * then commits, so the status updates are committed at the end.
 */
package tool.mail;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import syn.util.DbUtil;
import syn.zhcs.ZhcsBasic;

public class Mail extends ZhcsBasic {

	public static void main(String[] args)
			throws IOException, SQLException, InterruptedException {
		Mail mail = new Mail();
		mail.sendMail();

		zhcsConn.commit();
		close("关闭数据库连接");
	}

	/**
	 * Handles rows with status '0' from the last three days, in id order. The user id is the
	 * receiver text before its first '/' (all of it without a '/'; "" for a null receiver, which
	 * then finds no address).
	 */
	public void sendMail() throws IOException, InterruptedException {
		String sql = new StringBuilder("select id, t.receiver,t.title,t.sendmemo ")
				.append(" from ").append(dbowner).append("gmss_sendtable t")
				.append(" where t.status = '0' and timestamp1>sysdate-3").append(" order by id")
				.toString();

		Statement sm = null;
		ResultSet rs = null;
		try {
			sm = zhcsConn.createStatement();

			rs = sm.executeQuery(sql);
			while (rs.next()) {
				long id = rs.getLong("id");
				String receiver = rs.getString("receiver");
				String title = rs.getString("title");
				String sendmemo = rs.getString("sendmemo");
				String name = receiver == null ? "" : receiver.split("/", 2)[0];
				String mail = getEnglishMailAddress(name);
				
				// Rows with an empty body are skipped and keep status 0, so later runs read them
				// again until they fall outside the three-day window.
				if(sendmemo==null || "".equals(sendmemo)){
					continue;
				}
				
				// Without a matching address the row is not updated and stays at status 0.
				if (mail != null) {
					// The file is written first because the jar receives the same path as its
					// attachment; an IOException here ends the whole loop.
					createFile(id+".txt", sendmemo);
					send(id, mail, title, sendmemo);
				} else {
					logger.debug(
							new StringBuilder(name).append(" 个人信息未找到邮箱地址(@SDC.EXAMPLE)").toString());
				}
				// Pauses 500 ms after every row that reaches this point, including rows with no
				// address.
				Thread.sleep(500);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closeStatement(sm, "");
		}
	}

	/**
	 * Status 1 only records that the process was started; its exit code is never read.
	 */
	private void send(long id, String receiver, String title, String sendmemo) {
		String sql = new StringBuilder("update ").append(dbowner)
				.append("gmss_sendtable t set status=1 where id=").append(id)
				.toString();

		try {
			String[] sendmail = null;
			// This path must match the directory used by createFile.
			String attachment = new StringBuilder("D:/RPM数据同步/fileMsg/")
					.append(id).append(".txt").toString();
			// Titles containing '新增项目信息' get that fixed text as the body, so their memo is
			// delivered only as the attachment.
			if (title.indexOf("新增项目信息") > -1)
				sendmail = new String[] { "java", "-jar", "D:/RPM数据同步/lib/GMP.jar",
						"-f", "珠海测试部内部管理系统", "-t", receiver, "-s", title,
						"-text", "新增项目信息", "-a", attachment };
			else
				sendmail = new String[] { "java", "-jar", "D:/RPM数据同步/lib/GMP.jar",
					"-f", "珠海测试部内部管理系统", "-t", receiver, "-s", title,
					"-text", sendmemo, "-a", attachment };
			// 邮件程序的输出直接进本程序的控制台，不留未读的管道
			new ProcessBuilder(sendmail).inheritIO().start();
			} catch (Exception e) {
				// Any exception, including a null title or a failed process start, marks the row
				// status 2 instead.
				sql = new StringBuilder("update ").append(dbowner)
						.append("gmss_sendtable t set status=2 where id=").append(id).toString();
			}

		Statement sm = null;
		try {
			sm = zhcsConn.createStatement();
			logger.debug(sql);
			sm.executeUpdate(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DbUtil.closeStatement(sm, "");
		}
	}

	/**
	 * Matches the domain suffix case-insensitively through upper(); an SQLException is printed and
	 * yields null, so the row stays unsent.
	 */
	private String getEnglishMailAddress(String name) {
		String sql = new StringBuilder("select t.email")
				.append(" from ").append(dbowner).append("ctp_user t")
				.append(" where t.id = ?")
				.append(" and upper (t.email) like '%@SDC.EXAMPLE'")
				.toString();

		String email = null;
		PreparedStatement psm = null;
		ResultSet rs = null;
		try {
			psm = zhcsConn.prepareStatement(sql);
			psm.setString(1, name);
			rs = psm.executeQuery();

			if (rs.next())
				email = rs.getString("email");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DbUtil.closeResultSet(rs, "");
			DbUtil.closePreStatement(psm, "");
		}
		return email;
	}
	private void createFile(String fileName, String text) throws IOException{
		
		// FileWriter replaces any earlier file of the same id and uses the platform default
		// encoding.
		FileWriter fw = new FileWriter(new StringBuilder("D:/RPM数据同步/fileMsg/").append(fileName).toString());
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(text);
		bw.flush();
		bw.close();
	}
}
