/*
 * Declares lookups of the system dashboard gadget properties of one user, either all of them or
 * only those of one system gadget id.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadgetProperty;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface SystemDashboardGadgetPropertyDao extends EditableDao<SystemDashboardGadgetProperty, Long> {
    List<SystemDashboardGadgetProperty> getByUserAndSystemGadgetId(User user, String systemGadgetId);
    List<SystemDashboardGadgetProperty> getByUser(User user);
}
