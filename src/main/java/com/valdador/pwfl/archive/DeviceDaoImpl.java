/*
 * Stores and loads Device rows through Hibernate, adding nothing to HibernateEditableDao.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DeviceDaoImpl extends HibernateEditableDao<Device, Long> implements DeviceDao {
}
