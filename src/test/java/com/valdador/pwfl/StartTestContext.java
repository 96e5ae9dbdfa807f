package com.valdador.pwfl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.ActionServlet;
import org.springframework.core.io.Resource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The program's start as web.xml makes it, for tests: the Spring root context, the dispatcher's
 * context and the Struts action servlet, on the program's classes alone (the tests' own
 * configurations stay out of its scans); requests through Struts; and the servlets that web.xml names.
 */
public final class StartTestContext {

    private StartTestContext() {
    }

    /** The context of the configuration under the parent, in its servlet context; without a parent, the root on the webapp's folder. */
    public static XmlWebApplicationContext context(XmlWebApplicationContext parent, String location) {
        XmlWebApplicationContext context = new XmlWebApplicationContext() {
            @Override
            public Resource[] getResources(String locationPattern) throws IOException {
                return Arrays.stream(super.getResources(locationPattern))
                        .filter(resource -> !resource.toString().contains("test-classes")).toArray(Resource[]::new);
            }
        };
        context.setServletContext(parent == null ? new MockServletContext("file:src/main/webapp") : parent.getServletContext());
        context.setParent(parent);
        context.setConfigLocation(location);
        context.refresh();
        return context;
    }

    /** The dispatcher's context under the root context, to send requests to. */
    public static MockMvc dispatcher(XmlWebApplicationContext root) {
        return MockMvcBuilders.webAppContextSetup(context(root, "/WEB-INF/dispatcher-servlet.xml")).build();
    }

    /** The Struts action servlet of struts-config.xml, in the root context's servlet context, which names the root context from now on. */
    public static ActionServlet struts(XmlWebApplicationContext root) throws ServletException {
        root.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
        MockServletConfig config = new MockServletConfig(root.getServletContext(), "action");
        config.addInitParameter("config", "/WEB-INF/struts-config.xml");
        ActionServlet struts = new ActionServlet();
        struts.init(config);
        return struts;
    }

    /**
     * Sends a GET of the url (its query as parameters) through the action servlet, in the session (none: a new one), as the
     * user signed in there (none: nobody); gives the request, with the page it forwards to under "forwardedUrl" and the "response".
     */
    public static MockHttpServletRequest struts(ActionServlet struts, String url, String user, MockHttpSession session) throws Exception {
        String path = url.split("\\?")[0];
        MockHttpServletRequest request = new MockHttpServletRequest(struts.getServletContext(), "GET", path);
        request.setServletPath(path);
        request.setSession(session);
        if (url.contains("?")) {
            for (String parameter : url.substring(url.indexOf('?') + 1).split("&")) {
                request.addParameter(parameter.split("=")[0], parameter.split("=")[1]);
            }
        }
        if (user != null) {
            request.getSession().setAttribute("username", user);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            struts.service(request, response);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        request.setAttribute("forwardedUrl", response.getForwardedUrl());
        request.setAttribute("response", response);
        return request;
    }

    /** A new instance of the servlet that web.xml maps under the name. */
    public static Servlet servlet(String servletName) throws Exception {
        NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"))
                .getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element servlet = (Element) servlets.item(i);
            if (servlet.getElementsByTagName("servlet-name").item(0).getTextContent().trim().equals(servletName)) {
                return (Servlet) Class.forName(servlet.getElementsByTagName("servlet-class").item(0).getTextContent().trim())
                        .getDeclaredConstructor().newInstance();
            }
        }
        throw new AssertionError(servletName + " is not in web.xml");
    }
}
