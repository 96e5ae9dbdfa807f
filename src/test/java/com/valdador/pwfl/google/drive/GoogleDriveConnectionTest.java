package com.valdador.pwfl.google.drive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.services.drive.model.Permission;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthentication;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationDaoImpl;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationException;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationService;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationServiceImpl;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiConnectionResult;
import com.valdador.pwfl.administration.configuration.SystemParameterFinderImpl;
import com.valdador.pwfl.administration.configuration.SystemParamterDaoImpl;
import com.valdador.pwfl.administration.system.SystemParameterServiceImpl;
import com.valdador.pwfl.administration.system.SystemPropertiesBeanImpl;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.customfile.dao.CustomFileEntity;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.shark.SharkHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.ScheduledTaskCategoryTranslation;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.sql.DataSource;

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

import standin.googledrive.GoogleDriveStandIn;

/**
 * The Google configurations and the Drive operations through their services, against the OAuth
 * and Drive stand-in on this machine: a user's authorization, uploads, grants, content with the
 * token renewed, a service account's sign-in, and the refusals.
 */
class GoogleDriveConnectionTest {

    private static GoogleDriveStandIn standIn;

    private static AnnotationConfigApplicationContext context;

    /** The refresh tokens' entity beside the administration's, and the system's caches. */
    @Configuration
    @ComponentScan("com.valdador.pwfl.cache")
    static class Entities {
        @Bean
        public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
            LocalSessionFactoryBean sessionFactory = new AdministrationTestContext().sessionFactory(dataSource);
            sessionFactory.setAnnotatedClasses(UserPasswordPolicyProfileTranslation.class, ScheduledTaskCategoryTranslation.class,
                    CustomFileEntity.class, GoogleDriveRefreshToken.class);
            return sessionFactory;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        standIn = new GoogleDriveStandIn(0);
        standIn.start();
        System.setProperty("google.drive.url", "http://localhost:" + standIn.getPort() + "/");
        context = AdministrationTestContext.start(Entities.class, MessageHelperBean.class, SystemParamterDaoImpl.class,
                SystemParameterFinderImpl.class, TransactionWrapper.class, Experimental.class, SharkHelper.class,
                SystemParameterServiceImpl.class, SystemPropertiesBeanImpl.class, SystemPropertiesHelper.class,
                GoogleDriveApiClient.class, GoogleDriveRefreshTokenDaoImpl.class, GoogleApiAuthenticationDaoImpl.class,
                GoogleApiAuthenticationServiceImpl.class, GoogleDriveApi.class);
    }

    @AfterAll
    static void stop() {
        context.close();
        standIn.stop();
    }

    private static <T> T inTransaction(Supplier<T> work) {
        return AdministrationTestContext.transaction(context).execute(status -> work.get());
    }

    private static GoogleApiAuthentication configuration(GoogleApiAuthenticationMethod method) {
        String server = "http://localhost:" + standIn.getPort();
        return GoogleApiAuthentication.builder().id("google-" + UUID.randomUUID()).name("Google test").authenticationMethod(method)
                .projectId("project-1").clientId("client-" + UUID.randomUUID()).clientSecret("secret").authUri(server + "/o/oauth2/auth")
                .tokenUri(server + "/token").authProviderX509CertUrl(server + "/certs").defaultConfiguration(false).build();
    }

