package com.valdador.pwfl.util;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.support.EditableService;

import org.springframework.transaction.annotation.Transactional;

/**
 * Finds, saves and deletes entities through the dao that the subclass sets; the changes in a
 * transaction that writes (the finder's reads are read-only).
 */
@Transactional
public class EditableServiceImpl<T, ID, DAO extends EditableDao<T, ID>> extends BaseFinderImpl<T, ID, DAO>
		implements EditableService<T, ID> {

	@Override
	public ID save(T entity) {
		return dao.save(entity);
	}

	@Override
	public void update(T entity) {
		dao.update(entity);
	}

	@Override
	public void delete(T entity) {
		dao.delete(entity);
	}
}
