/*
 * Holds one shared Microsoft Graph SDK client for the application and builds it lazily from the
 * default authentication configuration. With application permissions it authenticates through a
 * client-secret credential and runs permission probes before adopting the client. With any other
 * method it exchanges a stored, encrypted refresh token at the OAuth2 token endpoint and wraps the
 * returned access token in a fixed authentication provider. Adopting a client records its
 * authentication method, user id and the OneDrive directory name, and marks only its configuration
 * active among all stored configurations. The class also builds the OAuth2 authorize URL, and
 * refreshToken rebuilds the client with a new access token.
 */
package com.valdador.pwfl.microsoft.graph;

import static com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS;
import static com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod.DELEGATED_PERMISSIONS;
import static com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiConnectionResult.error;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.talrarex.security.TextCipher;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthentication;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationService;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiConnectionResult;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.exceptions.DefaultMicrosoftGraphApiConfigurationNotFoundException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Component
@Provides(GraphApiClient.class)
public class GraphApiClient
{
    private static final Logger log = LoggerFactory.getLogger(GraphApiClient.class);
    /**
     * Client-credential scope passed to every client built by createGraphClient; it never uses the
     * configuration's own scope field.
     */
    private final List<String> APPLICATION_PERMISSIONS_SCOPE = Collections.singletonList("https://graph.microsoft.com/.default");
    /**
     * Graph SDK logger attached only to clients built by createGraphClient, not to the
     * token-wrapping client built from an access token.
     */
    private final DefaultLogger logger = new DefaultLogger();
    /**
     * Used only by refreshAccessToken to post the token-refresh form.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    @Autowired
    private OneDriveApplicationService oneDriveApplicationService;
    @Autowired
    private MicrosoftGraphRefreshTokenDao microsoftGraphRefreshTokenDao;
    @Autowired
    private MicrosoftGraphApiAuthenticationService microsoftGraphApiAuthenticationService;
    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired
    private MessageHelperBean messageHelper;


    /**
     * Cached state written by setGraphApiClient; graphClient, userId and authenticationMethod stay
     * null until a client is adopted, and filesDirectoryName can also be set by
     * loadOneDriveApplication.
     */
    private GraphServiceClient graphClient;
    private String filesDirectoryName;
    private String userId;
    private MicrosoftGraphApiAuthenticationMethod authenticationMethod;

    @Transactional
    public synchronized MicrosoftGraphApiAuthenticationMethod getAuthenticationMethod()
    {
        // authenticationMethod is filled only when a client is adopted, so null triggers a build;
        // if every application-permission probe fails, nothing is adopted and this still returns
        // null.
        if (authenticationMethod == null)
        {
            getGraphClient();
        }
        return authenticationMethod;
    }

    @Transactional
    public synchronized GraphServiceClient getGraphClient()
    {
        // Nothing is cached when building fails or throws, so the next call tries again.
        if (graphClient == null)
        {
            log.debug("Graph Api client initializing");
            // Throws DefaultMicrosoftGraphApiConfigurationNotFoundException when no default
            // configuration exists.
            MicrosoftGraphApiAuthentication graphApiAuthenticationConfiguration = getDefaultAuthenticationConfiguration();

            // Every method other than APPLICATION_PERMISSIONS, including a null method, takes the
            // refresh-token path.
            if (graphApiAuthenticationConfiguration.getAuthenticationMethod() == APPLICATION_PERMISSIONS)
            {
                initGraphClient(graphApiAuthenticationConfiguration);
            }
            else
            {
                // Throws ServiceException when no stored token exists or the token exchange fails,
                // leaving graphClient null.
                String accessToken = refreshAccessToken(graphApiAuthenticationConfiguration);
                initGraphClient(accessToken, graphApiAuthenticationConfiguration);
            }
        }

        return graphClient;
    }

