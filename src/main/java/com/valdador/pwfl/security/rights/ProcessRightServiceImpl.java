/*
 * Answers whether a user may create or delete instances of one process definition. It asks the
 * authorization tree for the right under system, workflow, processes and the create or delete
 * action, with the definition id as the last node. A right counts as granted only when the check
 * returns 0.
 */
package com.valdador.pwfl.security.rights;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Provides(ProcessRightService.class)
public class ProcessRightServiceImpl implements ProcessRightService {
    
    @Override
    public boolean hasRightsToDeleteProcess(String userName, String processDefId) {
        try {
            // SQL errors are wrapped in ServiceException, so callers never have to handle
            // SQLException.
            return 0 == checkProcessDeleteRights(userName, processDefId);
        } catch (SQLException e) {
            throw new ServiceException("Błąd podczas pobierania uprawnień", e);
        }
    }
    
    @Override
    public boolean hasRightsToCreateProcess(String userName, String processDefId) throws ServiceException {
        try {
            return 0 == checkProcessCreateRights(userName, processDefId);
        } catch (SQLException e) {
            throw new ServiceException("Błąd podczas pobierania uprawnień", e);
        }
    }
    
    private int checkProcessDeleteRights(String userName, String processDefId) throws SQLException {
        // A blank or null definition id skips the database check and returns -1, which the public
        // methods read as not granted.
        if (StringUtils.isNotBlank(processDefId)) {
            return Authorization.checkRight(RightTreeBuilder.builder()
                    .system().workflow().processes().delete().custom(processDefId).build(), userName,false,false);
        } else {
            return -1;
        }
    }
    
    /**
     * Mirrors the delete check but uses the create action, with the same -1 result for a blank id.
     */
    private int checkProcessCreateRights(String userName, String processDefId) throws SQLException {
        if (StringUtils.isNotBlank(processDefId)) {
            return Authorization.checkRight(RightTreeBuilder.builder()
                    .system().workflow().processes().create().custom(processDefId).build(), userName,false,false);
        } else {
            return -1;
        }
    }
}
