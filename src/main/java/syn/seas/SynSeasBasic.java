/*
 * Builds SEAS WSDL addresses by replacing the className placeholder in a SEASHOST-based URL with a
 * service name, also printing each address to standard output.
 */
package syn.seas;

import syn.SynBasic;

public class SynSeasBasic extends SynBasic{
	//webService调用属性
	String url="http://" + confs.get("SEASHOST") + "/seas/services/className?wsdl";
	/**
	 * 根据具体接口名称获得WS连接资源
	 */
	public String getWebServiceUrl(String className) {
		System.out.println(url.replaceFirst("className", className));
		return url.replaceFirst("className", className);
	}

}
