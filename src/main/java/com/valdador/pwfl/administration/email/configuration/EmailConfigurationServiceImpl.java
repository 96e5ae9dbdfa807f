/*
 * Validates email configurations before saving or updating them, and hands the persistence itself
 * to the generic editable service base. The default flag is kept exclusive. When a saved or
 * updated entity is flagged as default, setAsDefault reloads every configuration and leaves the
 * flag set only on the one with that id. getDefaultConfiguration reads the flagged record back and
 * throws when none exists. A validation failure throws EmptyPropertyException with a localized
 * message looked up by key.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(EmailConfigurationService.class)
public class EmailConfigurationServiceImpl
		extends EditableServiceImpl<EmailConfiguration, Long, EmailConfigurationDao>
		implements EmailConfigurationService {

    /**
     * Message keys resolved through messageHelperBean, one for each field that
     * validateEmailConfiguration checks. The resolved text becomes the exception message.
     */
    private static final String EMAIL_CONFIG_NAME = "email_config_name";
	private static final String EMAIL_CONFIG_EMAIL = "email_config_email";
	private static final String EMAIL_CONFIG_SMTP_SERVER = "email_config_smtp_mail_server";
	private static final String EMAIL_CONFIG_PORT_NUMBER = "email_config_smtp_port_number";
	private static final String EMAIL_CONFIG_SMTP_USER = "email_config_smtp_user";
	private static final String EMAIL_CONFIG_SMTP_PASSWORD = "email_config_smtp_password";
	private static final String EMAIL_CONFIG_CONNECTION = "email_config_connection";

	@Autowired
    private MessageHelperBean messageHelperBean;

	/**
	 * Setter injection fills the dao field inherited from EditableServiceImpl, which both the base
	 * class and this class use.
	 */
	@Autowired
	public void setDao(EmailConfigurationDao dao) {
		this.dao = dao;
	}

	@Override
	@Transactional
	public EmailConfiguration getDefaultConfiguration() throws DefaultConfigurationNotFoundException {
		EmailConfiguration emailConfiguration = dao.getByField("defaultConfiguration", true, "oauth2Connection");
		// A null lookup means no row carries the default flag. That is reported as an exception
		// instead of returning null to callers.
		if (emailConfiguration == null) {
			throw new DefaultConfigurationNotFoundException();
		}
		return emailConfiguration;
	}

	@Override
	@Transactional
	public void setAsDefault(Long id) {
		// Example: with configurations 1, 2 and 3, setAsDefault(2) leaves 1 false, 2 true and 3
		// false. If the id matches no row, every flag ends up false.
		List<EmailConfiguration> emailConfigurations = dao.getAll();
		emailConfigurations.forEach(emailConfiguration -> emailConfiguration.setDefaultConfiguration(
				emailConfiguration.getId().equals(id)
		));
		// Every configuration is written back, including those whose flag did not change.
		emailConfigurations.forEach(emailConfiguration -> dao.update(emailConfiguration));
	}

	@Transactional
	public void update(EmailConfiguration entity) {
		// Validation runs before persistence, so an invalid entity is never written.
		validateEmailConfiguration(entity);
    	super.update(entity);
    	// The default handling runs after super.update, so the reload in setAsDefault already sees
    	// this entity's stored state.
    	if (entity.getDefaultConfiguration()) {
    		setAsDefault(entity.getId());
		}
	}

	@Transactional
	public Long save(EmailConfiguration entity) {
		validateEmailConfiguration(entity);
    	// The id returned by the base save is what setAsDefault matches against.
    	Long id = super.save(entity);
    	if (entity.getDefaultConfiguration()) {
    		setAsDefault(id);
		}
    	return id;
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, so the message names only the
	 * first missing field.
	 */
	public void validateEmailConfiguration(EmailConfiguration emailConfiguration) {
		if (StringUtils.isBlank(emailConfiguration.getName())) {
			throw new EmptyPropertyException(messageHelperBean.getMessage(EMAIL_CONFIG_NAME));
		}
		if (StringUtils.isBlank(emailConfiguration.getEmail())) {
			throw new EmptyPropertyException(messageHelperBean.getMessage(EMAIL_CONFIG_EMAIL));
		}
		if (StringUtils.isBlank(emailConfiguration.getSmtpMailServer())) {
			throw new EmptyPropertyException(messageHelperBean.getMessage(EMAIL_CONFIG_SMTP_SERVER));
		}
		// A port of zero or below counts as missing, just like null.
		if (emailConfiguration.getSmtpPortNumber() == null || emailConfiguration.getSmtpPortNumber() <= 0) {
			throw new EmptyPropertyException(messageHelperBean.getMessage(EMAIL_CONFIG_PORT_NUMBER));
		}
		// A user and a decrypted password are required only for PASSWORD, and a connection only
		// for OAUTH. Any other method, including null, skips both checks.
		if (emailConfiguration.getEmailAuthenticationMethod() == EmailAuthenticationMethod.PASSWORD) {
			if (StringUtils.isBlank(emailConfiguration.getSmtpUser())) {
				throw new EmptyPropertyException(messageHelperBean.getMessage(EMAIL_CONFIG_SMTP_USER));
			}
			if (StringUtils.isBlank(emailConfiguration.getDecryptedUserPassword())) {
				throw new EmptyPropertyException(messageHelperBean.getMessage(EMAIL_CONFIG_SMTP_PASSWORD));
			}
		} else if (emailConfiguration.getEmailAuthenticationMethod() == EmailAuthenticationMethod.OAUTH) {
			if (emailConfiguration.getOauth2Connection() == null) {
				throw new EmptyPropertyException(messageHelperBean.getMessage(EMAIL_CONFIG_CONNECTION));
			}
		}
	}

}
