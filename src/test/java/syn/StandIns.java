/*
 * Base class for the integration tests. Before each test class it calls Hosts.start once. Its
 * helpers open a new H2 TCP connection for every call and close it afterwards, so a test reads
 * only what the code under test has committed. Because JDBC connections start in auto-commit, a
 * test's own exec statements are committed as they run.
 */
package syn;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;

import stub.Hosts;

/**
 * 每个测试类在自己的 JVM 里（reuseForks=false）启动替身，库是新建的；
 * 结果经另一条连接读取，所以只看得到已提交的数据。
 */
public abstract class StandIns {

	@BeforeClass
	public static void startStandIns() throws Exception {
		Hosts.start();
	}

	static Connection connect() throws SQLException {
		// Each call opens its own connection to the in-memory database ctp on the local H2 server,
		// with schema CTP. The caller must close it.
		return DriverManager.getConnection("jdbc:h2:tcp://127.0.0.1:1521/mem:ctp;SCHEMA=CTP", "ctp", "ctp");
	}

	/** 每行的各列以 '|' 连接，数字去掉末尾的 0 */
	public static List<String> rows(String sql) throws SQLException {
		Connection conn = connect();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					Object value = rs.getObject(i);
					// BigDecimal values lose their trailing zeros and are written without an
					// exponent, so 97.20 gives 97.2 and 40.00 gives 40. Other columns come from
					// getString, and StringBuilder appends a null from it as the text null, which
					// the tests expect.
					row.append(i > 1 ? "|" : "").append(value instanceof BigDecimal
							? ((BigDecimal) value).stripTrailingZeros().toPlainString() : rs.getString(i));
				}
				rows.add(row.toString());
			}
			return rows;
		} finally {
			conn.close();
		}
	}

	public static String one(String sql) throws SQLException {
		List<String> rows = rows(sql);
		// Only the first row is returned, and a query with no rows gives null rather than an empty
		// string.
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static void exec(String... sqls) throws SQLException {
		Connection conn = connect();
		try {
			Statement sm = conn.createStatement();
			// All statements run in order on one statement object. With auto-commit each one is
			// committed as it runs, and the first failure stops the rest.
			for (String sql : sqls)
				sm.execute(sql);
		} finally {
			conn.close();
		}
	}
}
