/*
 * Declares, besides the generic operations, the lookup of the connections that use a given
 * document class index.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * The operations that LinkConnectionDaoImpl offers.
 */
public interface LinkConnectionDao extends EditableDao<LinkConnection, Long> {

	List<LinkConnection> getLinkConnectionsForDocClassIndex(Long docClassIndexId, String... joins);
}
