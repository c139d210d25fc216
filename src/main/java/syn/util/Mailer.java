/*
 * Queues mail by inserting rows into a gmss_sendtable table, one row per recipient, over a
 * caller-supplied connection. Callers set a title, a sender department through setSystem and
 * recipients, then call a send overload. send() checks its preconditions in a fixed order and
 * returns a status code, while send(headline, msgs) splits a message list into bodies of at most
 * 2500 GBK bytes and calls send() once per body. The Statement created in the constructor is only
 * tested for null by send() and is released by close(), after which send() returns -5.
 */
package syn.util;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Mailer {
	private String title = null;	// 邮件标题
	private String memo = null;		// 邮件正文
	private ArrayList<String> receivers = new ArrayList<String>();	// 收件人数组
	private String sys = null;		// 发件部门

	private Connection zhcsConn = null;

	/**
	 * A null connection throws NullPointerException here, before the -3 check in send() could
	 * apply.
	 */
	public Mailer(Connection zhcsConn) throws SQLException {
		this.zhcsConn = zhcsConn;
		sm_send= zhcsConn.createStatement();
	}

	/** 
	 * 设置邮件标题
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * 设置邮件正文
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}
	/** 
	 * 设置一个接收邮件相关人员
	 */
	public void setSingleReceiver(String receiver) {
		if(receiver== null || "".equals(receiver)){
			return;
		}
		receivers.add(receiver);
	}
	/** 
	 * 添加多个接收人员,以逗号作为各个人员邮件分隔符
	 */
	public void setMutiReceiver(String receiver) {
		// Pieces are not trimmed and duplicates are kept; empty pieces such as the middle of
		// "a,,b" are dropped by setSingleReceiver.
		if(receiver== null) return;
		String[] receivers = receiver.split(",");

		for (int i = 0; i < receivers.length; i++) {
			setSingleReceiver(receivers[i]);
		}
	}
	/** 
	 * 移除一个指定的邮件接收人员
	 */
	public void removeReceiver(String receiver) {
		// Only the first matching entry is removed.
		for (int i = 0; i < receivers.size(); i++) {
			String rec = receivers.get(i);
			if(rec.equals(receiver)) {
				receivers.remove(i);
				break;
			}
		}
	}
	/**
	 * 设置邮件发送部门
	 */
	public void setSystem(String sys) {
		this.sys = sys;
	}

	Statement sm_send = null;

	/**
	 * Prepended directly to the table name, so it must end with a dot.
	 */
	public String dbowner = "ctp.";
	/**
	 * 发送邮件(邮件内容提交在数据中)
	 * @return	0:是成功;-1:标题错误;-2:收件人错误;-3:连接错误;-4:提交错误;-5:声明错误;
	 */
	public int send() {
		if(sm_send== null)
			return -5;

		// Only a null title fails; an empty title and a null memo are inserted as given.
		if(title == null) return -1;
		if(receivers.size() == 0) return -2;
		if(zhcsConn == null) return -3;

		int i = 0;
		// The index advances only after a successful insert. On failure, -4 returns at once, and
		// rows already inserted for earlier recipients stay in place unless the caller rolls them
		// back.
		while(i < receivers.size()) {

			// The ID comes from the ctp.mailsql sequence and the timestamp from the database
			// clock; SENDER, REC_TYPE, STATUS and FAILTIMES are fixed literals.
			String sql_send = "insert into " + dbowner + "gmss_sendtable "
			+ "(ID, SENDER, SENDPLACE, RECEIVER, REC_TYPE, "
			+ "STATUS, FAILTIMES, TIMESTAMP1, TITLE, SENDMEMO)"
			+ "values "
			+ "(ctp.mailsql.nextval, '1', ?, ?, 0, 0, 0, systimestamp , ?, ?)";
			System.out.println(sql_send);
			PreparedStatement ps = null;
			try {
				ps = zhcsConn.prepareStatement(sql_send);
				ps.setString(1, sys);
				ps.setString(2, receivers.get(i));
				ps.setString(3, title);
				ps.setString(4, memo);
				ps.execute();
				i++;
			}catch(SQLException e) {
				e.printStackTrace();
				return -4;
			}finally {
				if(ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return 0;
	}

	/**
	 * 发送邮件
	 * @param memo	邮件正文
	 * @return	0:是成功;-1:标题错误;-2:收件人错误;-3:连接错误;-4:提交错误;
	 */
	public int send(String memo) {
		this.memo = memo;
		return send();
	}
	/**
	 * 按分页方式发送邮件
	 * @param headline 邮件正文标题
	 * @param msgs 邮件内容组
	 */
	public void send(String headline,ArrayList msgs) throws UnsupportedEncodingException {
		// The status code from each inner send() is not passed back to the caller.
		String today = getToday();

		// An empty list still queues one mail whose body is only the header with count 0.
		if(msgs.size() == 0) {
			this.setMemo("【"+today+"】"+headline+"[数量:"+msgs.size()+"]");
			this.send();
			return;
		}

		String memo = "【"+today+"】"+headline+"[数量:"+msgs.size()+"]"+"   \n";
		//每封邮件正文按2500字节分段
		for (int i = 0; i < msgs.size(); i++) {
			String msg = (String) msgs.get(i);

			int len_memo = memo.getBytes("GBK").length;
			int len_msg = msg.getBytes("GBK").length;

			// A message that overflows, with the separator that follows it, is split, and its rest
			// again while it still overflows. With a 2450-byte body and a 100-byte message, the first
			// 45 bytes close this mail with the separator and the other 55 open the continuation.
			while(len_memo+len_msg+";   \n".length()>2500 ) {
				// The separator is plain ASCII, so its character length equals its GBK byte
				// length, 5.
				int len_room = 2500-len_memo-";   \n".length();
				// 按字符截取，双字节汉字不被切开
				int cut = 0;
				// This finds the longest whole-character prefix within len_room bytes. With 3
				// bytes of room and a message starting with two Chinese characters of 2 bytes
				// each, cut stops at 1, leaving one byte unused.
				while (msg.substring(0, cut + 1).getBytes("GBK").length <= len_room)
					cut++;
				String str = msg.substring(0, cut);
				memo = memo + str + ";   \n";
				this.setMemo(memo+"   \n(未完待续)");
				this.send();
				// Each continuation body restarts with the same header, marked 续.
				memo = "【"+today+"】"+headline+"[数量:"+msgs.size()+"]"+"(续):   \n";
				msg = msg.substring(cut);
				len_memo = memo.getBytes("GBK").length;
				len_msg = msg.getBytes("GBK").length;
			}
			// Reached once the remaining part fits, so no body passes 2500 bytes.
			memo = memo + msg+";   \n";
		}

		this.setMemo(memo);
		this.send();
	}
	/**
	 * 获得当前日期字符串
	 * @return String 
	 */
	public static String getToday() {
		// The date uses the local default time zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(new Date());
	}

	/**
	 * 关闭Mailer
	 */
	public void close() {
		if(sm_send == null)return;

		try {
			sm_send.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Clearing the field makes a repeated close a no-op and makes later send() calls return
		// -5.
		sm_send = null;
	}
}
