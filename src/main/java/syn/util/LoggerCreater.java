package syn.util;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logger创建者，专用于生成应用系统中的logger
 * 
 */
public class LoggerCreater {

  /**
   * 取得log的记录器
   * @param logName String
   * 记录器名
   * @return Logger
   * Logger对象
   */
  public static Logger getLogger(String logName) {
    Logger logger = Logger.getLogger(logName);
    // PropertyConfigurator专门用来读取使用属性文件设定的Log4j系统属性的对象
    PropertyConfigurator.configure("conf/log4j.properties");
    return (logger);
  }

}
