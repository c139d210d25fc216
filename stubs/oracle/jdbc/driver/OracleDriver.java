package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * 替身：Oracle 的 JDBC 驱动（本机没有 Oracle）。
 * 把 jdbc:oracle:thin:@HOST:PORT:SID 转给 HOST:PORT 上 H2 的 TCP 服务（库名 SID，Oracle 模式，会话模式 CTP）；
 * 与 Oracle 驱动一样，自动提交关闭时 close() 先提交，已关闭的连接不再处理。
 */
public class OracleDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String[] hostPortSid = url.substring(PREFIX.length()).split(":");
		// Unlike Oracle's thin driver, which talks to an Oracle server, this opens an H2 TCP
		// connection on the same host and port. The SID is used as the name of the in-memory
		// database.
		final Connection h2 = DriverManager.getConnection("jdbc:h2:tcp://" + hostPortSid[0] + ":" + hostPortSid[1]
				+ "/mem:" + hostPortSid[2] + ";MODE=Oracle;SCHEMA=CTP", info);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
				(proxy, method, args) -> {
					if ("close".equals(method.getName()) && !h2.isClosed() && !h2.getAutoCommit())
						h2.commit();
					try {
						return method.invoke(h2, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
