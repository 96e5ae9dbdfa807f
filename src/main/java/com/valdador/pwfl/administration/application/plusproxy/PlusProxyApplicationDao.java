package com.valdador.pwfl.administration.application.plusproxy;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the configurations of the proxy application, by their ids.
 */
interface PlusProxyApplicationDao extends EditableDao<PlusProxyApplication, String> {
}
