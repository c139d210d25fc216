/*
 * Holds Oracle connection settings and opens JDBC connections from them. Callers fill host, SID,
 * user and password through the setters, which trim their input and ignore null, then call conn(),
 * which loads the driver class and connects to a thin-driver URL of the form
 * driverType:@host:port:SID. Each failure is printed to standard output and rethrown to the
 * caller. ConnName is stored and returned but is not used when connecting.
 */
package syn.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBConn{
	
  private String ConnName = "";               //连接字符串
  
  private String userID = "";             //用户名
  private String password = "";              //用户密码
  private String JDBCDriver = "oracle.jdbc.driver.OracleDriver";          //JDBC驱动
  private String JDBCDriverType = "jdbc:oracle:thin";  //驱动和版本
  private String DBHost = "";                //数据库服务器IP
  /**
   * 1521 is the default Oracle listener port and stays in effect unless setPort replaces it.
   */
  private String Port = "1521";                          //数据库侦听端
  private String SID = "";                            //数据库SID
  
  public Connection conn() throws Exception{
     try {
        //加载驱动
        Class.forName(JDBCDriver);
        //连接的URL和连接SID
        String url = JDBCDriverType+":@"+DBHost+":"+Port+":"+SID;
        // Each call returns a new Connection; nothing in this class keeps or closes it.
        return DriverManager.getConnection(url,userID,password);
     }
     catch (ClassNotFoundException cnf) {
       System.out.println("driver not find:"+cnf);
       throw cnf;
     }
     catch (SQLException sqle) {
       System.out.println("can't connection db:"+sqle);
       throw sqle;
     }
     catch (Exception e) {
       // Reached for other exceptions, such as runtime ones; they are printed with this fixed
       // message and rethrown unchanged.
       System.out.println("Failed to load JDBC/ODBC driver.");
       throw e;
     }
  }



  public String getConnName(){
    return ConnName;
  }

  public String getuserID(){
    return userID;
  }
  public String getpassword(){
    return password;
  }
  public String getJDBCDriver(){
    return JDBCDriver;
  }
  public String getJDBCDriverType(){
    return JDBCDriverType;
  }
  public String getDBHost() {
    return DBHost;
  }
  public String getPort() {
    return Port;
  }
  public String getSID() {
    return SID;
  }

  /**
   * In all setters, null keeps the current value, so the driver, driver type and port defaults
   * survive a missing setting, while an empty string replaces them.
   */
  public void setConnName(String ConnNameStr){
    if (ConnNameStr != null)
      ConnName = ConnNameStr.trim();
  }

  public void setuserID(String userIDStr){
    if (userIDStr != null)
      userID= userIDStr.trim();
  }
  public void setpassword(String passwordStr){
    if (passwordStr != null)
      password=passwordStr.trim();
  }
  public void setJDBCDriver(String JDBCDriverStr){
    if (JDBCDriverStr != null)
      JDBCDriver = JDBCDriverStr.trim();
  }
  public void setJDBCDriverType(String JDBCDriverTypeStr){
    if (JDBCDriverTypeStr != null)
      JDBCDriverType = JDBCDriverTypeStr.trim();
  }
  public void setDBHost(String DBHostStr){
    if (DBHostStr != null)
      DBHost = DBHostStr.trim();
  }
  public void setPort(String PortStr) {
    if (PortStr != null)
      Port = PortStr.trim();
  }
  public void setSID(String SIDStr) {
    if (SIDStr != null)
      SID = SIDStr.trim();
  }
  
}
