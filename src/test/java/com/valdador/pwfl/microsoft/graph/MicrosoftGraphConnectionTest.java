/*
 * Starts a local HTTP server that answers as the identity platform and Graph, points the
 * microsoft.login.url and microsoft.graph.url system properties at it, and then builds an
 * annotation context from the administration test context plus the Graph and OneDrive beans. Every
 * request the server receives is logged in REQUESTS, so tests can check which Graph paths were
 * called. Each test saves configurations through the services and gets a refresh token through
 * authorize(), which walks the OAuth authorization-code flow by hand. The second test calls
 * refreshToken() and loadOneDriveApplication() on GraphApiClient before using GraphApi.
 */
package com.valdador.pwfl.microsoft.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationConnectionResult;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationDaoImpl;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationException;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationServiceImpl;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationDaoImpl;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationException;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationService;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationServiceImpl;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiConnectionResult;
import com.valdador.pwfl.administration.system.SystemParameterServiceImpl;
import com.valdador.pwfl.administration.configuration.SystemParameterFinderImpl;
import com.valdador.pwfl.administration.configuration.SystemParamterDaoImpl;
import com.valdador.pwfl.administration.system.SystemPropertiesBeanImpl;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.shark.SharkHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.ScheduledTaskCategoryTranslation;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantType;

import java.io.OutputStream;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

import standin.microsoftgraph.MicrosoftGraphStandIn;

/**
 * The Microsoft Graph configurations and the OneDrive applications through their services, against
 * the identity platform and Graph stand-in on this machine: a user's authorization, the refresh of
 * the token, the test of a OneDrive application on the drive, and the refusals.
 */
class MicrosoftGraphConnectionTest {

    /**
     * Created and started in start(); stopped in stop() after the context has been closed.
     */
    private static MicrosoftGraphStandIn standIn;

    /** The stand-in's requests, as method and decoded path. */
    private static final List<String> REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Built once in start() and shared by all three tests, so rows they save stay in one database.
     */
    private static AnnotationConfigApplicationContext context;

    /** The refresh tokens' entity beside the administration's, and the system's caches. */
    @Configuration
    @ComponentScan("com.valdador.pwfl.cache")
    static class Entities {
        @Bean
        public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
            LocalSessionFactoryBean sessionFactory = new AdministrationTestContext().sessionFactory(dataSource);
            sessionFactory.setAnnotatedClasses(UserPasswordPolicyProfileTranslation.class, ScheduledTaskCategoryTranslation.class,
                    CustomFileEntity.class, MicrosoftGraphRefreshToken.class);
            return sessionFactory;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Records the method and path of each request before normal handling, so a request is
        // logged even if handling then fails. REQUESTS is filled from the server's handler threads
        // and never cleared, so it holds the requests of every test.
        standIn = new MicrosoftGraphStandIn(0) {
            @Override
            protected void handle(HttpExchange exchange) throws java.io.IOException {
                REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                super.handle(exchange);
            }
        };
        standIn.start();
        // Set before the context is built, so beans that read these properties at start-up see the
        // local addresses. The Graph address carries the /v1.0 version path.
        System.setProperty("microsoft.login.url", "http://localhost:" + standIn.getPort());
        System.setProperty("microsoft.graph.url", "http://localhost:" + standIn.getPort() + "/v1.0");
        context = AdministrationTestContext.start(Entities.class, MessageHelperBean.class, SystemParamterDaoImpl.class,
                SystemParameterFinderImpl.class, TransactionWrapper.class, Experimental.class, SharkHelper.class,
                SystemParameterServiceImpl.class, SystemPropertiesBeanImpl.class, SystemPropertiesHelper.class,
                GraphApiClient.class, MicrosoftGraphRefreshTokenDaoImpl.class, MicrosoftGraphApiAuthenticationDaoImpl.class,
                MicrosoftGraphApiAuthenticationServiceImpl.class, OneDriveApplicationDaoImpl.class, OneDriveApplicationServiceImpl.class,
                GraphApi.class);
    }

    @AfterAll
    static void stop() {
        // The context is closed first, while the server is still running.
        context.close();
        standIn.stop();
    }

    /**
     * Runs the supplier inside one transaction of the context and returns its result. Service
     * calls that save or read entities go through here.
     */
    private static <T> T inTransaction(Supplier<T> work) {
        return AdministrationTestContext.transaction(context).execute(status -> work.get());
    }

    private static MicrosoftGraphApiAuthentication delegated(String clientId) {
        // A default, delegated-permission configuration for tenant-1 with a random id. The first
        // two tests pass a random client id; the refusals test reuses client-1 because none of
        // those configurations is saved.
        return MicrosoftGraphApiAuthentication.builder().id("graph-" + UUID.randomUUID()).name("Graph test")
                .authenticationMethod(MicrosoftGraphApiAuthenticationMethod.DELEGATED_PERMISSIONS).clientId(clientId)
                .tenantId("tenant-1").scope("Files.ReadWrite offline_access").defaultConfiguration(true).build();
    }

