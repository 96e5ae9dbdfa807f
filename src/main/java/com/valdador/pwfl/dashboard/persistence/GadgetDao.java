/*
 * Gadget persistence that uses only the inherited editable DAO operations and adds no methods.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.support.EditableDao;

public interface GadgetDao extends EditableDao<DashboardGadget, Long> {

}
