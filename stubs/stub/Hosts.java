package stub;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.h2.tools.Server;

import com.sun.net.httpserver.HttpServer;

/**
 * 替身：本机拿不到的主机，一条命令启动。
 * 按 conf/conf.ini：DBIP:1521 上 H2 的 TCP 服务，库 DBNAME 每次启动时由 db/schema.sql、
 * stubs/db/ctp_pckg_pms.sql、stubs/db/sample.sql 新建（代替 Oracle）；PDMHOST、SEASHOST 上的
 * PDM、SEAS 接口（SoapServices）；把邮件客户端 Gmp 打成 D:/RPM数据同步/lib/GMP.jar 并建好 fileMsg 目录。
 */
public class Hosts {
	static final List<HttpServer> services = new ArrayList<HttpServer>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("替身已启动：数据库、PDM/SEAS 接口、GMP.jar。Ctrl+C 停止。");
	}

	public static void start() throws Exception {
		Properties conf = new Properties();
		conf.load(new InputStreamReader(new FileInputStream("conf/conf.ini"), "UTF-8"));
		startDatabase(conf);
		startServices(conf);
		installMailClient();
	}

	static void startDatabase(Properties conf) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + conf.getProperty("DBNAME")
				+ ";MODE=Oracle;DB_CLOSE_DELAY=-1", conf.getProperty("DBUSER"), conf.getProperty("DBPASSWORD"));
		Statement sm = conn.createStatement();
		for (String file : new String[] { "db/schema.sql", "stubs/db/ctp_pckg_pms.sql", "stubs/db/sample.sql" })
			sm.execute("runscript from '" + file + "' charset 'UTF-8'");
		conn.close();
		Server.createTcpServer("-tcpPort", "1521", "-ifNotExists").start();
	}

	static void startServices(Properties conf) throws IOException {
		for (String address : new LinkedHashSet<String>(
				Arrays.asList(conf.getProperty("PDMHOST"), conf.getProperty("SEASHOST")))) {
			int colon = address.lastIndexOf(':');
			HttpServer server = HttpServer.create(new InetSocketAddress(address.substring(0, colon),
					Integer.parseInt(address.substring(colon + 1))), 0);
			server.createContext("/", new SoapServices());
			server.start();
			services.add(server);
		}
	}

	/** 停掉 PDM、SEAS 接口，数据库照旧 */
	public static void stopServices() {
		for (HttpServer server : services)
			server.stop(0);
		services.clear();
	}

	static void installMailClient() throws IOException {
		new java.io.File("D:/RPM数据同步/fileMsg").mkdirs();
		new java.io.File("D:/RPM数据同步/lib").mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Gmp.class.getName());
		// 类路径按 ':' 切开 "D:/..." 后找不到这个 jar，所以经启动代理把它加到引导类路径上
		manifest.getMainAttributes().putValue("Launcher-Agent-Class", Gmp.class.getName());
		manifest.getMainAttributes().putValue("Boot-Class-Path", "GMP.jar");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream("D:/RPM数据同步/lib/GMP.jar"), manifest);
		String entry = Gmp.class.getName().replace('.', '/') + ".class";
		jar.putNextEntry(new JarEntry(entry));
		InputStream in = Hosts.class.getClassLoader().getResourceAsStream(entry);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			jar.write(buf, 0, n);
		in.close();
		jar.close();
	}
}
