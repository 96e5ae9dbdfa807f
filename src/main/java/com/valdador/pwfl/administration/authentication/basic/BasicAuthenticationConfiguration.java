package com.valdador.pwfl.administration.authentication.basic;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A configuration of basic authentication, under the id that the administrator gives it.
 */
@Entity
@Table(name = "pm_basic_auth_config")
@Getter
@Setter
@NoArgsConstructor
public class BasicAuthenticationConfiguration {

    @Id
    private String id;
}
