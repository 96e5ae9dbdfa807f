/*
 * Validates, stores and connects Google API authentication configurations, and keeps their
 * encrypted refresh tokens. Save and update validate first and then write through the inherited
 * dao. When the entity is flagged as default, they then rewrite every stored configuration so that
 * only that id keeps the flag. Connection tests, OAuth URL building and client initialisation are
 * passed unchanged to the Google Drive client.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.talrarex.security.TextCipher;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.google.drive.GoogleDriveApiClient;
import com.valdador.pwfl.google.drive.GoogleDriveRefreshToken;
import com.valdador.pwfl.google.drive.GoogleDriveRefreshTokenDao;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(GoogleApiAuthenticationService.class)
public class GoogleApiAuthenticationServiceImpl extends EditableServiceImpl<GoogleApiAuthentication, String, GoogleApiAuthenticationDao>
        implements GoogleApiAuthenticationService {
    private static final Logger log = LoggerFactory.getLogger(GoogleApiAuthenticationServiceImpl.class);

    @Autowired
    private GoogleDriveApiClient googleDriveApiClient;
    @Autowired
    private MessageHelperBean messageHelperBean;
    @Autowired
    private GoogleDriveRefreshTokenDao googleDriveRefreshTokenDao;

    /**
     * Fills the inherited dao field that every persistence call below reads.
     */
    @Autowired
    public void setDao(GoogleApiAuthenticationDao dao) {
        this.dao = dao;
    }

    /**
     * Accepts only ASCII letters, digits and hyphens, 1 to 255 characters: "drive-01" passes,
     * while "drive_01" fails on the underscore. The length check runs before this pattern, so an
     * over-long id gets the length message instead.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    @Override
    @Transactional(readOnly = true)
    public Optional<GoogleApiAuthentication> findDefaultConfiguration(String... joins) {
        // Looks up the configuration whose defaultConfiguration flag is true and passes the join
        // names through to the DAO. The result is empty when no configuration carries the flag.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }

    @Transactional
    public GoogleApiConnectionResult testConnection(GoogleApiAuthentication configuration) {
        return googleDriveApiClient.testConnection(configuration);
    }

    public String getOauthUrl(GoogleApiAuthentication configuration) {
        return googleDriveApiClient.createOauthAuthorizationUrl(configuration);
    }

    @Transactional
    public GoogleApiConnectionResult connect(GoogleApiAuthentication configuration) {
        return initDriveApiClient(configuration);
    }

    @Override
    @Transactional
    public String save(GoogleApiAuthentication configuration) {
        validateEntity(configuration);
        // Validation comes first, so a malformed id fails with a field message before this lookup.
        // An id already held by the DAO is rejected rather than overwritten.
        if (dao.get(configuration.getId()) != null) {
            throw new GoogleApiAuthenticationException(messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje"));
        }

        String id = dao.save(configuration);

        // The flag is applied after the save, so the new row is already stored when the others are
        // cleared. Saving with the flag false leaves the current default untouched.
        if (configuration.getDefaultConfiguration()) {
            markAsDefaultConfiguration(configuration.getId());
        }

        return id;
    }

    @Override
    @Transactional
    public void update(GoogleApiAuthentication entity) {
        validateEntity(entity);
        dao.update(entity);

        if(entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(entity.getId());
        }
    }

    @Transactional
    public void saveRefreshToken(String refreshToken, String googleApiAuthId) throws Exception {
        // A blank or null token returns without touching storage, so any token already kept for
        // this configuration stays.
        if(StringUtils.isBlank(refreshToken)) {
            return;
        }

        // Upsert keyed by configuration id: an existing row gets the new token, otherwise a new
        // row is built. Either way, only the TextCipher-encrypted form is persisted.
        GoogleDriveRefreshToken existingToken = googleDriveRefreshTokenDao.getByField("googleApiAuthId", googleApiAuthId);

        if(existingToken != null) {
            existingToken.setRefreshToken(TextCipher.encrypt(refreshToken));
            googleDriveRefreshTokenDao.update(existingToken);
        }
        else {
            GoogleDriveRefreshToken entity = GoogleDriveRefreshToken.builder()
                    .refreshToken(TextCipher.encrypt(refreshToken))
                    .googleApiAuthId(googleApiAuthId)
                    .build();

            googleDriveRefreshTokenDao.save(entity);
        }

        log.debug("Saved Google Api refresh token");
    }

    /**
     * Loads every configuration, sets the flag true only where the id matches, and writes each row
     * back. Example: if A is flagged and B was just saved as default, A becomes false and B
     * becomes true.
     */
    private void markAsDefaultConfiguration(String id) {
        List<GoogleApiAuthentication> configurations = dao.getAll();

        for (GoogleApiAuthentication otherEntity : configurations) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    /**
     * Checks run in order and stop at the first failing field. WORKSPACE also requires the
     * service-account fields: the private key may be up to 4000 characters, the rest up to 255.
     * Every method requires the project, client id and URI fields. OAUTH also requires a client
     * secret.
     */
    private void validateEntity(GoogleApiAuthentication entity) {
        assertNotBlank("AUDIT_PARAM_CONFIGURATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new GoogleApiAuthenticationException(messageHelperBean.getMessage("Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow",
                    new Object[] {messageHelperBean.getMessage("AUDIT_PARAM_CONFIGURATION_ID")}));
        }

        assertNotBlank("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName(), 255);

        if(entity.getAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE) {
            assertNotBlank("Google_API_type", entity.getType());
            assertMaxLength("Google_API_type", entity.getType(), 255);

            assertNotBlank("Google_API_privateKeyId", entity.getPrivateKeyId());
            assertMaxLength("Google_API_privateKeyId", entity.getPrivateKeyId(), 255);

            assertNotBlank("Google_API_privateKey", entity.getPrivateKey());
            assertMaxLength("Google_API_privateKey", entity.getPrivateKey(), 4000);

            assertNotBlank("Google_API_clientEmail", entity.getClientEmail());
            assertMaxLength("Google_API_clientEmail", entity.getClientEmail(), 255);

            assertNotBlank("Google_API_clientX509CertUrl", entity.getClientX509CertUrl());
            assertMaxLength("Google_API_clientX509CertUrl", entity.getClientX509CertUrl(), 255);

            assertNotBlank("google_api_drive_id", entity.getDriveId());
            assertMaxLength("google_api_drive_id", entity.getDriveId(), 255);

            assertNotBlank("Google_API_universeDomain", entity.getUniverseDomain());
            assertMaxLength("Google_API_universeDomain", entity.getUniverseDomain(), 255);
        }

        assertNotBlank("Google_API_projectId", entity.getProjectId());
        assertMaxLength("Google_API_projectId", entity.getProjectId(), 255);

        assertNotBlank("Google_API_clientId", entity.getClientId());
        assertMaxLength("Google_API_clientId", entity.getClientId(), 255);

        assertNotBlank("Google_API_authUri", entity.getAuthUri());
        assertMaxLength("Google_API_authUri", entity.getAuthUri(), 255);

        assertNotBlank("Google_API_tokenUri", entity.getTokenUri());
        assertMaxLength("Google_API_tokenUri", entity.getTokenUri(), 255);

        assertNotBlank("Google_API_authProviderX509CertUrl", entity.getAuthProviderX509CertUrl());
        assertMaxLength("Google_API_authProviderX509CertUrl", entity.getAuthProviderX509CertUrl(), 255);

        if(entity.getAuthenticationMethod() == GoogleApiAuthenticationMethod.OAUTH) {
            assertNotBlank("google_api_clientSecret", entity.getClientSecret());
            assertMaxLength("google_api_clientSecret", entity.getClientSecret(), 255);
        }
    }

    private GoogleApiConnectionResult initDriveApiClient(GoogleApiAuthentication entity) {
        return googleDriveApiClient.initDriveApiClient(entity);
    }

    /**
     * isBlank rejects null, empty and whitespace-only values alike. The message is given the
     * translated field name as its argument.
     */
    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new GoogleApiAuthenticationException(messageHelperBean.getMessage("Pole_nie_moze_byc_puste",
                    new Object[] {messageHelperBean.getMessage(translatedFieldKey)}));
        }
    }

    /**
     * StringUtils.length gives 0 for null, so a null value passes here and is caught by the
     * preceding blank check. The message arguments are the translated field name and the limit,
     * for example a 300-character name against 255.
     */
    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        if (StringUtils.length(value) > maxLength) {
            throw new GoogleApiAuthenticationException(messageHelperBean.getMessage("Pole_jest_zbyt_dlugie",
                    new Object[] {messageHelperBean.getMessage(translatedFieldKey), maxLength}));
        }
    }
}
