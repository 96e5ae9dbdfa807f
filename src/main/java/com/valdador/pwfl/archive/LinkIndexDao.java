/*
 * Declares the lookup of all indexes of one link by its id.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * The operations that LinkIndexDaoImpl offers.
 */
public interface LinkIndexDao extends EditableDao<LinkIndex, Long> {

	List<LinkIndex> findByLinkId(Long linkId);
}
