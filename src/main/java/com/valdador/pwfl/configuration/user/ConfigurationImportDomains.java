/*
 * Imports LDAP-style domain definitions from transfer DTOs in one Spring transaction. The existing
 * domains are loaded once, and each DTO is converted to an entity and matched on domain name. An
 * unmatched domain is saved, recorded in the import audit and returned. A matched domain is
 * returned as the stored entity without being saved again or audited, so the audit lists only
 * created domains. The returned list keeps the order of the DTOs, with one entry per DTO.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainDao;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.user.ConfigurationDtoDomainConverter;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportDomains {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportDomains.class);

    @Autowired
    private DomainService domainService;

    @Autowired
    private DomainDao domainDao;

    @Transactional
    public List<Domain> importConfiguration(List<ConfigurationDtoDomain> domainsDto, ConfigurationTransferAudit importAudit) {
        // Read once before the loop and never refreshed, so a domain saved earlier in this call is
        // not found here. Two DTOs with the same name would both take the save branch.
        List<Domain> domainsInBase = domainService.getDomainList();
        List<Domain> importedDomains = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(domainsDto)) {
            for (ConfigurationDtoDomain domainDto : domainsDto) {
                // The DTO is converted first because the lookup below compares the converted
                // entity's name, not a field of the DTO.
                Domain domain = ConfigurationDtoDomainConverter.convertToEntity(domainDto);

                // Name matching uses String.equals, so it is case-sensitive: "Corp" and "corp" are
                // treated as different domains.
                Optional<Domain> domainInBase = domainsInBase.stream().filter(d -> d.getDomainName().equals(domain.getDomainName())).findAny();
                if (domainInBase.isPresent()) {
                    // Overriding existing domains is disabled, so the update below never runs
                    domainDto.getMetadata().setCanBeOverride(false);
                    if (domainDto.getMetadata().isCanBeOverride()) {
                        // The field values are taken straight from the DTO, not from the converted
                        // entity.
                        domainInBase.get().setDomainServerAdres(domainDto.getDomainServerAddress());
                        domainInBase.get().setDomainServerPort(domainDto.getDomainServerPort());
                        domainInBase.get().setDomainUser(domainDto.getDomainUser());
                        domainInBase.get().setDomainUserPassword(domainDto.getDomainUserPassword());
                        domainInBase.get().setDomainBaseSearch(domainDto.getDomainBaseSearch());
                        domainInBase.get().setUsernameTemplate(domainDto.getUsernameTemplate());
                        domainInBase.get().setUsernameMapping(domainDto.getUsernameMapping());
                        domainInBase.get().setFirstnameMapping(domainDto.getFirstnameMapping());
                        domainInBase.get().setLastnameMapping(domainDto.getLastnameMapping());
                        domainInBase.get().setEmailMapping(domainDto.getEmailMapping());
                        domainInBase.get().setMemberMapping(domainDto.getMemberMapping());
                        domainInBase.get().setMemberOfMapping(domainDto.getMemberOfMapping());
                        domainInBase.get().setUserAttributeMapping(domainDto.getUserAttributeMapping());
                        domainInBase.get().setGroupAttributeMapping(domainDto.getGroupAttributeMapping());
                        domainInBase.get().setNumberMapping(domainDto.getNumberMapping());
                        domainInBase.get().setLdapOverSsl(domainDto.getLdapOverSsl());
                        domainInBase.get().setStartTLS(domainDto.getStartTLS());

                        domainDao.update(domainInBase.get());
                        log.trace("[CONFIG TRANSFER] Domain {} updated", domainDto.getMetadata().getDisplayValue());
                    }
                    // The stored entity is returned, not the freshly converted one, so callers
                    // work with the row already in the database.
                    importedDomains.add(domainInBase.get());
                } else {
                    // The same instance that was saved is added to the result, so callers get the
                    // persisted entity.
                    domainDao.save(domain);
                    log.trace("[CONFIG TRANSFER] Domain {} created", domainDto.getMetadata().getDisplayValue());
                    importedDomains.add(domain);

                    // Audited by domain name, and only for domains created in this call.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.DOMAINS, domain.getDomainName());
                }
            }
        }

        return importedDomains;
    }
}
