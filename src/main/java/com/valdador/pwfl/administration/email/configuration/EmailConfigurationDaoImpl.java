/*
 * Spring repository for email configuration entities, with no code beyond what the generic
 * Hibernate editable DAO base provides.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class EmailConfigurationDaoImpl extends HibernateEditableDao<EmailConfiguration, Long>
		implements EmailConfigurationDao {}
