/*
 * Lazily builds one Microsoft Graph client that authenticates as an application with a client
 * secret, taking the tenant, client id, secret, target user id and upload directory from the
 * default "authentication" OneDrive configuration. getGraphClient runs initGraphClient on first
 * use. The user id and directory name getters return values that initGraphClient sets as a side
 * effect, so both stay null until the client has been built.
 */
package com.valdador.pwfl.microsoft.graph;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.logger.DefaultLogger;
import com.microsoft.graph.requests.GraphServiceClient;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GraphApiClient {

    /**
     * The ".default" scope asks the token service for every application permission already granted
     * to the app registration, rather than naming individual Graph permissions.
     */
    private final List<String> SCOPE = Collections.singletonList("https://graph.microsoft.com/.default");

    @Autowired
    private OneDriveApplicationService oneDriveApplicationService;

    private GraphServiceClient graphClient;
    private String filesDirectoryName;
    private String userId;

    /**
     * If no default configuration exists, graphClient stays null, this returns null, and every
     * later call retries initialization.
     */
    public GraphServiceClient getGraphClient() {
        if (this.graphClient == null) {
            initGraphClient();
        }
        return this.graphClient;
    }

    /**
     * Calling this again rebuilds the client from the current configuration and replaces the
     * earlier client, user id and directory name.
     */
    public void initGraphClient() {
        DefaultLogger logger = new DefaultLogger();
        Optional<OneDriveApplication> configurationOptional = oneDriveApplicationService
                .findDefaultConfiguration("authentication");

        // With no configuration, all three fields keep their previous values.
        if (configurationOptional.isPresent()) {
            OneDriveApplication configuration = configurationOptional.get();
            this.userId = configuration.getAuthentication().getUserId();
            String clientId = configuration.getAuthentication().getClientId();
            String tenantId = configuration.getAuthentication().getTenantId();
            String clientSecret = configuration.getAuthentication().getDecryptedClientSecret();
            this.filesDirectoryName = configuration.getDirectoryName();

            ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                    .clientId(clientId)
                    .tenantId(tenantId)
                    .clientSecret(clientSecret)
                    .build();

            TokenCredentialAuthProvider authProvider = new TokenCredentialAuthProvider(SCOPE, credential);
            this.graphClient = GraphServiceClient.builder().authenticationProvider(authProvider).logger(logger).buildClient();
        }
    }

    public String getFilesDirectoryName() {
        return this.filesDirectoryName;
    }

    public String getUserId() {
        return this.userId;
    }
}
