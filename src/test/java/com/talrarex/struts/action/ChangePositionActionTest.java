/*
 * Starts the application context, makes it the servlet context's root web context, creates a
 * higher position and a position to change, and initialises a Struts ActionServlet from
 * struts-config.xml. It then posts /ChangePosition.do twice. The first, valid change must be saved
 * and forward to the positions list. The second, with a blank name, must set an error and leave
 * the symbol as it was. The finally block destroys the servlet and deletes both positions by their
 * final symbols, and try-with-resources then closes the context.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A position's changes saved through the Struts action as struts-config.xml joins it, and refused
 * where the position's check fails.
 */
class ChangePositionActionTest {

	@Test
	@SuppressWarnings("unchecked")
	void positionsNameSymbolAndHigherPositionAreSavedUnlessItsCheckFails() throws Exception {
		XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
		MockServletContext servletContext = (MockServletContext) root.getServletContext();
		// The context closes after the finally block below has deleted the positions through it.
		try (root) {
			// Code that finds the root context through the servlet context attribute gets this
			// one.
			servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
			StructureService structure = ServiceFactory.getStructureService();
			// nanoTime modulo 100000000 keeps the symbol short and differing between runs, e.g.
			// "t24-12345678".
			String symbol = "t24-" + System.nanoTime() % 100000000;
			Long higher = structure.createPosition(position(symbol + "h"));
			Long id = structure.createPosition(position(symbol));
			MockServletConfig config = new MockServletConfig(servletContext, "action");
			config.addInitParameter("config", "/WEB-INF/struts-config.xml");
			ActionServlet struts = new ActionServlet();
			struts.init(config);
			try {
				// The name is sent with surrounding spaces, and the assertion below expects it
				// saved trimmed as "Kierownik".
				MockHttpServletRequest request = change(servletContext, id, " Kierownik ", symbol + "x", higher);
				MockHttpServletResponse response = new MockHttpServletResponse();
				struts.service(request, response);
				assertEquals("/WEB-INF/jsp/positions/positions.jsp", response.getForwardedUrl());
				Position saved = structure.getPosition(id, "higherPosition");
				assertEquals(List.of("Kierownik", symbol + "x", higher), List.of(saved.getName(), saved.getSymbol(), saved.getHigherPosition().getId()));
				assertTrue(((List<Position>) request.getAttribute("positions")).stream().anyMatch(listed -> id.equals(listed.getId())));

				// A name of only a space fails the check, so neither the name nor the new symbol
				// ending in "y" is saved.
				request = change(servletContext, id, " ", symbol + "y", null);
				struts.service(request, new MockHttpServletResponse());
				assertEquals("error", request.getAttribute("messageType"));
				assertEquals(symbol + "x", structure.getPosition(id).getSymbol());
			} finally {
				struts.destroy();
				// The changed position now carries symbol + "x", so it is deleted by that symbol,
				// not the one it was created with.
				structure.deletePosition(symbol + "x");
				structure.deletePosition(symbol + "h");
			}
		}
	}

	private static Position position(String symbol) {
		Position position = new Position();
		position.setName("Stanowisko");
		position.setSymbol(symbol);
		return position;
	}

	private static MockHttpServletRequest change(MockServletContext servletContext, Long id, String name, String symbol, Long higher) {
		// Struts picks the action from the servlet path for a *.do mapping, so the path is set as
		// well as the URI.
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", "/ChangePosition.do");
		request.setServletPath("/ChangePosition.do");
		request.addParameter("positionId", String.valueOf(id));
		request.addParameter("positionName", name);
		request.addParameter("positionSymbol", symbol);
		// No higher position is sent as an empty string.
		request.addParameter("positionHigherPosition", higher == null ? "" : String.valueOf(higher));
		request.addParameter("positionOrganizationalUnit", "");
		return request;
	}
}
