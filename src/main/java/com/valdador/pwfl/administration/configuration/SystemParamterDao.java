package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes system parameters.
 */
public interface SystemParamterDao extends EditableDao<SystemParameter, Long> {
}
