/*
 * Builds PDM WSDL addresses by replacing the className placeholder in a PDMHOST-based URL with a
 * service name.
 */
package syn.pdm;

import syn.SynBasic;

/**
 *PDM基础同步类，提供同步方法
 */
public class SynPdmBasic extends SynBasic{
	
	//webService调用属性
	String url="http://" + confs.get("PDMHOST") + "/corp/pdms/services/className?wsdl";
	/**
	 * 根据具体接口名称获得WS连接资源
	 */
	public String getWebServiceUrl(String className) {
		return url.replaceFirst("className", className);
	}
}
