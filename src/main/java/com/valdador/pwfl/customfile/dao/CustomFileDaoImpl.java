/*
 * Spring repository for CustomFileEntity rows with Long ids; all its behaviour comes from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.customfile.dao;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class CustomFileDaoImpl extends HibernateEditableDao<CustomFileEntity, Long> implements CustomFileDao {
}
