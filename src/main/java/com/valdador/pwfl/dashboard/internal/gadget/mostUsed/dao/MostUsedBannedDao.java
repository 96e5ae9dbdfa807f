/*
 * Data access for banned most-used entries, adding an existence check on user, type and param, and
 * a per-user delete.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsedBanned;
import com.valdador.pwfl.support.EditableDao;

public interface MostUsedBannedDao extends EditableDao<MostUsedBanned, Long> {
    boolean exists(MostUsedBanned mostUsedBanned);

    void resetForUser(String userId);
}
