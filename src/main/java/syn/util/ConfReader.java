/*
 * Parses key=value configuration files line by line, either into a Hashtable of every pair or as a
 * lookup of one key. Both methods apply the same rules: blank lines, lines without '=' and lines
 * starting with '=' are skipped, a line starting with '#' is a comment, text after a '#' that
 * follows the '=' is dropped, and a '#' before the '=' is a format error that returns null. In the
 * full read a later duplicate key overwrites an earlier one, while the single-key lookup returns
 * the first match.
 */
package syn.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * 配置文件读取类
 * 通过读取相应的key,获取相应的value
 *  
 */
public class ConfReader {
  /**
   * Shared by both lookup methods; a format error leaves it null until the next full read.
   */
  private Hashtable hash = new Hashtable();

  /**
   * 在默认路径下读取指定的配置文件
   * 
   * @param configFileName
   * String
   * 配置文件名
   * @return Hashtable
   * 配置信息Hash表
   */
  public Hashtable getConfigParam(String configFileName,Logger log) {
    BufferedReader bufReader = null;
    String confName   = "";
    String confValue = "";
    // 每次读取都从空表开始，不混入先前读过的文件
    hash = new Hashtable();

    try {
      // A missing or unreadable file throws here and is handled by the catch below.
      bufReader = new BufferedReader(new FileReader(configFileName));

      String lineContent = "";
      while ( (lineContent = bufReader.readLine()) != null) {
        //空行
        if ( (lineContent.trim().equals(""))) {
          continue;
        }

        // 判断行内有无"="
        int equalPos = lineContent.indexOf("=");
        // 有"="并且不能没有Key
        if ( (equalPos != 0) && (equalPos >= 0)) {
          // 判断行内有无"#",有无注释
          int notePos = lineContent.indexOf("#");
          // 以"#"开头的整行是注释
          if (notePos == 0) continue;

          // For "a = b # c", equalPos is 2 and notePos is 6, giving name "a" and value "b" after
          // trimming.
          int lineLen = lineContent.length();
          //无注释，直接分割
          if (notePos <= 0) {
            confName  = lineContent.substring(0, equalPos).trim();
            confValue = lineContent.substring(equalPos + 1, lineLen).trim();
          }
          else if (notePos > 0) {
            // For "x#y=z", notePos 1 comes before equalPos 3, so the whole read aborts instead of
            // skipping the line.
            if (notePos < equalPos) {
              log.error("配置文件格式有问题！");
              hash.clear();
              hash = null;
              return null;
            }
            // Any '#' inside the value truncates it, so a value cannot contain '#'.
            confName = lineContent.substring(0, equalPos).trim();
            confValue = lineContent.substring(equalPos + 1, notePos).trim();
          }
          //hash中值存入并覆盖
          hash.put(confName, confValue);
        }

      }
    }
    //异常跳出
    catch (Exception e1) {
      // 如果读取时发生错误，记录错误日志
         log.error("文件读错误！", e1);
    }
    finally {
      // This runs on the early null return too, so the reader is closed on a format error.
      if (bufReader != null) {
        try {
          bufReader.close();
        }
        catch (IOException e2) {
          log.error("关闭配置文件读写器失败！", e2);
        }
      }

    }

    // After a read error the table is returned as filled so far, possibly empty, rather than null.
    return hash;

  }
  
  /**
   * 在默认路径下读取指定的配置文件中，指定key应的value
   * 
   * @return String 配置指定key的value
   */
  public String getConfigParam(String configFileName,String keyName,Logger log) {
    BufferedReader bufReader = null;
    String confName   = "";
    String confValue = "";

    try {
      // Unlike the full read, this method does not reset the shared table, but a format error
      // still sets it to null.
      bufReader = new BufferedReader(new FileReader(configFileName));

      String lineContent = "";
      while ( (lineContent = bufReader.readLine()) != null) {
        //空行
        if ( (lineContent.trim().equals(""))) {
          continue;
        }

        // 判断行内有无"="
        int equalPos = lineContent.indexOf("=");
        // 有"="并且不能没有Key
        if ( (equalPos != 0) && (equalPos >= 0)) {
          // 判断行内有无"#",有无注释
          int notePos = lineContent.indexOf("#");
          // 以"#"开头的整行是注释
          if (notePos == 0) continue;

          int lineLen = lineContent.length();
          //无注释，直接分割
          if (notePos <= 0) {
            confName  = lineContent.substring(0, equalPos).trim();
            confValue = lineContent.substring(equalPos + 1, lineLen).trim();
          }
          else if (notePos > 0) {
            // A malformed line before the wanted key aborts the lookup with null, even when the
            // key appears later.
            if (notePos < equalPos) {
              log.error("配置文件格式有问题！");
              hash.clear();
              hash = null;
              return null;
            }
            confName = lineContent.substring(0, equalPos).trim();
            confValue = lineContent.substring(equalPos + 1, notePos).trim();
          }
          // Keys are compared exactly and case-sensitively after trimming, so the first matching
          // line wins and later duplicates are never read.
          if(!confName.equals(keyName)) continue;
          
          return confValue;
             
        }

      }
      // 未找到指定key
      return ""; 
    }
    //异常跳出
    catch (Exception e1) {
      // 如果读取时发生错误，记录错误日志
         log.error("文件读错误！", e1);
         // A read error gives null, as a format error does.
         return null; 
    }
    
    finally {
      // Closing also runs after the early returns of a match, a format error or a missing key.
      if (bufReader != null) {
        try {
          bufReader.close();
        }
        catch (IOException e2) {
          log.error("关闭配置文件读写器失败！", e2);
        }
      }
    }
  }
}