    @Transactional
    public MicrosoftGraphApiConnectionResult initGraphClient(MicrosoftGraphApiAuthentication configuration)
    {
        log.debug("Graph Api client initializing");
        // Runs all four probes and adopts the client only if at least one passes and the
        // configuration is flagged default; the probe result is returned either way, so callers
        // can show its messages.
        GraphServiceClient newGraphClient = createGraphClient(configuration);
        MicrosoftGraphApiConnectionResult testResult = testConnection(newGraphClient, configuration);

        if (testResult.isSuccess() && configuration.getDefaultConfiguration())
        {
            setGraphApiClient(newGraphClient, configuration);
        }

        return testResult;
    }

    @Transactional
    public void initGraphClient(String accessToken, MicrosoftGraphApiAuthentication configuration)
    {
        // The provider returns the same access token for every request URL, so this client keeps
        // using that token until refreshToken replaces the client.
        var newGraphClient = GraphServiceClient.builder()
                .authenticationProvider(requestUrl -> CompletableFuture.completedFuture(accessToken))
                .buildClient();
        // Points requests at graphUrl instead of the SDK's built-in service root.
        newGraphClient.setServiceRoot(graphUrl());

        // For a non-default configuration the client is built but never stored.
        if (configuration.getDefaultConfiguration())
        {
            setGraphApiClient(newGraphClient, configuration);
        }
    }

    public void loadOneDriveApplication(OneDriveApplication oneDriveApplication)
    {
        // Only replaces the directory name; a later setGraphApiClient overwrites it again when a
        // default OneDrive application exists.
        filesDirectoryName = oneDriveApplication.getDirectoryName();
    }

    public String createOauthAuthorizationUrl(MicrosoftGraphApiAuthentication configuration)
    {
        String tenantId = configuration.getTenantId();
        String clientId = configuration.getClientId();
        // The redirect URI is the system's HTTP link base plus the callback path; the same value
        // has to be registered for the client id for the authorize request to be accepted.
        String redirectUri = systemPropertiesHelper.prepareHttpLinkParameter() + "/api/msGraphOauth2/callback";
        String scope = configuration.getScope();

        // A blank scope is rejected before any URL is built; refreshAccessToken applies the same
        // check.
        if (StringUtils.isBlank(scope))
        {
            throw new ServiceException(messageHelper.getMessage("microsoft_graph_api_scope_required"));
        }

        // Client id, redirect URI and scope are form-encoded while the tenant id is inserted as
        // is; for example, a scope "a b" is sent as "a+b". The response_mode=query parameter makes
        // the authorization code come back in the callback's query string.
        return loginUrl() + "/" + tenantId + "/oauth2/v2.0/authorize"
                + "?client_id=" + urlEncode(clientId)
                + "&response_type=code"
                + "&redirect_uri=" + urlEncode(redirectUri)
                + "&response_mode=query"
                + "&scope=" + urlEncode(scope);
    }

    public MicrosoftGraphApiConnectionResult testConnection(MicrosoftGraphApiAuthentication microsoftGraphApiAuthentication)
    {
        // Probing always goes through createGraphClient's client-secret credential, so delegated
        // configurations are refused; the exception is thrown outside the try and is not turned
        // into an error result.
        if (microsoftGraphApiAuthentication.getAuthenticationMethod() == DELEGATED_PERMISSIONS)
        {
            throw new IllegalArgumentException("Microsoft Graph Api test authentication method not supported: " + microsoftGraphApiAuthentication.getAuthenticationMethod());
        }

        try
        {
            log.debug("Graph Api client testing");
            // This client is only probed and never adopted, unlike initGraphClient.
            GraphServiceClient graphClientToTest = createGraphClient(microsoftGraphApiAuthentication);
            return testConnection(graphClientToTest, microsoftGraphApiAuthentication);
        }
        catch (Exception e)
        {
            // When the exception wraps a cause, the cause's message is reported instead of the
            // outer one.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error(message, e);
            return error(message);
        }
    }

