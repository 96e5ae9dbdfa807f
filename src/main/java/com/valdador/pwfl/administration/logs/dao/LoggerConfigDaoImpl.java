/*
 * Hibernate implementation of LoggerConfigDao, registered as a Spring repository.
 */
package com.valdador.pwfl.administration.logs.dao;

import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public class LoggerConfigDaoImpl extends HibernateEditableDao<LoggerConfig, Long> implements LoggerConfigDao {

    @Override
    public Optional<LoggerConfig> findByName(String name) {
        // Wraps the single match on the name property; a null result becomes an empty Optional.
        return Optional.ofNullable(findOneByProperty("name", name));
    }
}
