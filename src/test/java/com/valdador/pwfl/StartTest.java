package com.valdador.pwfl;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/** The program's start as web.xml makes it: the Spring root context, the dispatcher's context and Struts. */
class StartTest {

    @Test
    void rootContextDispatcherAndStrutsStart() throws Exception {
        MockServletContext servletContext = new MockServletContext("file:src/main/webapp");
        try (XmlWebApplicationContext root = context(servletContext, null, "/WEB-INF/applicationContext.xml")) {
            servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
            try (XmlWebApplicationContext dispatcher = context(servletContext, root, "/WEB-INF/dispatcher-servlet.xml")) {
                assertNotNull(root.getBean("sessionFactory"));
                MockServletConfig config = new MockServletConfig(servletContext, "action");
                config.addInitParameter("config", "/WEB-INF/struts-config.xml");
                ActionServlet struts = new ActionServlet();
                struts.init(config);
                struts.destroy();
            }
        }
    }

    private static XmlWebApplicationContext context(MockServletContext servletContext, XmlWebApplicationContext parent, String location) {
        XmlWebApplicationContext context = new XmlWebApplicationContext();
        context.setServletContext(servletContext);
        context.setParent(parent);
        context.setConfigLocation(location);
        context.refresh();
        return context;
    }
}