    /** What the OAuth 2 callback does with the code of the user's authorization: the refresh token. */
    private static String authorize(GoogleApiAuthentication configuration) throws Exception {
        String url = context.getBean(GoogleApiAuthenticationService.class).getOauthUrl(configuration);
        HttpResponse<String> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "&login_hint=anna@example.com")).build(),
                HttpResponse.BodyHandlers.ofString());
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "authorization_code");
        form.add("code", redirect.headers().firstValue("Location").orElseThrow().replaceFirst(".*code=", ""));
        form.add("client_id", configuration.getClientId());
        return (String) new RestTemplate().postForObject(configuration.getTokenUri(), form, java.util.Map.class).get("refresh_token");
    }

    @Test
    void oauthDriveSharesAFile() throws Exception {
        GoogleApiAuthenticationService authentications = context.getBean(GoogleApiAuthenticationService.class);
        GoogleDriveApi drive = context.getBean(GoogleDriveApi.class);
        GoogleApiAuthentication configuration = configuration(GoogleApiAuthenticationMethod.OAUTH);
        configuration.setDefaultConfiguration(true);
        inTransaction(() -> authentications.save(configuration));
        authentications.saveRefreshToken(authorize(configuration), configuration.getId());

        File file = Files.createTempFile("contract", ".docx").toFile();
        Files.writeString(file.toPath(), "contract body");
        String fileId = drive.uploadFile(file);
        drive.addGrants(fileId, List.of(new GoogleDriveFileGrantDto("jan@example.com", GoogleDriveFileGrantType.READ, false)));
        drive.addAnyoneGrant(fileId);
        assertEquals(List.of("owner", "reader", "reader"), roles(fileId));
        drive.removeAnyoneGrant(fileId);
        assertEquals(List.of("owner", "reader"), roles(fileId));

        // the access token expires: the client renews it with the refresh token and goes on
        standIn.expireAccessTokens();
        try (InputStream content = drive.getFileContent(fileId)) {
            assertArrayEquals("contract body".getBytes(StandardCharsets.UTF_8), content.readAllBytes());
        }
        drive.removeGrants(fileId);
        assertEquals(List.of("owner"), roles(fileId));
        assertEquals("https://docs.google.com/document/d/" + fileId, drive.generateGoogleDriveFileLink(fileId, "Contract.DOCX"));

        // converting needs Google's editors: the server refuses it
        assertThrows(IOException.class, () -> drive.getFileContentConverted(file.getPath(), GoogleDriveFileContentFormat.PDF));
        drive.deleteFileFromGoogleDrive(fileId);
        drive.deleteFileFromGoogleDrive(fileId);
        assertThrows(IOException.class, () -> drive.getFileContent(fileId));
    }

    private static List<String> roles(String fileId) throws IOException {
        return context.getBean(GoogleDriveApiClient.class).getDriveApiClient().permissions().list(fileId).setSupportsAllDrives(true)
                .execute().getPermissions().stream().map(Permission::getRole).sorted().toList();
    }

    @Test
    void workspaceSignInAndRefusals() throws Exception {
        GoogleApiAuthenticationService authentications = context.getBean(GoogleApiAuthenticationService.class);

        GoogleApiAuthentication badId = configuration(GoogleApiAuthenticationMethod.OAUTH);
        badId.setId("google_1");
        assertThrows(GoogleApiAuthenticationException.class, () -> inTransaction(() -> authentications.save(badId)));
        GoogleApiAuthentication noSecret = configuration(GoogleApiAuthenticationMethod.OAUTH);
        noSecret.setClientSecret(" ");
        assertThrows(GoogleApiAuthenticationException.class, () -> inTransaction(() -> authentications.save(noSecret)));
        // OAuth needs the user's authorization first
        GoogleApiConnectionResult unauthorized = authentications.testConnection(configuration(GoogleApiAuthenticationMethod.OAUTH));
        assertFalse(unauthorized.isSuccess());
        assertTrue(unauthorized.getMessage().contains("refresh tokena"), unauthorized.getMessage());

        // a Workspace service account signs in with its key, on its shared drive
        GoogleApiAuthentication workspace = configuration(GoogleApiAuthenticationMethod.WORKSPACE);
        assertThrows(GoogleApiAuthenticationException.class, () -> inTransaction(() -> authentications.save(workspace)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        workspace.setPrivateKey("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        workspace.setPrivateKeyId("key-1");
        workspace.setType("service_account");
        workspace.setClientEmail("robot@project-1.iam.gserviceaccount.com");
        workspace.setClientX509CertUrl("http://localhost:" + standIn.getPort() + "/certs/robot");
        workspace.setDriveId("shared-drive-1");
        workspace.setUniverseDomain("googleapis.com");
        inTransaction(() -> authentications.save(workspace));
        assertTrue(authentications.testConnection(workspace).isSuccess(), authentications.testConnection(workspace).getMessage());
    }
}
