package com.valdador.pwfl.administration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.security.LoginByEmailInterceptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Supplier;

import org.enhydra.shark.SharkEngineManager;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The role, licence and login-interceptor services as the program's root context makes them, and
 * the roles' list through the dispatcher.
 */
class AdministrationServicesTest {

    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    private static XmlWebApplicationContext root;
    private static MockMvc mvc;

    @BeforeAll
    static void start() {
        root = context(null, "/WEB-INF/applicationContext.xml");
        mvc = MockMvcBuilders.webAppContextSetup(context(root, "/WEB-INF/dispatcher-servlet.xml")).build();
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
        root.close();
    }

    private static <T> T inTransaction(Supplier<T> work) {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    @Test
    void rolesFollowTheParticipantsOfEveryPackageVersion() throws Exception {
        String packageId = "roles" + SUFFIX;
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + packageId + "' Name='p'>"
                + "<Participants><Participant Id='szef'><ParticipantType Type='ROLE'/></Participant>"
                + "<Participant Id='system'><ParticipantType Type='SYSTEM'/></Participant></Participants>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + packageId + "_proc'><Participants>"
                + "<Participant Id='kierownik'><ParticipantType Type='ROLE'/></Participant></Participants>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
        RoleService roleService = root.getBean(RoleService.class);

        try {
            inTransaction(() -> {
                roleService.syncRolesWithPackage(packageId);
                root.getBean(SessionFactory.class).getCurrentSession().save(new Role(packageId, packageId + "_proc", "dawny"));
                return null;
            });
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, null, "szef")));
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, packageId + "_proc", "kierownik")));
            assertNull(inTransaction(() -> roleService.getRole(packageId, null, "system")));
            String roles = mvc.perform(get("/roles/all").accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
            assertTrue(roles.contains("\"processDefId\":\"" + packageId + "_proc\""), roles);

            inTransaction(() -> {
                roleService.deleteUnusedRolesFromPackage(packageId);
                return null;
            });
            assertNull(inTransaction(() -> roleService.getRole(packageId, packageId + "_proc", "dawny")));
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, packageId + "_proc", "kierownik")));
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, null, "szef")));
        } finally {
            inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("delete from Role where packageId = :id").setParameter("id", packageId).executeUpdate());
        }
    }

    @Test
    void loginByEmailTakesTheUserOfThatAddressAndGivesItBack() {
        User user = new User("mail" + SUFFIX, "x");
        user.setActive(true);
        user.setEmail("mail" + SUFFIX + "@example.com");
        inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession().save(user));
        try {
            WorkflowPrincipal principal = new WorkflowPrincipal(user.getEmail(), "");
            new LoginByEmailInterceptor().beforeSystemLogin(principal, LoginType.PLUSWORKFLOW);
            assertEquals(user.getUserName(), principal.getUsername());

            new LoginByEmailInterceptor().reverseBeforeSystemLogin(principal, LoginType.PLUSWORKFLOW);
            assertEquals(user.getEmail(), principal.getUsername());

            WorkflowPrincipal unknown = new WorkflowPrincipal("nobody" + SUFFIX + "@example.com", "");
            new LoginByEmailInterceptor().beforeSystemLogin(unknown, LoginType.PLUSWORKFLOW);
            assertEquals("nobody" + SUFFIX + "@example.com", unknown.getUsername());
        } finally {
            inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("delete from User where userName = :name").setParameter("name", user.getUserName()).executeUpdate());
        }
    }

    @Test
    void theLicenceGrantsNothingWithoutAValidLicence() {
        LicenseService licenseService = root.getBean(LicenseService.class);
        assertThrows(LicenseInvalidException.class, () -> licenseService.loadFeatureLicense(new ByteArrayResource("feature".getBytes())));
        assertFalse(licenseService.hasFeature("feature"));
        assertFalse(licenseService.hasPlugin("any"));
    }
}
