/*
 * Declares share persistence: the inherited edit operations plus one bulk removal of the shares
 * tied to a given user.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.support.EditableDao;

public interface DashboardShareDao extends EditableDao<DashboardShare, Long> {

    void removeDashboardSharesForUser(User user);
}