    /** What the OAuth 2 callback does with the code of the user's authorization: the refresh token. */
    private static String authorize(MicrosoftGraphApiAuthentication configuration) throws Exception {
        // The service's OAuth URL, with login_hint=anna appended to name the user who signs in.
        String url = context.getBean(MicrosoftGraphApiAuthenticationService.class).getOauthUrl(configuration);
        // HttpClient.newHttpClient() does not follow redirects by default. The response is
        // therefore the redirect itself, and its Location header holds the callback address with
        // the code.
        HttpResponse<String> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "&login_hint=anna")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Drops everything up to the last "code=": for example, ".../callback?code=abc" gives
        // "abc".
        String code = redirect.headers().firstValue("Location").orElseThrow().replaceFirst(".*code=", "");
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "authorization_code");
        form.add("code", code);
        form.add("client_id", configuration.getClientId());
        // Exchanges the code at tenant-1's token endpoint, which matches the tenant of every
        // configuration built by delegated(), and keeps only the refresh token from the reply.
        return new RestTemplate().postForObject("http://localhost:" + standIn.getPort() + "/tenant-1/oauth2/v2.0/token", form,
                MicrosoftTokenResponse.class).getRefreshToken();
    }

    @Test
    void delegatedConnectionTestsTheOneDriveApplication() throws Exception {
        MicrosoftGraphApiAuthenticationService authentications = context.getBean(MicrosoftGraphApiAuthenticationService.class);
        OneDriveApplicationService applications = context.getBean(OneDriveApplicationService.class);
        MicrosoftGraphApiAuthentication configuration = delegated("client-" + UUID.randomUUID());
        inTransaction(() -> authentications.save(configuration));
        String firstRefreshToken = authorize(configuration);
        // The refresh token is saved under this configuration's id, outside any transaction
        // template.
        authentications.saveRefreshToken(firstRefreshToken, configuration.getId());

        OneDriveApplication application = OneDriveApplication.builder().id("drive-" + UUID.randomUUID()).name("Drive test")
                .defaultConfiguration(true).directoryName("pwfl").build();
        inTransaction(() -> applications.save(application));
        // The application is saved as the default with folder pwfl, and then tested against the
        // drive in its own transaction.
        OneDriveApplicationConnectionResult result = inTransaction(() -> applications.testApplication(application));

        // Five success messages are expected. The error messages serve as the failure text, so a
        // failing check shows its cause.
        assertEquals(5, result.getSuccessMessages().size(), String.valueOf(result.getErrorMessages()));
        // the test file goes to the application's own folder
        assertTrue(REQUESTS.stream().anyMatch(r -> r.matches("PUT .*/root:/pwfl/pwfl-test-\\d+\\.txt:/content")), String.valueOf(REQUESTS));
        assertTrue(result.isSuccess());
        // the refresh rotated the token, and the client kept the new one and marked its configuration as used
        MicrosoftGraphRefreshToken stored = inTransaction(() -> context.getBean(MicrosoftGraphRefreshTokenDao.class)
                .getByField("microsoftGraphApiAuthId", configuration.getId()));
        // The stored token is encrypted. Decrypted, it must differ from the one authorize()
        // returned, which shows the refresh replaced it.
        assertFalse(firstRefreshToken.equals(com.talrarex.security.TextCipher.decrypt(stored.getRefreshToken())));
        assertTrue(inTransaction(() -> authentications.get(configuration.getId())).isActive());

        // the default configuration is not removed while OneDrive applications use it
        assertThrows(MicrosoftGraphApiAuthenticationException.class, () -> inTransaction(() -> {
            // The lookup and the delete share one transaction, and the exception must come out of
            // it.
            authentications.delete(authentications.get(configuration.getId()));
            return null;
        }));
        // a refresh token that the server no longer knows: the user has to authorize again
        standIn.revokeTokens();
        // The message must carry the server's invalid_grant error. After that, testApplication
        // reports exactly one error instead of throwing.
        ServiceException refused = assertThrows(ServiceException.class, () -> context.getBean(GraphApiClient.class).refreshToken());
        assertTrue(refused.getMessage().contains("invalid_grant"), refused.getMessage());
        assertEquals(1, inTransaction(() -> applications.testApplication(application)).getErrorMessages().size());
    }

    /** The OneDrive jobs' Graph calls: a document uploaded with its changes tracked, shared, and deleted. */
    @Test
    void graphApiSharesADocumentWithTrackedChanges() throws Exception {
        MicrosoftGraphApiAuthentication configuration = delegated("client-" + UUID.randomUUID());
        // userId anna matches the login_hint sent in authorize() and the personal/anna path
        // expected in the link below.
        configuration.setUserId("anna");
        inTransaction(() -> context.getBean(MicrosoftGraphApiAuthenticationService.class).save(configuration));
        context.getBean(MicrosoftGraphApiAuthenticationService.class).saveRefreshToken(authorize(configuration), configuration.getId());
        // Refreshes the client's token and loads an application with folder pwfl before any
        // GraphApi call, so the upload lands under pwfl.
        context.getBean(GraphApiClient.class).refreshToken();
        context.getBean(GraphApiClient.class).loadOneDriveApplication(OneDriveApplication.builder().directoryName("pwfl").build());
        // A temporary .docx written with Apache POI, holding one paragraph "draft" and no change
        // tracking.
        Path file = Files.createTempFile("contract", ".docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            document.createParagraph().createRun().setText("draft");
            document.write(out);
        }
        GraphApi graphApi = context.getBean(GraphApi.class);

        // The true argument asks for change tracking on the upload. Only the uploaded copy is
        // expected to have it.
        String itemId = graphApi.uploadFileToOneDrive(file.toString(), true);
        try (XWPFDocument uploaded = new XWPFDocument(graphApi.getItemContent(itemId))) {
            assertTrue(uploaded.isTrackRevisions());
        }
        // only the uploaded copy tracks changes: the file on disk stays as it was
        try (XWPFDocument onDisk = new XWPFDocument(Files.newInputStream(file))) {
            assertFalse(onDisk.isTrackRevisions());
        }
        String link = graphApi.generateOneDriveItemLink(itemId);
        // The link is expected under anna's Documents/pwfl, with the temp file's base name, a dash
        // and digits before .docx, and ending in ?web=1.
        assertTrue(link.matches(".*/personal/anna/Documents/pwfl/contract.*-\\d+\\.docx\\?web=1"), link);
        OneDriveItemGrantDto grant = OneDriveItemGrantDto.builder().email("bob@example.com").type(OneDriveItemGrantType.WRITE).build();
        graphApi.addGrants(itemId, List.of(grant));
        // addGrants fills in the url of the grant object passed in, and that url must point at the
        // local server.
        assertTrue(grant.getUrl().startsWith("http://localhost:" + standIn.getPort()), grant.getUrl());
        // get(0) needs at least one permission, and its roles must be exactly ["write"] for the
        // WRITE grant.
        assertEquals(List.of("write"), graphApi.getPermissions(itemId).get(0).roles);
        graphApi.removeGrants(itemId);
        assertTrue(graphApi.getPermissions(itemId).isEmpty());
        graphApi.deleteFileFromOneDrive(itemId);
        // a preview of an item that is gone is an empty link
        assertEquals("", graphApi.generateShortLivePreviewLink(itemId));
    }

    @Test
    void configurationsAreRefused() {
        MicrosoftGraphApiAuthenticationService authentications = context.getBean(MicrosoftGraphApiAuthenticationService.class);
        OneDriveApplicationService applications = context.getBean(OneDriveApplicationService.class);

        MicrosoftGraphApiAuthentication noScope = delegated("client-1");
        // A scope of one space is refused like a missing one.
        noScope.setScope(" ");
        assertThrows(MicrosoftGraphApiAuthenticationException.class, () -> inTransaction(() -> authentications.save(noScope)));
        MicrosoftGraphApiAuthentication noSecret = delegated("client-1");
        // Application permissions with a user id but no client secret are refused on save.
        noSecret.setAuthenticationMethod(MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS);
        noSecret.setUserId("anna");
        assertThrows(MicrosoftGraphApiAuthenticationException.class, () -> inTransaction(() -> authentications.save(noSecret)));
        // delegated permissions are tested by the user's authorization, not by the client secret
        assertThrows(IllegalArgumentException.class, () -> authentications.testConnection(delegated("client-1")));
        // the client secret's sign-in of the identity platform's SDK takes only an https authority
        noSecret.setClientSecret(com.talrarex.security.TextCipher.encrypt("secret"));
        // The connection test reports failure in its result instead of throwing.
        MicrosoftGraphApiConnectionResult application = authentications.testConnection(noSecret);
        assertFalse(application.isSuccess());

        // Neither application is saved: an id containing a dot is refused, and so is an empty
        // folder name.
        OneDriveApplication badId = OneDriveApplication.builder().id("drive.1").name("Drive").defaultConfiguration(false)
                .directoryName("pwfl").build();
        assertThrows(OneDriveApplicationException.class, () -> inTransaction(() -> applications.save(badId)));
        OneDriveApplication noFolder = OneDriveApplication.builder().id("drive-" + UUID.randomUUID()).name("Drive")
                .defaultConfiguration(false).directoryName("").build();
        assertThrows(OneDriveApplicationException.class, () -> inTransaction(() -> applications.save(noFolder)));
    }
}