    private MicrosoftGraphApiConnectionResult testConnection(GraphServiceClient graphClientToTest, MicrosoftGraphApiAuthentication graphApiConfig)
    {
        // A single permission check together with the message keys reported for its outcome
        class PermissionTest
        {
            final Supplier<Boolean> testAction;
            final String successMsgKey;
            final String errorMsgKey;

            PermissionTest(Supplier<Boolean> testAction, String successMsgKey, String errorMsgKey)
            {
                this.testAction = testAction;
                this.successMsgKey = successMsgKey;
                this.errorMsgKey = errorMsgKey;
            }
        }

        // Four probes run in list order: drive, sites, users and groups. Each probe catches only
        // ClientException, so any other runtime exception escapes the loop.
        List<PermissionTest> tests = List.of(
                new PermissionTest(
                        () -> {
                            try
                            {
                                // The drive path depends on the authentication method; see
                                // getDrive.
                                getDrive(graphClientToTest, graphApiConfig).buildRequest().get();
                                return true;
                            }
                            catch (ClientException e)
                            {
                                log.error("Get drive using graph api client error.", e);
                                return false;
                            }
                        },
                        "GRAPH_API_ONE_DRIVE_CONNECTED_SUCCESSFUL",
                        "GRAPH_API_ONE_DRIVE_NOT_CONNECTED"
                ),
                new PermissionTest(
                        () -> {
                            try
                            {
                                graphClientToTest.sites().buildRequest().get();
                                return true;
                            }
                            catch (ClientException e)
                            {
                                log.error("Get sites using graph api client error.", e);
                                return false;
                            }
                        },
                        "GRAPH_API_SHAREPOINT_SITES_CONNECTED_SUCCESSFUL",
                        "GRAPH_API_SHAREPOINT_NOT_CONNECTED"
                ),
                new PermissionTest(
                        () -> {
                            try
                            {
                                graphClientToTest.users().buildRequest().get();
                                return true;
                            }
                            catch (ClientException e)
                            {
                                log.error("Get users using graph api client error.", e);
                                return false;
                            }
                        },
                        "GRAPH_API_USER_CONNECTED_SUCCESSFUL",
                        "GRAPH_API_USER_NOT_CONNECTED"
                ),
                new PermissionTest(
                        () -> {
                            try
                            {
                                graphClientToTest.groups().buildRequest().get();
                                return true;
                            }
                            catch (ClientException e)
                            {
                                log.error("Get groups using graph api client error.", e);
                                return false;
                            }
                        },
                        "GRAPH_API_GROUP_CONNECTED_SUCCESSFUL",
                        "GRAPH_API_GROUP_NOT_CONNECTED"
                )
        );

        List<String> successMessages = new ArrayList<>();
        List<String> errorMessages = new ArrayList<>();
        // One passing probe is enough for the whole test to count as a success.
        boolean anySuccess = false;

        for (PermissionTest test : tests)
        {
            // Every probe runs even after an earlier failure, so the messages cover all four
            // permissions.
            Boolean result = test.testAction.get();

            if (result)
            {
                anySuccess = true;
                successMessages.add(messageHelper.getMessage(test.successMsgKey));
            }
            else
            {
                errorMessages.add(messageHelper.getMessage(test.errorMsgKey));
            }
        }

        if (!anySuccess)
        {
            // On total failure only the error messages are filled; both message lists before them
            // are null.
            return new MicrosoftGraphApiConnectionResult(false, null, null, errorMessages);
        }

        // Partial success still succeeds, with the failed probes' messages passed as the third
        // argument and the fourth left null.
        return new MicrosoftGraphApiConnectionResult(true, successMessages, errorMessages, null);
    }

    private DriveRequestBuilder getDrive(GraphServiceClient client, MicrosoftGraphApiAuthentication graphApiConfig)
    {
        // An app-only token has no signed-in user, so the drive is reached through the configured
        // user id; other methods use the signed-in user's drive through me().
        if (graphApiConfig.getAuthenticationMethod() == APPLICATION_PERMISSIONS)
        {
            return client.users(graphApiConfig.getUserId()).drive();
        }
        return client.me().drive();
    }

