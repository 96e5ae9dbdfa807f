/*
 * Starts the root web application context from applicationContext.xml and uploads a package
 * holding an order process with four string data fields and one activity. The tests then call the
 * servlet's doPost directly with Spring's mock request and response. One test checks the reply
 * text, finds the newest process of that definition through JDBC and reads its variables, which
 * the servlet is expected to fill by joining the order's values. The other test posts without the
 * xmlData parameter and expects the error text.
 */
package com.valdador.pwfl.servlet.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Map;

import javax.sql.DataSource;

import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The servlet that web.xml maps under /createProcessFromXml starts an order process (FarmFrites
 * proczap) with the values of the order's XML, on the root context's engine.
 */
class CreateProcessFromXmlTest {

	private static XmlWebApplicationContext root;

	@BeforeAll
	static void start() {
		root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// Format template for a string data field; each call passes the same name twice, used as
		// both the field's id and its name.
		String field = "<DataField Id='%s' Name='%s'><DataType><BasicType Type='STRING'/></DataType></DataField>";
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='FarmFrites' Name='FarmFrites'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='proczap' Name='Order'><DataFields>"
				+ String.format(field, "dostawca", "dostawca") + String.format(field, "towar", "towar") + String.format(field, "ilosc", "ilosc")
				+ String.format(field, "buyer_login", "buyer_login") + "</DataFields>"
				+ "<Activities><Activity Id='check' Name='Check'><Implementation><No/></Implementation></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
	}

	@AfterAll
	static void stop() {
		root.close();
	}

	@Test
	void anOrdersItemsAndQuantitiesBecomeTheNewProcesssVariables() throws Exception {
		// The supplier name gets a nanosecond stamp so the variable read back can only come from
		// this post.
		String supplier = "Acme" + System.nanoTime();
		// Two items: for each, the buyer index and item name are expected to be joined by a slash,
		// and quantity and unit by a space (2 and kg give 2 kg), with the items separated by a
		// semicolon; supplier id and name form dostawca the same way.
		String xml = "<order><supplier_id>S1</supplier_id><supplier_name>" + supplier + "</supplier_name><buyer_login>nobody</buyer_login>"
				+ "<req_appr_code1>nobody</req_appr_code1><item><buyer_index>B1</buyer_index><item_name>Fries</item_name><qty>2</qty><um>kg</um></item>"
				+ "<item><buyer_index>B2</buyer_index><item_name>Oil</item_name><qty>3</qty><um>l</um></item></order>";
		MockHttpServletResponse response = post(xml);
		// The response text doubles as the assertion message, so a failure shows what the servlet
		// answered.
		assertTrue(response.getContentAsString().contains("Utworzono proces"), response.getContentAsString());

		// pdefname is matched as package#version#process, and the newest row by creation time is
		// taken as the process this post made.
		String id = new JdbcTemplate(root.getBean(DataSource.class)).queryForObject(
				"select id from processes where pdefname like 'FarmFrites#%#proczap' order by created desc limit 1", String.class);
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(id);
		assertEquals("S1/" + supplier, context.get("dostawca"));
		assertEquals("B1/Fries;B2/Oil", context.get("towar"));
		assertEquals("2 kg;3 l", context.get("ilosc"));
		// buyer_login is expected to hold admin even though the order names another login.
		assertEquals("admin", context.get("buyer_login"));
	}

	@Test
	void aRequestWithoutAnOrderCreatesNothing() throws Exception {
		// Without xmlData the servlet is expected to answer with its error message and start
		// nothing.
		assertTrue(post(null).getContentAsString().contains("Błąd przy tworzeniu procesu"));
	}

	private static MockHttpServletResponse post(String xml) throws Exception {
		// The path matches the servlet's mapping, but nothing is dispatched: doPost runs on a
		// fresh servlet instance that was never initialised.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/createProcessFromXml");
		if (xml != null) {
			request.addParameter("xmlData", xml);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new createProcessFromXml().doPost(request, response);
		return response;
	}
}
