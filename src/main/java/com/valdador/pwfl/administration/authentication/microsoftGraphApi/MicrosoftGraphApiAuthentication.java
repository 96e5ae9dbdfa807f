package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.talrarex.security.TextCipher;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 * A configuration of the Microsoft Graph sign-in: the app registration (tenant, client id, the
 * client secret as TextCipher stores it), the user whose drive the application permissions use,
 * the scope of delegated permissions, whether it is the default one and whether the client uses it.
 */
@Entity
@Table(name = "pm_ms_graph_api_auth")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MicrosoftGraphApiAuthentication {

    @Id
    private String id;

    @Column(nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "authentication_method", nullable = false)
    private MicrosoftGraphApiAuthenticationMethod authenticationMethod;

    @Column(name = "client_id", length = 1024)
    private String clientId;

    @Column(name = "tenant_id", length = 1024)
    private String tenantId;

    @Column(name = "user_id", length = 1024)
    private String userId;

    @Column(name = "client_secret", length = 2048)
    private String clientSecret;

    @Column(length = 1024)
    private String scope;

    @Column(name = "is_default", nullable = false)
    private Boolean defaultConfiguration;

    @Column(name = "is_active", nullable = false)
    private boolean active;

    public String getDecryptedClientSecret() {
        return StringUtils.isEmpty(clientSecret) ? clientSecret : TextCipher.decrypt(clientSecret);
    }
}
