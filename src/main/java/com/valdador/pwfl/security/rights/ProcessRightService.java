package com.valdador.pwfl.security.rights;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * The operations that ProcessRightServiceImpl offers: a user's rights on a process definition.
 */
public interface ProcessRightService {

    boolean hasRightsToDeleteProcess(String userName, String processDefId);

    boolean hasRightsToCreateProcess(String userName, String processDefId) throws ServiceException;
}
