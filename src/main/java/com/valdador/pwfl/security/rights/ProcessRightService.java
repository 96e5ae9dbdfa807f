package com.valdador.pwfl.security.rights;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * Whether a user may delete or create the processes of a definition, by the rights that the user
 * holds.
 */
public interface ProcessRightService {

    boolean hasRightsToDeleteProcess(String userName, String processDefId);

    boolean hasRightsToCreateProcess(String userName, String processDefId) throws ServiceException;
}
