/*
 * Reads and writes mail configurations, keyed by Long, through EditableDao.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.support.EditableDao;

public interface EmailConfigurationDao extends EditableDao<EmailConfiguration, Long> {
}
