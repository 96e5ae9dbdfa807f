/*
 * Saves one variable distinction for a fresh view name directly through VariableDistinguishDB. It
 * then asks a hand-built Struts servlet for /GetVariableDistinguish.do with that viewId. The test
 * checks the JSP it forwards to and the list it places in the request. The stored value is the
 * array text ["late","lost"], and the action must hand it back as "late[/br]lost", one condition
 * per line.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.StartTestContext;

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
 * The distinctions of a view's variables, listed by the Struts action as struts-config.xml joins it.
 */
class GetVariableDistinguishActionTest {

    @Test
    void theViewsDistinctionsAreListedWithTheirConditionsOnePerLine() throws Exception {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        MockServletContext servletContext = (MockServletContext) root.getServletContext();
        try (root) {
            // This attribute is where Spring's web utilities look up the root context, so the
            // servlet and its actions can find the beans.
            servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
            // The name is unique per run, so exactly one distinction is found for it.
            String view = "h7a" + System.nanoTime() % 100000000;
            VariableDistinguishDB.addVariableDistinguish(new VariableDistinguishTable(view, null, "state", "State", "red", "Tekst", "Wytluszczony", "[\"late\",\"lost\"]", null));
            MockServletConfig config = new MockServletConfig(servletContext, "action");
            // The servlet reads its action mappings from this struts-config.xml.
            config.addInitParameter("config", "/WEB-INF/struts-config.xml");
            ActionServlet struts = new ActionServlet();
            struts.init(config);
            MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/GetVariableDistinguish.do");
            request.setServletPath("/GetVariableDistinguish.do");
            request.addParameter("viewId", view);
            MockHttpServletResponse response = new MockHttpServletResponse();
            struts.service(request, response);
            // Only the request and response are examined after this, so the servlet can be
            // released first.
            struts.destroy();

            assertEquals("/WEB-INF/jsp/variableDistinguish.jsp", response.getForwardedUrl());
            List<VariableDistinguishTable> listed = (List<VariableDistinguishTable>) request.getAttribute("alVariableDistinguish");
            // One row was stored for this view, so exactly one entry must come back.
            assertEquals(1, listed.size());
            assertEquals("late[/br]lost", listed.get(0).getVariableValue());
            // Removes every distinction of this view so that the table does not keep the row.
            VariableDistinguishDB.deleteAllVariableDistinguish(view);
        }
    }
}