    private synchronized void setGraphApiClient(GraphServiceClient client, MicrosoftGraphApiAuthentication configuration)
    {
        // Runs under the same monitor as getGraphClient and getAuthenticationMethod, so those
        // getters never see a half-adopted client.
        graphClient = client;
        authenticationMethod = configuration.getAuthenticationMethod();
        userId = configuration.getUserId();

        // When there is no default OneDrive application, the previous directory name is kept.
        Optional<OneDriveApplication> oneDriveApplication = oneDriveApplicationService.findDefaultConfiguration();
        if (oneDriveApplication.isPresent())
        {
            filesDirectoryName = oneDriveApplication.get().getDirectoryName();
        }

        // Only the configuration used by the client is marked as active
        List<MicrosoftGraphApiAuthentication> allConfigs = microsoftGraphApiAuthenticationService.getAll();
        // Ids are compared ignoring case; with three stored configurations, the one matching this
        // id becomes active and the other two inactive, and all three are then saved.
        allConfigs.forEach(conf -> conf.setActive(conf.getId().equalsIgnoreCase(configuration.getId())));
        allConfigs.forEach(config -> microsoftGraphApiAuthenticationService.update(config));
    }

    private GraphServiceClient createGraphClient(MicrosoftGraphApiAuthentication authenticationConfiguration)
    {
        String clientId = authenticationConfiguration.getClientId();
        String tenantId = authenticationConfiguration.getTenantId();
        // Decrypted secret for the client-credential flow.
        String clientSecret = authenticationConfiguration.getDecryptedClientSecret();

        ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                .clientId(clientId)
                .tenantId(tenantId)
                .clientSecret(clientSecret)
                .authorityHost(loginUrl())
                .build();

        TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(APPLICATION_PERMISSIONS_SCOPE, credential);

        GraphServiceClient client = GraphServiceClient.builder()
                .authenticationProvider(authProvider)
                .logger(logger)
                .buildClient();
        client.setServiceRoot(graphUrl());
        return client;
    }

    /** The Microsoft identity platform: the setting microsoft.login.url, by default the stand-in on this machine. */
    private static String loginUrl()
    {
        // Read on every call, so a changed system property affects the next client or URL built.
        return System.getProperty("microsoft.login.url", "http://localhost:9310");
    }

    /** The Graph service root: the setting microsoft.graph.url, by default the stand-in on this machine. */
    private static String graphUrl()
    {
        return System.getProperty("microsoft.graph.url", "http://localhost:9310/v1.0");
    }

