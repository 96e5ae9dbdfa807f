/*
 * Loads every login domain through DomainDao and converts the list to transfer DTOs. The read and
 * the conversion run in one transaction.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.DomainDao;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoDomainConverter;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The login domains in their transfer form.
 */
@Component
public class ConfigurationExportDomains {

    @Autowired
    private DomainDao domainDao;

    /**
     * The transaction spans both the DAO read and the conversion that reads the loaded domains.
     */
    @Transactional
    public List<ConfigurationDtoDomain> exportConfiguration() {
        return ConfigurationDtoDomainConverter.convertToDto(domainDao.getAll());
    }
}
