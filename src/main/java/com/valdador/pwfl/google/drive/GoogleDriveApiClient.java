/*
 * Builds Google Drive clients from Google API configurations, tests them, and keeps one client for
 * the default configuration. getDriveApiClient builds the kept client on first use through
 * initDriveApiClient. initDriveApiClient and testConnection both build a client and list one file
 * to test it; only initDriveApiClient stores the result, and only for a successful default
 * configuration. OAuth clients get a credential from the refresh token in
 * GoogleDriveRefreshTokenDao; other methods get a service account. The kept client, credential,
 * method and drive id are written together under this object's lock, and every getter reads them
 * under that same lock.
 */
package com.valdador.pwfl.google.drive;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthentication;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationService;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiConnectionResult;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Google Drive client of the default Google configuration, made on first use and kept. With
 * OAuth it signs in with the refresh token that the user's authorization stored (the credential
 * gets and renews the access token at the configuration's token_uri); with Workspace, as the
 * service account of the configuration's private key, on its shared drive. The Drive API root is
 * the setting google.drive.url, by default the stand-in on this machine.
 */
@Component
public class GoogleDriveApiClient {

    private static final Logger log = LoggerFactory.getLogger(GoogleDriveApiClient.class);

    /**
     * One Gson factory is shared by every credential and Drive client built here.
     */
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    @Autowired
    private GoogleApiAuthenticationService googleApiAuthenticationService;
    @Autowired
    private GoogleDriveRefreshTokenDao googleDriveRefreshTokenDao;
    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;

    /**
     * One HTTP transport serves every client and credential, including clients that are only
     * tested.
     */
    private final NetHttpTransport transport = new NetHttpTransport();

    /**
     * The kept state below is null until a default configuration connects. After that it changes
     * only through a later successful initDriveApiClient of a default configuration.
     */
    private Drive driveApiClient;
    private Credential credential;
    private GoogleApiAuthenticationMethod googleApiAuthenticationMethod;
    private String driveId;

    /**
     * Once a client is kept, later calls return it without reading the configuration again. The
     * lock stops two first calls from both building a client.
     */
    @Transactional
    public synchronized Drive getDriveApiClient() {
        if (driveApiClient == null) {
            // With no default configuration stored, this throws a ServiceException.
            GoogleApiAuthentication configuration = googleApiAuthenticationService.findDefaultConfiguration()
                    .orElseThrow(() -> new ServiceException("Brak domyślnej konfiguracji Google Api"));
            GoogleApiConnectionResult result = initDriveApiClient(configuration);
            if (!result.isSuccess()) {
                throw new ServiceException(result.getMessage());
            }
        }
        return driveApiClient;
    }

    /** Makes a client with the configuration and tries it; the default configuration's client is kept. */
    @Transactional
    public GoogleApiConnectionResult initDriveApiClient(GoogleApiAuthentication configuration) {
        // Every failure, including a missing refresh token or a bad key, is logged and returned as
        // an error result rather than thrown.
        try {
            // A null credential makes createDrive use the service account key.
            Credential newCredential = configuration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.OAUTH
                    ? oauthCredential(configuration) : null;
            Drive drive = createDrive(configuration, newCredential);
            GoogleApiConnectionResult result = testConnection(drive, configuration);
            // A null default flag counts as false, so such a configuration is tested but never
            // kept.
            if (result.isSuccess() && Boolean.TRUE.equals(configuration.getDefaultConfiguration())) {
                // This is reentrant when reached from getDriveApiClient, which already holds the
                // lock. It writes all four fields together so the getters never see a mix of two
                // configurations.
                synchronized (this) {
                    driveApiClient = drive;
                    credential = newCredential;
                    googleApiAuthenticationMethod = configuration.getAuthenticationMethod();
                    driveId = configuration.getDriveId();
                }
            }
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return GoogleApiConnectionResult.error(e.getMessage());
        }
    }

    /**
     * Runs the same build and test as initDriveApiClient but keeps nothing, so the current client
     * is unaffected.
     */
    @Transactional
    public GoogleApiConnectionResult testConnection(GoogleApiAuthentication configuration) {
        try {
            Credential testCredential = configuration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.OAUTH
                    ? oauthCredential(configuration) : null;
            return testConnection(createDrive(configuration, testCredential), configuration);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return GoogleApiConnectionResult.error(e.getMessage());
        }
    }

