package com.valdador.pwfl.web.controller.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.user.User;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionServlet;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * 010_com's system parameter and login jobs as the start joins them: the dispatcher's
 * /system/parameters and /authentication controllers, and the Struts pages of the parameters'
 * configuration and of a combo box's values.
 */
class SystemParametersAndLoginTest {

    private static final String RUN = "spl" + Long.toString(System.nanoTime(), 36);

    private static XmlWebApplicationContext root;
    private static MockMvc mvc;
    private static ActionServlet struts;

    @BeforeAll
    static void start() throws Exception {
        root = context(null, "/WEB-INF/applicationContext.xml");
        root.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
        mvc = MockMvcBuilders.webAppContextSetup(context(root, "/WEB-INF/dispatcher-servlet.xml")).build();
        MockServletConfig config = new MockServletConfig(root.getServletContext(), "action");
        config.addInitParameter("config", "/WEB-INF/struts-config.xml");
        struts = new ActionServlet();
        struts.init(config);
    }

    private static XmlWebApplicationContext context(XmlWebApplicationContext parent, String location) {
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

    @AfterAll
    static void stop() {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class)
                .getCurrentSession().createQuery("delete from User where userName like :run").setParameter("run", RUN + "%").executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from Category where key like :run")
                        .setParameter("run", RUN + "%").executeUpdate());
        struts.destroy();
        root.close();
    }

    private static JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        return new ObjectMapper().readTree(mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
    }

    private static JsonNode postJson(String url, String body) throws Exception {
        return json(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private static MockHttpServletRequest struts(String path, String user) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(root.getServletContext(), "GET", path);
        request.setServletPath(path);
        if (user != null) {
            request.getSession().setAttribute("username", user);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        struts.service(request, response);
        request.setAttribute("forwardedUrl", response.getForwardedUrl());
        return request;
    }

    @Test
    void aParameterIsCreatedShownChangedAndDeleted() throws Exception {
        String key = RUN + "combo";
        String created = "{\"categoryName\":\"" + RUN + "cat\",\"parameterKey\":\"" + key
                + "\",\"parameterType\":\"COMBOBOX\",\"value\":\"a\",\"comboValues\":[{\"value\":\"a\"},{\"value\":\"b\"}]}";
        assertTrue(postJson("/system/parameters/create", created).get("success").asBoolean());
        assertFalse(postJson("/system/parameters/create", created).get("success").asBoolean(), "the key is taken");
        assertFalse(postJson("/system/parameters/create", created.replace(RUN + "cat", "")).get("success").asBoolean(), "no category");

        assertThrows(Exception.class, () -> struts("/EditComboBoxParameter.do", null), "no key");
        MockHttpServletRequest values = new MockHttpServletRequest(root.getServletContext(), "GET", "/EditComboBoxParameter.do");
        values.setServletPath("/EditComboBoxParameter.do");
        values.setParameter("key", key);
        MockHttpServletResponse response = new MockHttpServletResponse();
        struts.service(values, response);
        assertEquals("/WEB-INF/jsp/system/editComboBoxParameter.jsp", response.getForwardedUrl());
        assertEquals(Arrays.asList("a", "b"), new ObjectMapper().readTree((String) values.getAttribute("values")).findValuesAsText("value"));

        JsonNode changed = postJson("/system/parameters/update/multiple", "[{\"parameterKey\":\"" + key + "\",\"value\":\"b\"}]");
        assertTrue(changed.get("success").asBoolean());
        assertEquals("b", root.getBean(SystemParameterService.class).getParameter(key).getValueString());

        MockHttpServletRequest page = struts("/SystemParametersConfiguration.do", RUN + "admin");
        assertEquals("/WEB-INF/jsp/system/systemParameters.jsp", page.getAttribute("forwardedUrl"));
        JsonNode categories = new ObjectMapper().readTree(StringEscapeUtils.unescapeJavaScript((String) page.getAttribute("categories")));
        JsonNode category = null;
        for (JsonNode each : categories) {
            if ((RUN + "cat").equals(each.get("categoryName").asText())) {
                category = each;
            }
        }
        assertEquals("b", category.get("systemParameters").get(0).get("value").asText());
        assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", struts("/SystemParametersConfiguration.do", null).getAttribute("forwardedUrl"));

        assertTrue(json(post("/system/parameters/delete").param("parameterKey", key)).get("success").asBoolean());
        assertNull(root.getBean(SystemParameterService.class).getParameter(key));
        assertFalse(json(post("/system/parameters/delete").param("parameterKey", key)).get("success").asBoolean(), "gone");
    }

    @Test
    void aStoredUserSignsInWithItsPasswordOnly() throws Exception {
        assertEquals("PlusWorkflow", json(get("/authentication/domains")).get(0).get("name").asText());
        User user = new User(RUN + "user", MiscUtilities.passwordDigest("secret"));
        user.setActive(true);
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class)
                .getCurrentSession().save(user));

        MvcResult refused = mvc.perform(post("/authentication/login").param("userName", RUN + "user").param("password", "wrong")).andReturn();
        assertEquals(401, refused.getResponse().getStatus());

        MockHttpSession session = new MockHttpSession();
        MvcResult login = mvc.perform(post("/authentication/login").param("userName", RUN + "user").param("password", "secret").session(session))
                .andReturn();
        assertEquals(RUN + "user", login.getResponse().getContentAsString());
        assertTrue(session.isInvalid());
        assertEquals(RUN + "user", login.getRequest().getSession(false).getAttribute("username"));
    }
}
