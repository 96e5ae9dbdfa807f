/*
 * Imports domain definitions from configuration DTOs, inserting only those whose name is not
 * already stored. Stored domains are read once per call. Each DTO is converted to an entity and
 * matched against them by exact domain name. The method returns one entity per DTO in input order:
 * the stored one on a match, the newly saved one otherwise. Only new domains are saved and
 * recorded in the import audit under DOMAINS, and the whole call runs in one transaction.
 */
package com.valdador.pwfl.configuration.imports.user;

import static com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit.ElementType.DOMAINS;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportDomains {

    @Autowired
    private DomainService domainService;
    @Autowired
    private DomainDao domainDao;

    @Transactional
    public List<Domain> importConfiguration(List<ConfigurationDtoDomain> domainsDto, ConfigurationTransferAudit importAudit) {
        // Read once before the loop, so this list does not include domains saved earlier in the
        // same call; two DTOs carrying the same new name would each be saved.
        List<Domain> domainsInBase = domainService.getDomainList();
        List<Domain> importedDomains = new ArrayList<>();

        // A null or empty DTO list yields an empty result, with nothing saved or audited.
        if (CollectionUtils.isNotEmpty(domainsDto)) {
            for (ConfigurationDtoDomain domainDto : domainsDto) {
                Domain domain = ConfigurationDtoDomainConverter.convertToEntity(domainDto);
                // Matching uses String.equals on the domain name, so it is case-sensitive and must
                // be an exact match.
                Optional<Domain> domainInBase = domainsInBase.stream().filter(d -> d.getDomainName().equals(domain.getDomainName())).findAny();

                if (domainInBase.isPresent()) {
                    // overriding existing domains is disabled
                    domainDto.getMetadata().setCanBeOverride(false);

                    if (domainDto.getMetadata().isCanBeOverride()) {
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
                        domainInBase.get().setNumberMapping(domainDto.getNumberMapping());
                        domainInBase.get().setLdapOverSsl(domainDto.getLdapOverSsl());
                        domainDao.update(domainInBase.get());
                    }
                    // A matched domain is returned as stored: it is neither saved again nor added
                    // to the audit.
                    importedDomains.add(domainInBase.get());
                } else {
                    // An unmatched domain is saved first, then returned and audited by name, so
                    // the audit lists only domains this import created.
                    domainDao.save(domain);
                    importedDomains.add(domain);
                    importAudit.addElement(DOMAINS, domain.getDomainName());
                }
            }
        }
        return importedDomains;
    }
}
