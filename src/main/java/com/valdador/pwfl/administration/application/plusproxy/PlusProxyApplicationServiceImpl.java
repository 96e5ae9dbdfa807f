/*
 * Manages Plus Proxy configurations. Reads map entities to DTOs, create and update validate an
 * entity before writing it, and delete removes a row only if one exists. Every public method runs
 * in the transaction declared on the class. When a created or updated configuration is flagged
 * default, every stored configuration is rewritten so that only that one keeps the flag.
 * Validation failures throw PlusProxyApplicationException with a localized message, and so does an
 * unknown id on update.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
class PlusProxyApplicationServiceImpl implements PlusProxyApplicationService {

    private final PlusProxyApplicationDao dao;
    private final MessageHelperBean messageHelperBean;

    /**
     * Built here rather than injected, and used for conversion in both directions.
     */
    private final PlusProxyApplicationMapper mapper = new PlusProxyApplicationMapper();
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    @Override
    public List<PlusProxyApplicationDto> getAll() {
        return dao.getAll().stream().map(mapper::toDto).toList();
    }

    @Override
    public Optional<PlusProxyApplicationDto> findById(String id) {
        // The Optional is empty when no row has this id.
        return Optional.ofNullable(dao.get(id))
                .map(mapper::toDto);
    }

    @Override
    public Optional<PlusProxyApplicationDto> findDefaultConfiguration() {
        // The Optional is empty when the DAO finds no configuration with the default flag set.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true))
                .map(mapper::toDto);
    }

    @Override
    public PlusProxyApplicationDto create(PlusProxyApplicationDto applicationDto) {
        // A taken id is rejected before mapping or validation happen.
        if (dao.get(applicationDto.id()) != null) {
            throw new PlusProxyApplicationException(
                    messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje")
            );
        }
        var entity = mapper.toEntity(applicationDto);
        validateEntity(entity);

        // The id returned by save drives the default reset, while the returned DTO is built from
        // the entity itself.
        var id = dao.save(entity);

        if (entity.isDefaultConfiguration()) {
            markAsDefaultConfiguration(id);
        }

        return mapper.toDto(entity);
    }

    @Override
    public PlusProxyApplicationDto update(String id, EditPlusProxyApplicationDto updatedApplication) {
        // An unknown id throws with a plain message, which is not translated, unlike the
        // validation errors.
        var existingEntity = Optional.ofNullable(dao.get(id))
                .orElseThrow(() -> new PlusProxyApplicationException("No configuration with id " + id));

        existingEntity.setName(updatedApplication.name());
        existingEntity.setDefaultConfiguration(updatedApplication.defaultConfiguration());
        existingEntity.setUrl(updatedApplication.url());
        // The incoming key is plain text, and this setter encrypts it before validation runs. The
        // length checks below therefore measure the encrypted string, and a null or empty key
        // stays as it is and then fails the blank check.
        existingEntity.setEncryptedClientSecret(updatedApplication.apiKey());

        validateEntity(existingEntity);

        dao.update(existingEntity);

        if (existingEntity.isDefaultConfiguration()) {
            markAsDefaultConfiguration(existingEntity.getId());
        }

        return mapper.toDto(existingEntity);
    }

    @Override
    public void delete(String id) {
        // Deleting an id that is not stored does nothing and throws nothing.
        Optional.ofNullable(dao.get(id))
                .ifPresent(dao::delete);
    }

    private void markAsDefaultConfiguration(String id) {
        // For example, with stored ids x and y and id y, x is set false and y true, and both are
        // written back.
        var applications = dao.getAll();
        for (var otherEntity : applications) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    private void validateEntity(PlusProxyApplication entity) {
        // The first failing check throws. The blank and length checks on the id run before the
        // pattern, so a blank id reports the empty-field message.
        assertNotBlank("AUDIT_PARAM_APPLICATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_APPLICATION_ID", entity.getId(), 255);
        if (!this.safeIdPattern.matcher(entity.getId()).matches()) {
            throw new PlusProxyApplicationException(
                    messageHelperBean.getMessage(
                            "Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow",
                            messageHelperBean.getMessage("AUDIT_PARAM_APPLICATION_ID")
                    )
            );
        }
        assertNotBlank("AUDIT_PARAM_APPLICATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_APPLICATION_NAME", entity.getName(), 255);
        assertNotNull("AUDIT_PARAM_APPLICATION_DEFAULT_CONFIGURATION", entity.isDefaultConfiguration());
        // A blank url is left as it is. A non-blank one is trimmed on the entity before its length
        // check, so " abc " is stored as "abc".
        if (StringUtils.isNotBlank(entity.getUrl())) {
            entity.setUrl(entity.getUrl().trim());
            assertMaxLength("AUDIT_PARAM_URL_ADDRESS", entity.getUrl(), 1024);
        }
        // These checks look at the stored encrypted text, not the key as it was entered.
        assertMaxLength("API_Key", entity.getEncryptedApiKey(), PlusProxyApplication.API_KEY_MAX_LENGTH);
        assertNotBlank("API_Key", entity.getEncryptedApiKey());
        assertMaxLength("API_Key", entity.getEncryptedApiKey(), PlusProxyApplication.API_KEY_MAX_LENGTH);
    }

    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new PlusProxyApplicationException(
                    messageHelperBean.getMessage("Pole_nie_moze_byc_puste", messageHelperBean.getMessage(translatedFieldKey))
            );
        }
    }

    private void assertNotNull(String translatedFieldKey, Object value) {
        if (value == null) {
            throw new PlusProxyApplicationException(
                    messageHelperBean.getMessage("Pole_nie_moze_byc_puste", messageHelperBean.getMessage(translatedFieldKey))
            );
        }
    }

    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        // Null counts as length 0 here.
        if (StringUtils.length(value) > maxLength) {
            throw new PlusProxyApplicationException(
                    messageHelperBean.getMessage("Pole_jest_zbyt_dlugie", messageHelperBean.getMessage(translatedFieldKey), maxLength)
            );
        }
    }

}
