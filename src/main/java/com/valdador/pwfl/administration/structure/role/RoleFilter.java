package com.valdador.pwfl.administration.structure.role;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Users holding roles: of these ids, in this package, used in this process; a field left empty
 * does not restrict.
 */
@Getter
@AllArgsConstructor
public class RoleFilter {

    private final List<String> roleIds;

    private final String packageId;

    private final String processDefId;
}
