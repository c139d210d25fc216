/*
 * Static JDBC helpers. executeBatch runs a list of SQL strings on one Statement in fixed-size
 * batches and rolls back on failure; the other methods create a CallableStatement or close
 * statements, prepared statements and result sets, reporting failures to standard output instead
 * of throwing. Each close helper returns false only when close() itself throws. The statement,
 * prepared-statement and result-set closers also print a notice for null, while closeProc ignores
 * null silently.
 */
package syn.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DbUtil {

	public static void main(String[] args) {

	}
	/**
	 * 单条事务批量处理数据库语句
	 * @param conn 数据库连接
	 * @param sqls 数据库处理语句数组
	 * @param step 每批次处理数据库语句数量
	 * @return true 全部语句处理成功；false语句处理失败，进行了rollback事务回滚
	 */
	public static boolean executeBatch(Connection conn,List sqls,int step) {
		boolean ret = true;//返回值
		int sqlNum = sqls.size();//总的数据库语句数量
		int maxExeNum = step;//每批次处理的最大数量
		// Ceiling division: 25 statements with step 10 give 2, raised to 3, for the ranges [0,10),
		// [10,20) and [20,25). A step of zero throws ArithmeticException, which is not caught
		// here.
		int loopTimes = sqlNum/maxExeNum;//需要循环的次数
		if(sqlNum%maxExeNum!=0) {
			loopTimes+=1;
		}
		Statement sm = null;
		try {
			sm = conn.createStatement();
			// An empty list runs no batch and returns true.
			for(int i =0;i<loopTimes;i++) {
				int loopBegin = i*maxExeNum;
				int loopEnd = (i+1)*maxExeNum;
				if(loopEnd>sqlNum) {
					loopEnd = sqlNum;
				}
				for(int j=loopBegin;j<loopEnd;j++) {
					sm.addBatch((String)sqls.get(j));
				}
				// The method never commits. The rollback below undoes earlier batches only if the
				// connection is not in auto-commit mode, since JDBC rejects rollback while
				// auto-commit is on.
				sm.executeBatch();
				sm.clearBatch();
			}
		} catch (SQLException e) {
			outPrint("executeBatch批量执行数据库语句失败");
			e.printStackTrace();
			outPrint("可能执行的语句如下：");
			// Every statement in the list is printed, not only the batch that failed.
			for(int i=0;i<sqls.size();i++) {
				outPrint((String)sqls.get(i));
			}
			ret = false;
			try {
				conn.rollback();
			} catch (SQLException e1) {
				outPrint("executeBatch回滚数据失败");
				e1.printStackTrace();
			}
		}finally {
			// The statement is closed on both success and failure paths.
			closeStatement(sm,"executeBatch关闭sm失败");
		}
		return ret;
	}
	/**
	 * 创建存储过程调用声明
	 */
	public static CallableStatement createCallableStatement(Connection conn,String sql,String errMsg) {
		// Returns null for a null connection, a null or empty SQL string, or when prepareCall
		// throws; callers must check for null.
		CallableStatement proc = null;
		if(conn==null) {
			outPrint("initProcedure:conn is null");
			return null;
		}
		if(sql==null||"".equals(sql)) {
			outPrint("initProcedure:sql is null");
			return null;
		}
		
		try {
			proc = conn.prepareCall(sql);
		} catch (SQLException e) {
			outPrint(errMsg);
			e.printStackTrace();
			if(proc!=null) {
				try {
					proc.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		} 
		return proc;
	}
	/**
	 * 关闭存储过程资源
	 */
	public static boolean closeProc(CallableStatement proc,String msg) {
		boolean ret = true;
		if(proc!=null) {
			try {
				proc.close();
			} catch (SQLException e) {
				ret = false;
				outPrint(msg);
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * 关闭声明资源
	 * @param stmt 需要被关闭的声明
	 * @param errMsg 关闭操作失败信息
	 */
	public static boolean closeStatement(Statement stmt,String errMsg) {
		boolean ret = true;
		if(stmt!=null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				ret = false;
				outPrint(errMsg);
				e.printStackTrace();
			}
		}else {
			outPrint(errMsg+"statement is null");
		}
		return ret;
	}
	/**
	 * 关闭预处理声明资源
	 * @param psm 预处理声明
	 * @param errMsg 关闭操作失败信息
	 */
	public static boolean closePreStatement(PreparedStatement psm,String errMsg) {
		boolean ret = true;
		if(psm!=null) {
			try {
				psm.close();
			} catch (SQLException e) {
				ret = false;
				outPrint(errMsg);
				e.printStackTrace();
			}
		}else {
			outPrint(errMsg+"preparedStatement is null");
		}
		return ret;
	}
	/**
	 * 关闭结果集资源
	 * @param rs 结果集
	 * @param errMsg 关闭操作失败信息
	 */
	public static boolean closeResultSet(ResultSet rs,String errMsg) {
		boolean ret = true;
		if(rs!=null) {
			try {
				rs.close();
			} catch (SQLException e) {
				ret = false;
				outPrint(errMsg);
				e.printStackTrace();
			}
		}else {
			outPrint(errMsg+"ResultSet is null");
		}
		return ret;
	}
	/**
	 * All diagnostics in this class go to standard output.
	 */
	private static void outPrint(String msg) {
		System.out.println(msg);
	}
}
