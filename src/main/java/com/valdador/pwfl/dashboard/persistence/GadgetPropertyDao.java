/*
 * Gadget property persistence interface that adds nothing beyond the inherited editable DAO
 * operations.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadgetProperty;
import com.valdador.pwfl.support.EditableDao;

public interface GadgetPropertyDao extends EditableDao<DashboardGadgetProperty, Long> {
}
