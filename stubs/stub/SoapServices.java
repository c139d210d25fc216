package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身：PDM 与 SEAS 的 SOAP 接口（内网服务器，拿不到）。
 * 按路径末尾的服务名和请求体里的操作名作答；每次请求都重读 stubs/data/ 下的数据文件
 * （制表符分隔，首行列名，UPD_DATE 为变更日期，\N 为空值 null）。PDM 的答复第 0 行是列名、数据从第 1 行起，
 * 每页 PAGE_SIZE 行；SEAS 的答复数据为第 1..n 行。
 */
public class SoapServices implements HttpHandler {
	static final int PAGE_SIZE = 5;

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String service = path.substring(path.lastIndexOf('/') + 1);
		String operation = null;
		Map<String, String> params = new HashMap<String, String>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			Element call = firstElement(root.getElementsByTagNameNS("*", "Body").item(0));
			operation = call.getLocalName();
			for (Element p = firstElement(call); p != null; p = nextElement(p))
				params.put(p.getLocalName(), p.getTextContent());
		} catch (Exception e) {
			reply(exchange, 500, fault("请求无法解析：" + e));
			return;
		}
		List<Map<String, String>> rows = answer(service + "." + operation, params);
		if (rows == null) {
			reply(exchange, 500, fault("没有这个操作：" + service + "." + operation));
			return;
		}
		StringBuilder map = new StringBuilder();
		int key = "SeasApplySyn".equals(service) ? 1 : 0;
		for (Map<String, String> row : rows) {
			map.append("<item><key xsi:type=\"xsd:int\">").append(key++).append("</key><value xsi:type=\"ns1:Map\">");
			for (Map.Entry<String, String> e : row.entrySet())
				map.append("<item><key xsi:type=\"xsd:string\">").append(xml(e.getKey())).append("</key>")
						.append("\\N".equals(e.getValue()) ? "<value xsi:nil=\"true\"/>" : "<value xsi:type=\"xsd:string\">"
								+ xml(e.getValue()) + "</value>").append("</item>");
			map.append("</value></item>");
		}
		reply(exchange, 200, "<" + operation + "Response><" + operation
				+ "Return xsi:type=\"ns1:Map\" xmlns:ns1=\"http://xml.apache.org/xml-soap\">" + map + "</"
				+ operation + "Return></" + operation + "Response>");
	}

	/** 各操作的筛选：变更日期不早于 recTime/SYN_DATE、指定项目、任务名包含 taskName，再分页 */
	static List<Map<String, String>> answer(String operation, Map<String, String> p) throws IOException {
		if ("QueryPdmsProject.getVersionInfo".equals(operation))
			return page(select("versions", "UPD_DATE", p.get("recTime"), null, null), p);
		if ("QueryProjectInfo.getProjectInfoByRecTime".equals(operation))
			return page(select("projects", "UPD_DATE", p.get("recTime"), null, null), p);
		if ("QueryProjectInfo.getProjectInfoByProNo".equals(operation))
			return page(select("projects", null, null, p.get("projectNo"), null), p);
		if ("QueryProjectPlanInfo.getProjectPlanInfo".equals(operation))
			return page(select("tasks", null, null, p.get("projectNo"), p.get("taskName")), p);
		if ("QueryProjectAppFPInfo.getProAppFPInfoByProNo".equals(operation))
			return page(select("appfp", null, null, p.get("projectNo"), null), p);
		if ("SeasApplySyn.getWebservice".equals(operation)) {
			List<Map<String, String>> rows = select("seas_apps", "UPD_DATE", p.get("SYN_DATE"), null, null);
			return rows.subList(1, rows.size());
		}
		return null;
	}

	/** 第 0 行是列名，其后是符合条件的数据 */
	static List<Map<String, String>> select(String data, String dateColumn, String since, String projectNo,
			String taskName) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get("stubs/data/" + data + ".tsv"), StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Map<String, String> header = new LinkedHashMap<String, String>();
		for (String column : columns)
			header.put(column, column);
		rows.add(header);
		for (String line : lines.subList(1, lines.size())) {
			if (line.trim().length() == 0)
				continue;
			String[] values = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 0; i < columns.length; i++)
				row.put(columns[i], i < values.length ? values[i] : "");
			if (dateColumn != null && since != null && row.get(dateColumn).compareTo(since) < 0)
				continue;
			if (projectNo != null && !projectNo.equals(row.get("PROJECT_NO")))
				continue;
			if (taskName != null && row.get("ELEMENT_NAME").indexOf(taskName) < 0)
				continue;
			rows.add(row);
		}
		return rows;
	}

	/** 列名行加上第 beginPage 页的数据 */
	static List<Map<String, String>> page(List<Map<String, String>> rows, Map<String, String> p) {
		int from = Math.min(rows.size(), 1 + Integer.parseInt(p.get("beginPage")) * PAGE_SIZE);
		List<Map<String, String>> page = new ArrayList<Map<String, String>>(rows.subList(0, 1));
		page.addAll(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
		return page;
	}

	static Element firstElement(Node parent) {
		Node n = parent.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	static Element nextElement(Node node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	static String fault(String text) {
		return "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + xml(text)
				+ "</faultstring></soapenv:Fault>";
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
				+ " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
