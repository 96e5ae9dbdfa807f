/*
 * Copies domain settings field by field between the Domain entity and its configuration DTO, in
 * both directions, for single objects or whole lists. The same fifteen values cross each way,
 * including the domain user password and the SSL flag, so a new field must be added to both
 * single-object methods to survive a round trip. Lists going to DTOs come back sorted, while lists
 * going to entities keep their input order.
 */
package com.valdador.pwfl.configuration.converters.user;

import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoDomainConverter {

    public static List<ConfigurationDtoDomain> convertToDto(List<Domain> domains){
        // Sorting happens after conversion and compares each DTO's metadata display value, so the
        // result does not follow the entity list's order; a null list, or a null display value met
        // while sorting, throws NullPointerException.
        return domains.stream().map(ConfigurationDtoDomainConverter::convertToDto).sorted(Comparator.comparing(v->v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoDomain convertToDto(Domain domain){
        // The domain name goes through the DTO constructor, and every other value is set
        // afterwards.
        ConfigurationDtoDomain dto = new ConfigurationDtoDomain(domain.getDomainName());
        dto.setDomainServerAddress(domain.getDomainServerAdres());
        dto.setDomainServerPort(domain.getDomainServerPort());
        dto.setDomainUser(domain.getDomainUser());
        dto.setDomainUserPassword(domain.getDomainUserPassword());
        dto.setDomainBaseSearch(domain.getDomainBaseSearch());
        dto.setUsernameTemplate(domain.getUsernameTemplate());
        dto.setUsernameMapping(domain.getUsernameMapping());
        dto.setFirstnameMapping(domain.getFirstnameMapping());
        dto.setLastnameMapping(domain.getLastnameMapping());
        dto.setEmailMapping(domain.getEmailMapping());
        dto.setMemberMapping(domain.getMemberMapping());
        dto.setMemberOfMapping(domain.getMemberOfMapping());
        dto.setNumberMapping(domain.getNumberMapping());
        dto.setLdapOverSsl(domain.isLdapOverSsl());
        return dto;
    }

    public static List<Domain> convertToEntity(List<ConfigurationDtoDomain> dto){
        // The DTO order is kept unchanged, because no sorting happens on the way back to entities.
        return dto.stream().map(ConfigurationDtoDomainConverter::convertToEntity).collect(Collectors.toList());
    }

    public static Domain convertToEntity(ConfigurationDtoDomain dto){
        Domain domain = new Domain();
        domain.setDomainName(dto.getDomainName());
        domain.setDomainServerAdres(dto.getDomainServerAddress());
        domain.setDomainServerPort(dto.getDomainServerPort());
        domain.setDomainUser(dto.getDomainUser());
        domain.setDomainUserPassword(dto.getDomainUserPassword());
        domain.setDomainBaseSearch(dto.getDomainBaseSearch());
        domain.setUsernameTemplate(dto.getUsernameTemplate());
        domain.setUsernameMapping(dto.getUsernameMapping());
        domain.setFirstnameMapping(dto.getFirstnameMapping());
        domain.setLastnameMapping(dto.getLastnameMapping());
        domain.setEmailMapping(dto.getEmailMapping());
        domain.setMemberMapping(dto.getMemberMapping());
        domain.setMemberOfMapping(dto.getMemberOfMapping());
        domain.setNumberMapping(dto.getNumberMapping());
        domain.setLdapOverSsl(dto.getLdapOverSsl());
        return domain;
    }
}
