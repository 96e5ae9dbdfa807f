package com.talrarex.security;

import java.security.Principal;

import lombok.Getter;
import lombok.Setter;

/**
 * The credentials of a login: the name, the password, the domain chosen (its id and name) and
 * whether the login comes from the mobile client. A login whose domain id is not set is a login to
 * the system itself.
 */
@Getter
@Setter
public class WorkflowPrincipal implements Principal {

    public static final String SYSTEM_DOMAIN = "plusworkflow";

    private String username;

    private String password;

    private String domainName;

    private String domainId = SYSTEM_DOMAIN;

    private boolean mobile;

    public WorkflowPrincipal(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getName() {
        return username;
    }
}
