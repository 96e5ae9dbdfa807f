package com.valdador.pwfl.web.dto.authentication;

import com.valdador.pwfl.administration.user.Domain;

import lombok.Getter;

/**
 * A domain that the login page offers: its id and name (the system itself has no id).
 */
@Getter
public class DomainDto {

    private Long id;

    private String name;

    public DomainDto(String name) {
        this.name = name;
    }

    public DomainDto(Domain domain) {
        this.id = domain.getId();
        this.name = domain.getDomainName();
    }
}
