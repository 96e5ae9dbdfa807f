/*
 * Declares yes/no checks of whether a user may open a view, and whether they may reach a process
 * shown in one.
 */
package com.valdador.pwfl.view.service.viewRights;

import com.valdador.pwfl.view.dto.ViewDto;

public interface ViewRightsService {

  boolean hasRightsToView(Long viewId);

  boolean hasRightsToView(ViewDto view, String currentUserName);

  boolean hasRightsToView(String viewId, String viewOwnerUserName, String currentUserName);

  boolean hasRightsToProcessInView(String processDefId, String viewOwnerUsername, String currentUserName);
}
