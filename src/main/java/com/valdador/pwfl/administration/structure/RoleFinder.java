package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.BaseFinder;

import java.util.List;

/**
 * Finds the roles of positions, users, processes and activities.
 */
public interface RoleFinder extends BaseFinder<Role, Long> {

    List<Role> findByPosition(Long positionId);

    List<Role> findByUserName(String userName);

    Role findByActivity(String packageId, String processDefId, String activityDefId);

    List<Role> findByProcess(String processDefId);
}