    private String urlEncode(String value)
    {
        try
        {
            // UTF-8 is always available, so the catch is reached only on other failures, such as
            // null input, which is returned unchanged.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        }
        catch (Exception ignored)
        {
            return value;
        }
    }

    @Transactional
    public void refreshToken()
    {
        // Always works on the default configuration and always takes the refresh-token path,
        // whatever its authentication method; the rebuilt client is adopted only if that
        // configuration is flagged default.
        MicrosoftGraphApiAuthentication graphApiAuthenticationConfiguration = getDefaultAuthenticationConfiguration();
        String accessToken = refreshAccessToken(graphApiAuthenticationConfiguration);
        initGraphClient(accessToken, graphApiAuthenticationConfiguration);
    }


    private String refreshAccessToken(MicrosoftGraphApiAuthentication configuration)
    {
        // The stored token is looked up by the default configuration's id, while the client id,
        // secret, scope and tenant come from the argument; both current callers pass the default
        // configuration, so the two agree.
        var defaultConfiguration = getDefaultAuthenticationConfiguration();
        String authId = defaultConfiguration.getId();
        var storedRefreshToken = microsoftGraphRefreshTokenDao.<MicrosoftGraphRefreshToken>getByField("microsoftGraphApiAuthId", authId);
        if (storedRefreshToken == null)
        {
            throw new ServiceException("Brak zapisanego refresh tokena Microsoft Graph Api " +
                    "dla konfiguracji id = " + defaultConfiguration.getId() + ". " +
                    "Przeprowadź autoryzację OAuth2.");
        }

        String refreshToken;
        try
        {
            // Tokens are stored encrypted with TextCipher; a decryption failure becomes a
            // ServiceException.
            refreshToken = TextCipher.decrypt(storedRefreshToken.getRefreshToken());
        }
        catch (Exception ex)
        {
            throw new ServiceException("Nieprawidłowy refresh token", ex);
        }

        // Standard OAuth2 refresh_token grant, sent as a URL-encoded form with the client secret
        // in the body.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("client_id", configuration.getClientId());
        formData.add("client_secret", configuration.getDecryptedClientSecret());
        formData.add("refresh_token", refreshToken);
        formData.add("grant_type", "refresh_token");

        // Checked only after the stored token is found and decrypted, so a missing token is
        // reported before a missing scope.
        String scope = configuration.getScope();
        if (StringUtils.isBlank(scope))
        {
            throw new ServiceException(messageHelper.getMessage("microsoft_graph_api_scope_required"));
        }
        formData.add("scope", scope);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(formData, headers);

        // Token endpoint of the configuration's tenant on the same login host used for
        // authorization.
        String url = loginUrl() + "/" + configuration.getTenantId() + "/oauth2/v2.0/token";

        MicrosoftTokenResponse tokenResponse;
        try
        {
            // An HTTP error status surfaces as HttpStatusCodeException, whose response body
            // carries the server's error text into the message; other failures use the exception's
            // own message.
            tokenResponse = restTemplate.postForObject(url, request, MicrosoftTokenResponse.class);
        }
        catch (HttpStatusCodeException e)
        {
            throw new ServiceException("Błąd podczas odświeżania tokena. " +
                    "Połącz ponownie w poświadczeniach: " + e.getResponseBodyAsString(), e);
        }
        catch (Exception e)
        {
            throw new ServiceException("Błąd podczas odświeżania tokena. " +
                    "Połącz ponownie w poświadczeniach: " + e.getMessage(), e);
        }

        // An empty response body or a blank access token is treated as a failed refresh.
        if (tokenResponse == null || StringUtils.isBlank(tokenResponse.getAccessToken()))
        {
            throw new ServiceException("Błąd podczas odświeżania tokena: pusta odpowiedź");
        }

        String accessToken = tokenResponse.getAccessToken();

        String newRefreshToken = tokenResponse.getRefreshToken();
        // When the server returns a new refresh token, it is encrypted and stored over the old one
        // for the next refresh. If saving fails, it is only logged and the access token is still
        // returned, so the stored row keeps the previous token.
        if (StringUtils.isNotBlank(newRefreshToken))
        {
            try
            {
                storedRefreshToken.setRefreshToken(TextCipher.encrypt(newRefreshToken));
                microsoftGraphRefreshTokenDao.update(storedRefreshToken);
            }
            catch (Exception e)
            {
                log.warn("Could not persist rotated Microsoft Graph refresh token: {}", e.getMessage(), e);
            }
        }

        return accessToken;
    }

    private MicrosoftGraphApiAuthentication getDefaultAuthenticationConfiguration()
    {
        // An empty Optional becomes DefaultMicrosoftGraphApiConfigurationNotFoundException.
        return microsoftGraphApiAuthenticationService.findDefaultConfiguration()
                .orElseThrow(DefaultMicrosoftGraphApiConfigurationNotFoundException::new);
    }

    /**
     * Not synchronized; returns null until a client is adopted or loadOneDriveApplication has run.
     */
    public String getFilesDirectoryName()
    {
        return filesDirectoryName;
    }

    /**
     * User id of the configuration behind the adopted client; null until a client is adopted.
     */
    public String getUserId()
    {
        return userId;
    }

}
