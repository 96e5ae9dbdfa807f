/*
 * Validates, stores and deletes Microsoft Graph API authentication configurations, connects
 * through the Graph client, and keeps encrypted refresh tokens. Save and update validate first and
 * then write through the inherited dao. When the entity is flagged as default, they rewrite every
 * stored configuration so that only that id keeps the flag. Deleting the default configuration is
 * refused while any OneDrive application exists.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.talrarex.security.TextCipher;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApiClient;
import com.valdador.pwfl.microsoft.graph.MicrosoftGraphRefreshToken;
import com.valdador.pwfl.microsoft.graph.MicrosoftGraphRefreshTokenDao;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(MicrosoftGraphApiAuthenticationService.class)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class MicrosoftGraphApiAuthenticationServiceImpl
        extends EditableServiceImpl<MicrosoftGraphApiAuthentication, String, MicrosoftGraphApiAuthenticationDao>
        implements MicrosoftGraphApiAuthenticationService {
    private static final Logger log = LoggerFactory.getLogger(MicrosoftGraphApiAuthenticationServiceImpl.class);

    @Autowired
    private final MicrosoftGraphRefreshTokenDao microsoftGraphRefreshTokenDao;
    private final OneDriveApplicationService oneDriveApplicationService;
    private final GraphApiClient graphApiClient;
    private final MessageHelperBean messageHelperBean;


    /**
     * Fills the inherited dao field used by every persistence call below.
     */
    @Autowired
    public void setDao(MicrosoftGraphApiAuthenticationDao dao) {
        this.dao = dao;
    }

    /**
     * Accepts only ASCII letters, digits and hyphens, 1 to 255 characters: "tenant-a" passes,
     * while "tenant a" fails on the space.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");


    @Transactional
    public MicrosoftGraphApiConnectionResult testConnection(MicrosoftGraphApiAuthentication configuration) {
        return graphApiClient.testConnection(configuration);
    }

    public String getOauthUrl(MicrosoftGraphApiAuthentication configuration) {
        return graphApiClient.createOauthAuthorizationUrl(configuration);
    }

    public MicrosoftGraphApiConnectionResult connect(MicrosoftGraphApiAuthentication configuration) {
        return graphApiClient.initGraphClient(configuration);
    }

    @Transactional
    @Override
    public String save(MicrosoftGraphApiAuthentication entity) {
        validateEntity(entity);
        // Validation runs first, so a malformed id fails with a field message before this lookup.
        // An existing id is rejected rather than overwritten.
        if (dao.get(entity.getId()) != null) {
            throw new MicrosoftGraphApiAuthenticationException(messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje"));
        }

        String id = dao.save(entity);

        // Marking happens after the save, so the new row is already stored. A configuration saved
        // with the flag false leaves the current default in place.
        if (entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(entity.getId());
        }

        return id;
    }

    @Override
    @Transactional
    public void update(MicrosoftGraphApiAuthentication entity) {
        validateEntity(entity);
        dao.update(entity);

        if(entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(entity.getId());
        }
    }

    @Override
    @Transactional
    public void delete(MicrosoftGraphApiAuthentication entity) {
        // Only the default configuration is guarded. The criteria has no restrictions, so the
        // count covers every OneDrive application: with one or more stored, deletion fails. With
        // zero applications, or for any non-default configuration, the entity is deleted.
        if(entity.getDefaultConfiguration()) {
            DetachedCriteria criteria = DetachedCriteria.forClass(OneDriveApplication.class);
            long applicationsCount = oneDriveApplicationService.count(criteria);
            if(applicationsCount > 0) {
                throw new MicrosoftGraphApiAuthenticationException(messageHelperBean.getMessage("Konfiguracja_jest_uzywana_przez_inne_aplikacje"));
            }
        }
        dao.delete(entity);
    }

    /**
     * Checks stop at the first failing field. Client id and tenant id are always required, up to
     * 1024 characters each. APPLICATION_PERMISSIONS adds user id (1024) and client secret (2048),
     * and DELEGATED_PERMISSIONS adds scope (1024).
     */
    private void validateEntity(MicrosoftGraphApiAuthentication entity) {
        assertNotBlank("AUDIT_PARAM_CONFIGURATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new MicrosoftGraphApiAuthenticationException(messageHelperBean.getMessage("Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow",
                    new Object[] {messageHelperBean.getMessage("AUDIT_PARAM_CONFIGURATION_ID")}));
        }

        assertNotBlank("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName(), 255);

        assertNotBlank("Microsoft_Graph_API_clientId", entity.getClientId());
        assertMaxLength("Microsoft_Graph_API_clientId", entity.getClientId(), 1024);

        assertNotBlank("Microsoft_Graph_API_tenantId", entity.getTenantId());
        assertMaxLength("Microsoft_Graph_API_tenantId", entity.getTenantId(), 1024);

        if(entity.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
            assertNotBlank("Microsoft_Graph_API_userId", entity.getUserId());
            assertMaxLength("Microsoft_Graph_API_userId", entity.getUserId(), 1024);

            assertNotBlank("Microsoft_Graph_API_clientSecret", entity.getClientSecret());
            assertMaxLength("Microsoft_Graph_API_clientSecret", entity.getClientSecret(), 2048);
        }

        if(entity.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.DELEGATED_PERMISSIONS) {
            assertNotBlank("Microsoft_Graph_API_scope", entity.getScope());
            assertMaxLength("Microsoft_Graph_API_scope", entity.getScope(), 1024);
        }
    }

    /**
     * isBlank rejects null, empty and whitespace-only values. The translated field name becomes
     * the message argument.
     */
    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new MicrosoftGraphApiAuthenticationException(messageHelperBean.getMessage("Pole_nie_moze_byc_puste",
                    new Object[] {messageHelperBean.getMessage(translatedFieldKey)}));
        }
    }

    /**
     * A null value has length 0 and passes here, because the blank check before each call already
     * catches it. Example: a 1100-character tenant id against 1024 fails, and the message receives
     * the field name and 1024.
     */
    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        if (StringUtils.length(value) > maxLength) {
            throw new MicrosoftGraphApiAuthenticationException(messageHelperBean.getMessage("Pole_jest_zbyt_dlugie",
                    new Object[] {messageHelperBean.getMessage(translatedFieldKey), maxLength}));
        }
    }

    @Override
    public Optional<MicrosoftGraphApiAuthentication> findDefaultConfiguration(String... joins) {
        // Returns the configuration whose defaultConfiguration flag is true, or empty when none
        // carries it.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }

    @Transactional
    public void saveRefreshToken(String refreshToken, String microsoftGraphApiAuthId) throws Exception {
        // A blank or null token returns early, so a previously stored token is kept.
        if(StringUtils.isBlank(refreshToken)) {
            return;
        }

        // Upsert keyed by configuration id: an existing row is updated, otherwise a new row is
        // built. Only the TextCipher-encrypted token is stored.
        MicrosoftGraphRefreshToken existingToken = microsoftGraphRefreshTokenDao.getByField("microsoftGraphApiAuthId", microsoftGraphApiAuthId);

        if(existingToken != null) {
            existingToken.setRefreshToken(TextCipher.encrypt(refreshToken));
            microsoftGraphRefreshTokenDao.update(existingToken);
        }
        else {
            MicrosoftGraphRefreshToken entity = MicrosoftGraphRefreshToken.builder()
                    .refreshToken(TextCipher.encrypt(refreshToken))
                    .microsoftGraphApiAuthId(microsoftGraphApiAuthId)
                    .build();

            microsoftGraphRefreshTokenDao.save(entity);
        }

        log.debug("Saved Microsoft Graph Api refresh token");
    }

    public Optional<MicrosoftGraphApiAuthentication> findById(String id) {
        // Empty when the DAO finds no row for the id.
        return Optional.ofNullable(dao.get(id));
    }

    public List<MicrosoftGraphApiAuthentication> findAll() {
        return dao.getAll();
    }

    /**
     * Rewrites every stored configuration, setting the flag true only where the id matches.
     * Example: if X is default and Y is updated as default, X becomes false and Y becomes true.
     */
    private void markAsDefaultConfiguration(String id) {
        List<MicrosoftGraphApiAuthentication> configurations = dao.getAll();

        for (MicrosoftGraphApiAuthentication otherEntity : configurations) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }
}
