/*
 * Hibernate-backed repository for OneDrive configurations keyed by a String id, with all behaviour
 * inherited from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class OneDriveApplicationDaoImpl extends HibernateEditableDao<OneDriveApplication, String> implements OneDriveApplicationDao {
}
