package com.valdador.pwfl.administration.structure;

/**
 * The roles of process packages and the positions that play them.
 */
public interface RoleService {

    void addRole(Long positionId, Long roleId);

    boolean doesUserHasRole(String userName, Long roleId);

    void detachAllRoles(Long positionId);

    Role getRole(String packageId, String processDefId, String roleId);

    Role getRole(Long roleId);

    void syncRolesWithPackage(String packageId);

    void deleteRolesFromPackage(String packageId);

    void deleteUnusedRolesFromPackage(String packageId);
}
