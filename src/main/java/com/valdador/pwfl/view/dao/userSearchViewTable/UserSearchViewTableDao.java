package com.valdador.pwfl.view.dao.userSearchViewTable;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes UserSearchViewTable rows.
 */
public interface UserSearchViewTableDao extends EditableDao<UserSearchViewTable, Long> {

    /**
     * Whether a view other than the one of that id (none when null) has that name, as it is saved:
     * trimmed.
     */
    boolean existsUserSearchViewWithSameName(String name, Long id);
}
