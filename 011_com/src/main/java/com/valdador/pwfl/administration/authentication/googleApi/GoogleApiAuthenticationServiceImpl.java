/*
 * Manages stored Google API service-account configurations. Each one is validated field by field,
 * a save whose id already exists is rejected, and records are persisted through the injected DAO.
 * Save and update follow the same path: validateEntity runs first, then the DAO write, then
 * markAsDefaultConfiguration when the entity carries the default flag, and finally the Drive
 * client is re-initialised. Every validation failure is raised as
 * GoogleApiAuthenticationException, with a localised message built by messageHelperBean from a
 * message key and the translated field name.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.google.drive.GoogleDriveApi;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(GoogleApiAuthenticationService.class)
public class GoogleApiAuthenticationServiceImpl
        extends EditableServiceImpl<GoogleApiAuthentication, String, GoogleApiAuthenticationDao>
        implements GoogleApiAuthenticationService {

    @Autowired
    private GoogleDriveApi googleDriveApi;

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    public void setDao(GoogleApiAuthenticationDao dao) {
        this.dao = dao;
    }

    /**
     * Ids may hold only ASCII letters, digits and hyphens, from 1 to 255 characters. For example
     * "prod-drive-1" matches, while "prod_drive" or "prod drive" is rejected.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    /**
     * Finds and returns the default authentication configuration for the Google API.
     *
     * @param joins An optional array of strings representing associations that should be eagerly fetched
     *              along with the GoogleApiAuthentication entity.
     * @return An Optional containing the default GoogleApiAuthentication configuration if it exists, otherwise empty.
     */
    @Override
    @Transactional(readOnly = true)
    public Optional<GoogleApiAuthentication> findDefaultConfiguration(String... joins) {
        // Wraps the DAO result so that a missing default configuration, which comes back as null,
        // reaches the caller as Optional.empty() instead of null.
        return Optional.ofNullable(
                dao.getByField("defaultConfiguration", true, joins)
        );
    }

    @Override
    @Transactional
    public String save(GoogleApiAuthentication entity) {
        // Validation runs before the existence check, so dao.get is never called with a null,
        // blank or malformed id.
        validateEntity(entity);

        // A stored record with the same id blocks the save instead of being overwritten, so save
        // accepts new records only.
        if (dao.get(entity.getId()) != null) {
            throw new GoogleApiAuthenticationException(
                    messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje")
            );
        }
        final String id = dao.save(entity);

        // The flag sweep runs after dao.save, so the new record is already written before the
        // other configurations are reset.
        if (entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(entity.getId());
        }
        // Reached only when validation and every write have succeeded; any exception thrown above
        // skips the client re-initialisation.
        googleDriveApi.initDriveApiClient();
        return id;
    }

    @Override
    @Transactional
    public void update(GoogleApiAuthentication entity) {
        validateEntity(entity);

        dao.update(entity);
        // Only a true flag triggers the sweep. A false flag is written for this record alone, and
        // the other records keep their flags.
        if (entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(entity.getId());
        }
        googleDriveApi.initDriveApiClient();
    }

    /**
     * Rewrites the flag on every stored configuration so that only the one whose id equals the
     * given id stays true. Example: A is default and B is saved as default, so A becomes false and
     * B becomes true. Each record is updated even when its flag does not change.
     */
    private void markAsDefaultConfiguration(String id) {
        final List<GoogleApiAuthentication> configurations = dao.getAll();
        for (GoogleApiAuthentication otherEntity : configurations) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    /**
     * Checks the fields in a fixed order and throws at the first failure, so one message appears
     * at a time. For each field the blank check comes before the length check, which keeps a null
     * id away from the regex matcher. The private key allows 4000 characters; every other field
     * allows 255.
     */
    private void validateEntity(GoogleApiAuthentication entity) {
        assertNotBlank("AUDIT_PARAM_CONFIGURATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new GoogleApiAuthenticationException(
                    messageHelperBean.getMessage("Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow",
                            messageHelperBean.getMessage("AUDIT_PARAM_CONFIGURATION_ID"))
            );
        }

        assertNotBlank("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName(), 255);

        assertNotBlank("Google_API_type", entity.getType());
        assertMaxLength("Google_API_type", entity.getType(), 255);

        assertNotBlank("Google_API_projectId", entity.getProjectId());
        assertMaxLength("Google_API_projectId", entity.getProjectId(), 255);
        assertNotBlank("Google_API_privateKeyId", entity.getPrivateKeyId());
        assertMaxLength("Google_API_privateKeyId", entity.getPrivateKeyId(), 255);
        assertNotBlank("Google_API_privateKey", entity.getPrivateKey());
        assertMaxLength("Google_API_privateKey", entity.getPrivateKey(), 4000);
        assertNotBlank("Google_API_clientEmail", entity.getClientEmail());
        assertMaxLength("Google_API_clientEmail", entity.getClientEmail(), 255);
        assertNotBlank("Google_API_clientId", entity.getClientId());
        assertMaxLength("Google_API_clientId", entity.getClientId(), 255);
        assertNotBlank("Google_API_authUri", entity.getAuthUri());
        assertMaxLength("Google_API_authUri", entity.getAuthUri(), 255);
        assertNotBlank("Google_API_tokenUri", entity.getTokenUri());
        assertMaxLength("Google_API_tokenUri", entity.getTokenUri(), 255);
        assertNotBlank("Google_API_authProviderX509CertUrl", entity.getAuthProviderX509CertUrl());
        assertMaxLength("Google_API_authProviderX509CertUrl", entity.getAuthProviderX509CertUrl(), 255);
        assertNotBlank("Google_API_clientX509CertUrl", entity.getClientX509CertUrl());
        assertMaxLength("Google_API_clientX509CertUrl", entity.getClientX509CertUrl(), 255);
        assertNotBlank("Google_API_universeDomain", entity.getUniverseDomain());
        assertMaxLength("Google_API_universeDomain", entity.getUniverseDomain(), 255);
    }

    /**
     * Null, empty and whitespace-only strings all fail. The field key is translated before it is
     * placed into the message.
     */
    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new GoogleApiAuthenticationException(
                    messageHelperBean.getMessage("Pole_nie_moze_byc_puste",
                            messageHelperBean.getMessage(translatedFieldKey))
            );
        }
    }

    /**
     * StringUtils.length treats null as length 0, so this check alone would accept null; every
     * call is paired with assertNotBlank for that reason. The limit is passed as a second message
     * argument: for example, a 256-character name fails against a limit of 255.
     */
    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        if (StringUtils.length(value) > maxLength) {
            throw new GoogleApiAuthenticationException(
                    messageHelperBean.getMessage("Pole_jest_zbyt_dlugie",
                            messageHelperBean.getMessage(translatedFieldKey), maxLength)
            );
        }
    }
}
