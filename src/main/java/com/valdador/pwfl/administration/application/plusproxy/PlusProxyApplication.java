/*
 * JPA entity for a Plus Proxy configuration in table pm_plus_proxy_app. The API key column holds
 * the encrypted form, and Lombok's getter and setter are switched off for it. The hand-written
 * setter and the builder's encryptedApiKey encrypt a plain key. getEncryptedApiKey returns the
 * stored text, and getDecryptedApiKey decrypts it on every call. Null or empty keys skip the
 * cipher in both directions.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.administration.configuration.exception.EncryptingException;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "pm_plus_proxy_app")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "defaultConfiguration", "url", "apiKey"})))
@lombok.Builder(builderClassName = "Builder")
class PlusProxyApplication {

    // This limit applies to the encrypted text, which the service also checks against it.
    static final int API_KEY_MAX_LENGTH = 2048;

    @Id
    private String id;

    @Column(nullable = false)
    private String name;

    @Column(name = "is_default", nullable = false)
    private boolean defaultConfiguration;

    @Column(length = 1024)
    private String url;

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "api_key", nullable = false, length = API_KEY_MAX_LENGTH)
    private String apiKey;

    String getEncryptedApiKey() {
        return apiKey;
    }

    String getDecryptedApiKey() {
        return decryptApiKey(this.apiKey);
    }

    // Takes the plain key and stores only its encrypted form.
    void setEncryptedClientSecret(String apiKey) {
        this.apiKey = encryptApiKey(apiKey);
    }

    private static String decryptApiKey(String encryptedApiKey) {
        // Null or empty values are returned unchanged and never reach the cipher.
        if (StringUtils.isEmpty(encryptedApiKey)) {
            return encryptedApiKey;
        }
        try {
            return TextCipher.decrypt(encryptedApiKey);
        } catch (Exception e) {
            // Any cipher failure is rethrown as DecryptingException, keeping the cause.
            throw new DecryptingException("Failed to decrypt", e);
        }
    }

    private static String encryptApiKey(String apiKey) {
        if (StringUtils.isEmpty(apiKey)) {
            return apiKey;
        }
        try {
            return TextCipher.encrypt(apiKey);
        } catch (Exception e) {
            // Any cipher failure is rethrown as EncryptingException, keeping the cause.
            throw new EncryptingException("Failed to encrypt", e);
        }
    }

    // Adds encryptedApiKey to the Lombok-generated builder. The generated apiKey method still
    // stores its value exactly as given.
    static class Builder {
        public Builder encryptedApiKey(String apiKey) {
            this.apiKey = encryptApiKey(apiKey);
            return this;
        }
    }

}
