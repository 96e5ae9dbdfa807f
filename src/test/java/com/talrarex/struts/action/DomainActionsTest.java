/*
 * Drives the domain Struts actions through an ActionServlet built on the application context. A
 * POST to /AddDomain.do creates a domain, and /ChangeDomain.do with empty password fields changes
 * its other settings. Two further changes, one with a non-numeric port and one with unequal
 * passwords, must each be answered with an error. Every request comes from domain() with an admin
 * in the session and uses the one servlet context the servlet was built on. Results are checked on
 * the request attributes the action sets and in the state DomainService reads back.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.DomainTable;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;

import java.util.List;
import java.util.Map;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 001_com's directory domain actions as struts-config.xml joins them: a domain added, then changed
 * (keeping its password when none is typed), and refused where the port is no number or the passwords differ.
 */
class DomainActionsTest {

	@Test
	@SuppressWarnings("unchecked")
	void aDomainIsAddedAndChangedUnlessItsPasswordsDiffer() throws Exception {
		XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		// Requests must use this servlet context so that the actions reach the same Spring beans
		// as the servlet.
		MockServletContext servletContext = (MockServletContext) root.getServletContext();
		// Closing the context here runs after the inner finally has destroyed the servlet.
		try (root) {
			ActionServlet struts = StartTestContext.struts(root);
			try {
				// The remainder keeps at most eight digits, so each run against the same database
				// adds a differently named domain; for example, nanoTime 123456789012 gives
				// "d29-56789012".
				String name = "d29-" + System.nanoTime() % 100000000;
				MockHttpServletRequest request = domain(servletContext, "/AddDomain.do", Map.of("domainName", name, "domainServer", "localhost",
						"domainServerPort", "389", "domainUser", "cn=admin", "domainUserPassword", "tajne", "domainConfUserPassword", "tajne",
						"domainBaseSearch", "dc=example", "usernameTemplate", "<user>@<domain>", "emailMapping", "mail"));
				MockHttpServletResponse response = new MockHttpServletResponse();
				struts.service(request, response);
				assertEquals("/WEB-INF/jsp/admin/domains.jsp", response.getForwardedUrl());
				assertEquals("success", request.getAttribute("messageType"));
				// The domain is read back by name, which is why the name must be unique to this
				// run.
				Domain added = root.getBean(DomainService.class).getByName(name);
				// The stored password must decrypt back to exactly what was typed.
				assertEquals("tajne", added.getDecryptedPassword());
				// The domain list the action puts in the request must already hold the new row,
				// matched by id.
				assertTrue(((List<DomainTable>) request.getAttribute("alDomains")).stream().anyMatch(listed -> added.getId().equals(listed.getId())));

				// Request parameters are strings, so the id is sent as text.
				String id = String.valueOf(added.getId());
				// Both password fields are empty here, and the last assertion of this step expects
				// the first password to survive.
				request = domain(servletContext, "/ChangeDomain.do", Map.of("domainId", id, "domainName", name, "domainServer", "ldap.local",
						"domainServerPort", "636", "domainUser", "cn=admin", "domainUserPassword", "", "domainConfUserPassword", "",
						"domainBaseSearch", "dc=example", "emailMapping", "email"));
				struts.service(request, new MockHttpServletResponse());
				Domain changed = root.getBean(DomainService.class).getDomain(added.getId());
				// The port is compared as 636L because List.equals compares element by element and
				// a Long only equals a Long.
				assertEquals(List.of("ldap.local", 636L, "email", "tajne"), List.of(changed.getDomainServerAdres(), changed.getDomainServerPort(),
						changed.getEmailMapping(), changed.getDecryptedPassword()));

				// A port of "abc" is not a number, so this change must be refused even though both
				// passwords match.
				request = domain(servletContext, "/ChangeDomain.do", Map.of("domainId", id, "domainName", name, "domainServer", "other",
						"domainServerPort", "abc", "domainUserPassword", "a", "domainConfUserPassword", "a"));
				struts.service(request, new MockHttpServletResponse());
				assertEquals("error", request.getAttribute("messageType"));
				request = domain(servletContext, "/ChangeDomain.do", Map.of("domainId", id, "domainName", name, "domainServer", "other",
						"domainServerPort", "636", "domainUserPassword", "a", "domainConfUserPassword", "b"));
				struts.service(request, new MockHttpServletResponse());
				assertEquals("error", request.getAttribute("messageType"));
				// The server address is still the one from the accepted change, so neither refused
				// request stored anything.
				assertEquals("ldap.local", root.getBean(DomainService.class).getDomain(added.getId()).getDomainServerAdres());
			} finally {
				// The servlet is destroyed even when an assertion fails.
				struts.destroy();
			}
		}
	}

	/**
	 * Builds a POST for one action path with a signed-in admin and the given form fields.
	 */
	private static MockHttpServletRequest domain(MockServletContext servletContext, String path, Map<String, String> parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", path);
		// The mock does not derive the servlet path from the URI, and Struts picks the action
		// mapping by servlet path.
		request.setServletPath(path);
		request.getSession().setAttribute("username", "admin");
		// Map.of gives no order, which does not matter here because every parameter name is
		// distinct.
		parameters.forEach(request::addParameter);
		return request;
	}
}
