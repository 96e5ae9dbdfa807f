/*
 * Manages Microsoft Graph API client-credential configurations. It validates fields, rejects
 * duplicate ids on save, persists through the DAO and re-initialises the Graph client after each
 * save or update. Deletion is refused while any OneDrive application still references the
 * configuration; such references are found by counting OneDriveApplication rows with a Hibernate
 * criteria query. The collaborators come in through the constructor, while the DAO arrives by
 * setter injection into the inherited dao field.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplication;
import com.valdador.pwfl.administration.application.onedrive.OneDriveApplicationService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApiClient;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(MicrosoftGraphApiAuthenticationService.class)
public class MicrosoftGraphApiAuthenticationServiceImpl
        extends EditableServiceImpl<MicrosoftGraphApiAuthentication, String, MicrosoftGraphApiAuthenticationDao>
        implements MicrosoftGraphApiAuthenticationService {

    private final OneDriveApplicationService oneDriveApplicationService;

    private final GraphApiClient graphApiClient;

    private final MessageHelperBean messageHelperBean;

    /**
     * Applies the same id rule as the Google configuration: 1 to 255 ASCII letters, digits or
     * hyphens.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    @Autowired
    public void setDao(MicrosoftGraphApiAuthenticationDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public String save(MicrosoftGraphApiAuthentication entity) {
        validateEntity(entity);

        // Runs after validation, so the id is non-blank. An existing record blocks the save
        // instead of being overwritten.
        if (dao.get(entity.getId()) != null) {
            throw new MicrosoftGraphApiAuthenticationException(
                    messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje")
            );
        }
        final String id = dao.save(entity);

        // Reached only after a successful write; a validation or duplicate failure leaves the
        // client untouched.
        graphApiClient.initGraphClient();
        return id;
    }

    @Override
    @Transactional
    public void update(MicrosoftGraphApiAuthentication entity) {
        validateEntity(entity);

        dao.update(entity);

        graphApiClient.initGraphClient();
    }

    @Override
    @Transactional
    public void delete(MicrosoftGraphApiAuthentication entity) {
        // Builds a count query over OneDriveApplication, joined to its authentication association
        // and restricted to this entity, so the count equals the number of applications using it.
        DetachedCriteria criteria = DetachedCriteria.forClass(OneDriveApplication.class);
        criteria.createAlias("authentication", "authentication");
        criteria.setFetchMode("authentication", FetchMode.JOIN);
        criteria.add(Restrictions.eq("authentication", entity));
        long applicationsCount = oneDriveApplicationService.count(criteria);
        // Even a single reference blocks deletion; the entity is removed only when the count is
        // zero.
        if (applicationsCount > 0) {
            throw new MicrosoftGraphApiAuthenticationException(
                    messageHelperBean.getMessage("Konfiguracja_jest_uzywana_przez_inne_aplikacje")
            );
        }
        dao.delete(entity);
    }

    /**
     * Fields are checked in order and the first failure throws. Id and name keep the 255 limit,
     * user, client and tenant ids allow 1024 characters, and the client secret allows 2048.
     */
    private void validateEntity(MicrosoftGraphApiAuthentication entity) {
        assertNotBlank("AUDIT_PARAM_CONFIGURATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new MicrosoftGraphApiAuthenticationException(
                    messageHelperBean.getMessage("Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow",
                            messageHelperBean.getMessage("AUDIT_PARAM_CONFIGURATION_ID"))
            );
        }

        assertNotBlank("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_CONFIGURATION_NAME", entity.getName(), 255);

        assertNotBlank("Microsoft_Graph_API_userId", entity.getUserId());
        assertMaxLength("Microsoft_Graph_API_userId", entity.getUserId(), 1024);

        assertNotBlank("Microsoft_Graph_API_clientId", entity.getClientId());
        assertMaxLength("Microsoft_Graph_API_clientId", entity.getClientId(), 1024);
        assertNotBlank("Microsoft_Graph_API_tenantId", entity.getTenantId());
        assertMaxLength("Microsoft_Graph_API_tenantId", entity.getTenantId(), 1024);
        assertNotBlank("Microsoft_Graph_API_clientSecret", entity.getClientSecret());
        assertMaxLength("Microsoft_Graph_API_clientSecret", entity.getClientSecret(), 2048);
    }

    /**
     * Null, empty and whitespace-only values fail, with the translated field name placed in the
     * message.
     */
    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new MicrosoftGraphApiAuthenticationException(
                    messageHelperBean.getMessage("Pole_nie_moze_byc_puste",
                            messageHelperBean.getMessage(translatedFieldKey))
            );
        }
    }

    /**
     * Null counts as length 0 here, which is why every call is preceded by assertNotBlank for the
     * same field.
     */
    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        if (StringUtils.length(value) > maxLength) {
            throw new MicrosoftGraphApiAuthenticationException(
                    messageHelperBean.getMessage("Pole_jest_zbyt_dlugie",
                            messageHelperBean.getMessage(translatedFieldKey), maxLength)
            );
        }
    }

    /**
     * Turns the DAO's null for an unknown id into Optional.empty().
     */
    public Optional<MicrosoftGraphApiAuthentication> findById(String id) {
        return Optional.ofNullable(
                dao.get(id)
        );
    }

    public List<MicrosoftGraphApiAuthentication> findAll() {
        return dao.getAll();
    }

    /**
     * Constructor injection fills the three final collaborators; the dao is supplied separately
     * through setDao.
     */
    @ConstructorProperties({"oneDriveApplicationService", "graphApiClient", "messageHelperBean"})
    @Autowired
    public MicrosoftGraphApiAuthenticationServiceImpl(final OneDriveApplicationService oneDriveApplicationService,
            final GraphApiClient graphApiClient, final MessageHelperBean messageHelperBean) {
        this.oneDriveApplicationService = oneDriveApplicationService;
        this.graphApiClient = graphApiClient;
        this.messageHelperBean = messageHelperBean;
    }
}
