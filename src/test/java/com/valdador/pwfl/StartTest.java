package com.valdador.pwfl;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The program's start as web.xml makes it: the Spring root context, the dispatcher's context and
 * Struts, on the program's classes alone (the tests' own configurations stay out of its scans).
 */
class StartTest {

    @Test
    void rootContextDispatcherAndStrutsStart() throws Exception {
        try (XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml")) {
            ActionServlet struts = StartTestContext.struts(root);
            try (XmlWebApplicationContext dispatcher = StartTestContext.context(root, "/WEB-INF/dispatcher-servlet.xml")) {
                assertNotNull(root.getBean("sessionFactory"));
                struts.destroy();
            }
        }
    }
}
