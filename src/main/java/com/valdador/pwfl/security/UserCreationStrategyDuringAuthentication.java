package com.valdador.pwfl.security;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How a user that an external sign-in found, and the system does not know, is created: from the
 * row of this data source, in these groups besides those that the row names.
 */
@Getter
@AllArgsConstructor
public class UserCreationStrategyDuringAuthentication {

    private final String createUserFromDataSourceId;

    private final List<String> defaultGroupNames;
}