    /** Lists a file of the drive: the shared drive of a Workspace configuration, the user's own otherwise. */
    private GoogleApiConnectionResult testConnection(Drive drive, GoogleApiAuthentication configuration) {
        try {
            // A single-item page keeps the request small; only whether it succeeds matters, and
            // the file itself is discarded.
            Drive.Files.List list = drive.files().list().setPageSize(1);
            // Shared drives must be queried by drive id with corpora "drive" and the all-drives
            // flags set; otherwise Drive searches only the account's own files.
            if (configuration.getAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE) {
                list.setDriveId(configuration.getDriveId()).setCorpora("drive").setIncludeItemsFromAllDrives(true)
                        .setSupportsAllDrives(true);
            }
            list.execute();
            return new GoogleApiConnectionResult(true, null);
        } catch (IOException e) {
            log.error("Google Drive connection test failed", e);
            return GoogleApiConnectionResult.error(e.getMessage());
        }
    }

    /**
     * The redirect points to this application's OAuth callback path. access_type=offline asks
     * Google to issue a refresh token, which oauthCredential later relies on.
     */
    public String createOauthAuthorizationUrl(GoogleApiAuthentication configuration) {
        return new AuthorizationCodeRequestUrl(configuration.getAuthUri(), configuration.getClientId())
                .setRedirectUri(systemPropertiesHelper.prepareHttpLinkParameter() + "/api/googleOauth2/callback")
                .setScopes(List.of(DriveScopes.DRIVE))
                .set("access_type", "offline")
                .build();
    }

    private Credential oauthCredential(GoogleApiAuthentication configuration) {
        // Tokens are looked up by the configuration's id, which the entity keeps unique.
        GoogleDriveRefreshToken storedRefreshToken = googleDriveRefreshTokenDao.getByField("googleApiAuthId", configuration.getId());
        // A configuration that was never authorized fails here and tells the user to run the
        // OAuth2 authorization.
        if (storedRefreshToken == null) {
            throw new ServiceException("Brak zapisanego refresh tokena Google Api dla konfiguracji id = "
                    + configuration.getId() + ". Przeprowadź autoryzację OAuth2.");
        }
        // The credential starts with no access token. On its first request it exchanges the
        // decrypted refresh token at the token URI, sending the client id and secret as form
        // parameters.
        return new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
                .setTransport(transport)
                .setJsonFactory(JSON_FACTORY)
                .setTokenServerEncodedUrl(configuration.getTokenUri())
                .setClientAuthentication(new ClientParametersAuthentication(configuration.getClientId(), configuration.getClientSecret()))
                .build()
                .setRefreshToken(TextCipher.decrypt(storedRefreshToken.getRefreshToken()));
    }

    /**
     * The service account path builds credentials from the PKCS#8 private key with full Drive
     * scope, using the configuration's token URI.
     */
    private Drive createDrive(GoogleApiAuthentication configuration, Credential oauthCredential) throws IOException {
        HttpRequestInitializer initializer = oauthCredential != null ? oauthCredential
                : new HttpCredentialsAdapter(ServiceAccountCredentials.fromPkcs8(configuration.getClientId(),
                        configuration.getClientEmail(), configuration.getPrivateKey(), configuration.getPrivateKeyId(),
                        List.of(DriveScopes.DRIVE), null, URI.create(configuration.getTokenUri())));
        // The JVM property google.drive.url overrides the API root; without it the default below
        // is used.
        return new Drive.Builder(transport, JSON_FACTORY, initializer)
                .setRootUrl(System.getProperty("google.drive.url", "http://localhost:9311/"))
                .setApplicationName("plusworkflow")
                .build();
    }

    /** The OAuth credential of the kept client; null for a Workspace one, whose key signs in anew. */
    public synchronized Credential getCredential() {
        return credential;
    }

    /**
     * Null until a client is kept.
     */
    public synchronized GoogleApiAuthenticationMethod getGoogleApiAuthenticationMethod() {
        return googleApiAuthenticationMethod;
    }

    public synchronized String getDriveId() {
        return driveId;
    }
}
