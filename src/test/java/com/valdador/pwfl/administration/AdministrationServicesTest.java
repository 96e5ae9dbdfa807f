/*
 * Starts the program's root context from applicationContext.xml once for all tests, with a MockMvc
 * over the dispatcher context beneath it, and closes the root at the end. Data made by a test
 * carries SUFFIX in its names, so runs sharing a database don't meet. Hibernate work runs through
 * inTransaction, and what a test stores is deleted in its finally block. Packages are uploaded to
 * Shark and synchronized before services or endpoints read them.
 */
package com.valdador.pwfl.administration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserAvatarProperties;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.InvalidUserNameException;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.security.LoginByEmailInterceptor;
import com.valdador.pwfl.security.rights.ProcessRightService;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.enhydra.shark.SharkEngineManager;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The user, settings, process rights, role, licence and login-interceptor services as the program's
 * root context makes them, and
 * the roles' list, a process's variables, the avatars and the user's locale through the dispatcher.
 */
class AdministrationServicesTest {

    /**
     * System.nanoTime in base 36 gives a short alphanumeric suffix for user names, package ids and
     * rights of this run.
     */
    private static final String SUFFIX = Long.toString(System.nanoTime(), 36);

    private static XmlWebApplicationContext root;
    private static MockMvc mvc;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // The dispatcher context is created as a child of the root, so its controllers reach the
        // root's services.
        mvc = StartTestContext.dispatcher(root);
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /**
     * Runs the supplier in a transaction of the context's manager and returns its result; the
     * getCurrentSession calls in the suppliers rely on that transaction.
     */
    private static <T> T inTransaction(Supplier<T> work) {
        return new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> work.get());
    }

    @Test
    void rolesFollowTheParticipantsOfEveryPackageVersion() throws Exception {
        String packageId = "roles" + SUFFIX;
        // Two package-level participants, szef as ROLE and system as SYSTEM, and one process-level
        // participant, kierownik as ROLE.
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
                // Saves a role "dawny" that no participant declares, so the later cleanup has an
                // unused role to remove.
                root.getBean(SessionFactory.class).getCurrentSession().save(new Role(packageId, packageId + "_proc", "dawny"));
                return null;
            });
            // A package-level role is looked up with a null process id; the SYSTEM participant
            // gets no role.
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, null, "szef")));
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, packageId + "_proc", "kierownik")));
            assertNull(inTransaction(() -> roleService.getRole(packageId, null, "system")));
            // The roles list from the dispatcher carries the process-level role with its
            // processDefId.
            String roles = mvc.perform(get("/roles/all").accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
            assertTrue(roles.contains("\"processDefId\":\"" + packageId + "_proc\""), roles);

            inTransaction(() -> {
                // Per the assertions below, only dawny goes; declared roles at both levels stay.
                roleService.deleteUnusedRolesFromPackage(packageId);
                return null;
            });
            assertNull(inTransaction(() -> roleService.getRole(packageId, packageId + "_proc", "dawny")));
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, packageId + "_proc", "kierownik")));
            assertNotNull(inTransaction(() -> roleService.getRole(packageId, null, "szef")));
        } finally {
            // Deletes every role of this package, whatever the outcome above.
            inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("delete from Role where packageId = :id").setParameter("id", packageId).executeUpdate());
        }
    }

    @Test
    void theVariablesOfAProcessDefinitionWithTheirTypesAndChoices() throws Exception {
        String packageId = "vars" + SUFFIX;
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + packageId + "' Name='p'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + packageId + "_proc'><DataFields>"
                + "<DataField Id='kolor' Name='Kolor'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
                + "<ExtendedAttribute Name='SUBTYPE' Value='LISTBOX'/><ExtendedAttribute Name='VALUES' Value='red&#10;green'/></ExtendedAttributes></DataField>"
                + "<DataField Id='zrodlo' Name='Zrodlo'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
                + "<ExtendedAttribute Name='SUBTYPE' Value='LISTBOX'/><ExtendedAttribute Name='VALUES' Value='&lt;query&gt;'/></ExtendedAttributes></DataField>"
                + "</DataFields></WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);

        JsonNode variables = new ObjectMapper().readTree(mvc.perform(get("/processes/variables/" + packageId + "_proc")
                .accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
        // Exactly the two data fields are listed, both with rawType STRING.
        assertEquals(2, variables.size(), variables.toString());
        for (JsonNode variable : variables) {
            assertEquals("STRING", variable.get("rawType").asText());
            if ("kolor".equals(variable.get("id").asText())) {
                assertEquals("LISTBOX", variable.get("rawSubType").asText());
                assertEquals("[\"red\",\"green\"]", variable.get("comboValues").toString());
            } else {
                assertTrue(variable.get("rawSubType").isNull(), variable.toString());
            }
        }
    }

    @Test
    void loginByEmailTakesTheUserOfThatAddressAndGivesItBack() {
        User user = new User("mail" + SUFFIX, "x");
        user.setActive(true);
        // An email unique to this run, so the interceptor's lookup by address finds only this
        // user.
        user.setEmail("mail" + SUFFIX + "@example.com");
        inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession().save(user));
        try {
            WorkflowPrincipal principal = new WorkflowPrincipal(user.getEmail(), "");
            // The interceptor replaces the email in the principal with the matching user name; the
            // reverse call puts the email back.
            new LoginByEmailInterceptor().beforeSystemLogin(principal, LoginType.PLUSWORKFLOW);
            assertEquals(user.getUserName(), principal.getUsername());

            new LoginByEmailInterceptor().reverseBeforeSystemLogin(principal, LoginType.PLUSWORKFLOW);
            assertEquals(user.getEmail(), principal.getUsername());

            WorkflowPrincipal unknown = new WorkflowPrincipal("nobody" + SUFFIX + "@example.com", "");
            new LoginByEmailInterceptor().beforeSystemLogin(unknown, LoginType.PLUSWORKFLOW);
            // An address with no user leaves the principal's name unchanged.
            assertEquals("nobody" + SUFFIX + "@example.com", unknown.getUsername());
        } finally {
            inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("delete from User where userName = :name").setParameter("name", user.getUserName()).executeUpdate());
        }
    }

    @Test
    void anAvatarIsTheUsersOrElseTheDefault() throws Exception {
        // A user name that doesn't exist gets exactly the default avatar bytes.
        assertArrayEquals(UserAvatarProperties.DEFAULT_AVATAR, mvc.perform(get("/users/avatar")
                .param("userName", "nobody" + SUFFIX).param("miniAvatar", "false")).andReturn().getResponse().getContentAsByteArray());
        User user = new User("avatar" + SUFFIX, "x");
        user.setActive(true);
        inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession().save(user));
        try {
            // The user is stored without any image, yet the mini avatar is a readable image that
            // differs from the default.
            byte[] avatar = mvc.perform(get("/users/avatar").param("userName", user.getUserName()).param("miniAvatar", "true"))
                    .andReturn().getResponse().getContentAsByteArray();
            assertNotNull(ImageIO.read(new ByteArrayInputStream(avatar)));
            assertFalse(Arrays.equals(UserAvatarProperties.DEFAULT_AVATAR, avatar));
        } finally {
            inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                    .createQuery("delete from User where userName = :name").setParameter("name", user.getUserName()).executeUpdate());
        }
    }

    @Test
    void aUserIsCreatedOrActivatedOnlyWithinTheLicence() {
        UserService userService = root.getBean(UserService.class);
        // The configured licence admits no further user: creating throws ServiceException caused
        // by TooManyUsersException, and nothing is stored.
        ServiceException refused = assertThrows(ServiceException.class, () -> userService.createUser(new User("new" + SUFFIX), "grupa"));
        assertInstanceOf(TooManyUsersException.class, refused.getCause());
        assertNull(userService.getUser("new" + SUFFIX));
        // Activating the same name is refused the same way.
        assertInstanceOf(TooManyUsersException.class,
                assertThrows(ServiceException.class, () -> userService.activateUser("new" + SUFFIX)).getCause());
    }

    @Test
    void aUserIsStoredOnlyWithAValidNameAndEmail() {
        UserService userService = root.getBean(UserService.class);
        User user = new User("upd " + SUFFIX, "x");
        user.setEmail(" upd@example.com ");
        // The space in the name makes the update throw InvalidUserNameException.
        assertThrows(InvalidUserNameException.class, () -> userService.updateUser(user));
        // The email is trimmed even though the update fails, so trimming comes before the name
        // check.
        assertEquals("upd@example.com", user.getEmail());
        user.setUserName("upd" + SUFFIX);
        user.setEmail("not an address");
        // With a valid name, an email without an address form gives InvalidEmailException.
        assertThrows(InvalidEmailException.class, () -> userService.updateUser(user));
    }

    @Test
    void theRightsOfAProcessAndTheSettingsFollowWhatIsStoredForTheUser() throws Exception {
        User user = new User("rights" + SUFFIX, "x");
        user.setActive(true);
        inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession().save(user));
        ProcessRightService rights = root.getBean(ProcessRightService.class);
        try {
            assertFalse(rights.hasRightsToCreateProcess(user.getUserName(), "proc" + SUFFIX));
            // The right's name is the create prefix followed by the process id. Once it is
            // granted, create is allowed but delete is not, and an empty process id grants
            // nothing.
            Authorization.addRight("System.Workflow.Processes.create.proc" + SUFFIX, user.getUserName(), false);
            assertTrue(rights.hasRightsToCreateProcess(user.getUserName(), "proc" + SUFFIX));
            assertFalse(rights.hasRightsToDeleteProcess(user.getUserName(), "proc" + SUFFIX));
            assertFalse(rights.hasRightsToCreateProcess(user.getUserName(), ""));

            UserSettingsService settings = root.getBean(UserSettingsService.class);
            // Settings are stored as strings by name; "pl" becomes the locale pl and "35" the page
            // size 35.
            settings.setUserSetting(user.getUserName(), Map.of(UserSetting.LANGUAGE.getName(), "pl", UserSetting.PAGE_SIZE.getName(), "35"));
            assertEquals(new Locale("pl"), settings.getUserLocale(user.getUserName()));
            assertEquals(35, settings.getUserPageSize(user.getUserName()));
            MockHttpSession session = new MockHttpSession();
            // The dispatcher finds the user through the session attribute "username".
            session.setAttribute("username", user.getUserName());
            assertTrue(mvc.perform(get("/user/settings/locale").session(session).accept(MediaType.APPLICATION_JSON))
                    .andReturn().getResponse().getContentAsString().contains("\"languageCode\":\"pl\""));

        } finally {
            // Removes the settings, the right and the user even when an assertion fails.
            settingsCleanup(user.getUserName());
        }
    }

    /**
     * Deletes the settings and the right first, then the user row.
     */
    private static void settingsCleanup(String userName) {
        root.getBean(UserSettingsService.class).deleteUserSettings(userName);
        Authorization.deleteRight("System.Workflow.Processes.create.proc" + SUFFIX, userName, false);
        inTransaction(() -> root.getBean(SessionFactory.class).getCurrentSession()
                .createQuery("delete from User where userName = :name").setParameter("name", userName).executeUpdate());
    }

    @Test
    void theLicenceGrantsNothingWithoutAValidLicence() {
        LicenseService licenseService = root.getBean(LicenseService.class);
        // The bytes of "feature" are no valid licence, so loading throws LicenseInvalidException
        // and no feature or plugin is granted afterwards.
        assertThrows(LicenseInvalidException.class, () -> licenseService.loadFeatureLicense(new ByteArrayResource("feature".getBytes())));
        assertFalse(licenseService.hasFeature("feature"));
        assertFalse(licenseService.hasPlugin("any"));
    }
}
