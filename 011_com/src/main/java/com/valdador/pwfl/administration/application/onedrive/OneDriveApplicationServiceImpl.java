/*
 * Validates, stores and updates OneDrive application configurations through the DAO given to
 * setDao. Create and update both run validateEntity before any write, so an invalid entity leaves
 * storage untouched. When the written entity is flagged default, every stored configuration is
 * rewritten so that only that id keeps the flag. Only after that does the Graph API client get
 * re-initialized. Each check that fails throws OneDriveApplicationException, whose localized
 * message has the field's translated name inserted.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApiClient;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(OneDriveApplicationService.class)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class OneDriveApplicationServiceImpl extends EditableServiceImpl<OneDriveApplication, String, OneDriveApplicationDao>
        implements OneDriveApplicationService {

    private final MessageHelperBean messageHelperBean;

    /**
     * An id must be 1 to 255 ASCII letters, digits or hyphens. For example, "app-01" passes, while
     * "app_01" and "app 01" fail.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    @Autowired
    private GraphApiClient graphApiClient;

    /**
     * Puts the DAO into the inherited dao field, which every query in this class goes through.
     */
    @Autowired
    public void setDao(OneDriveApplicationDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public Optional<OneDriveApplication> findDefaultConfiguration(String... joins) {
        // Asks the DAO for the row whose defaultConfiguration is true, passing joins through
        // unchanged. The Optional is empty when the DAO returns null.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }

    @Override
    @Transactional
    public void update(OneDriveApplication entity) {
        validateEntity(entity);

        dao.update(entity);

        // Only a default entity triggers the reset. Clearing the flag on one entity leaves the
        // others as they were.
        if (entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(entity.getId());
        }
        // Runs last, after the entity and any default-flag changes have been written.
        this.graphApiClient.initGraphClient();
    }

    @Override
    @Transactional
    public String save(OneDriveApplication entity) {
        // Existing ids are rejected before validation, so save never overwrites a stored
        // configuration.
        if (dao.get(entity.getId()) != null) {
            throw new OneDriveApplicationException(
                    messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje")
            );
        }

        validateEntity(entity);

        // The id returned by the DAO, not the one on the entity, drives the default-flag reset
        // below.
        String id = dao.save(entity);

        if (entity.getDefaultConfiguration()) {
            markAsDefaultConfiguration(id);
        }
        this.graphApiClient.initGraphClient();

        return id;
    }

    private void markAsDefaultConfiguration(String id) {
        // Loads every configuration and writes each one back, with the flag true only where the id
        // matches. For example, with ids a, b, c and id b, a and c become false and b becomes
        // true.
        List<OneDriveApplication> applications = dao.getAll();
        for (OneDriveApplication otherEntity : applications) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    private void validateEntity(OneDriveApplication entity) {
        // The checks run in order and the first failure throws. Blank and length checks come
        // before the pattern, so an empty id gets the empty-field message rather than the pattern
        // one.
        assertNotBlank("AUDIT_PARAM_APPLICATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_APPLICATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new OneDriveApplicationException(
                    messageHelperBean.getMessage(
                            "Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow",
                            messageHelperBean.getMessage("AUDIT_PARAM_APPLICATION_ID")
                    )
            );
        }
        assertNotBlank("AUDIT_PARAM_APPLICATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_APPLICATION_NAME", entity.getName(), 255);
        assertNotNull("AUDIT_PARAM_APPLICATION_DEFAULT_CONFIGURATION", entity.getDefaultConfiguration());
        assertNotNull("AUDIT_PARAM_MICROSOFT_GRAPH_API_AUTHENTICATION", entity.getAuthentication());
        assertNotBlank("AUDIT_PARAM_ONE_DRIVE_DIRECTORY_NAME", entity.getDirectoryName());
        assertMaxLength("AUDIT_PARAM_ONE_DRIVE_DIRECTORY_NAME", entity.getDirectoryName(), 1024);
    }

    private void assertNotBlank(String translatedFieldKey, String value) {
        // isBlank catches null, empty and whitespace-only values alike.
        if (StringUtils.isBlank(value)) {
            throw new OneDriveApplicationException(
                    messageHelperBean.getMessage("Pole_nie_moze_byc_puste", messageHelperBean.getMessage(translatedFieldKey))
            );
        }
    }

    private void assertNotNull(String translatedFieldKey, Object value) {
        if (value == null) {
            throw new OneDriveApplicationException(
                    messageHelperBean.getMessage("Pole_nie_moze_byc_puste", messageHelperBean.getMessage(translatedFieldKey))
            );
        }
    }

    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        // StringUtils.length counts null as 0, so a null value passes here and is left to the
        // blank or null checks.
        if (StringUtils.length(value) > maxLength) {
            throw new OneDriveApplicationException(
                    messageHelperBean.getMessage("Pole_jest_zbyt_dlugie", messageHelperBean.getMessage(translatedFieldKey), maxLength)
            );
        }
    }

}
