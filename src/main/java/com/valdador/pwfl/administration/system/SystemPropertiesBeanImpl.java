/*
 * Looks up configuration values by key, first in the parameter store behind SystemParameterService
 * and then, if no parameter exists there, in the Properties object supplied by SharkHelper. Each
 * value type (String, password, Boolean, Long, Double, Date) has three overloads that chain. The
 * key-only lookup returns null when both sources miss. The key-plus-default overload replaces that
 * null with the default. The DefinedSystemParameter overload takes both key and default from the
 * definition. Except for passwords that fail to decrypt, a stored parameter wins over the
 * properties entry even when its typed value is null, and the default then applies.
 */
package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.configuration.exception.DecryptingException;
import com.valdador.pwfl.shark.SharkHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor = @__(@Autowired))
public class SystemPropertiesBeanImpl implements SystemPropertiesBean {

	private static final Logger log = LoggerFactory.getLogger(SystemPropertiesBeanImpl.class);

	private final SystemParameterService systemParameterService;

	private final SharkHelper sharkHelper;

	/**
	 * Returns the stored parameter's string value if the parameter exists, otherwise the raw
	 * properties entry; the result is null when neither source has the key or when the stored
	 * value is itself null.
	 */
	public String getString(final String key) {
		SystemParameter param = this.systemParameterService.getParameter(key);

		if (param != null) {
			return param.getValueString();
		} else {
			log.info("Not found parameter " + key + " in database");
			Properties properties = this.sharkHelper.getProperties();

			if (properties.containsKey(key)) {
				return properties.getProperty(key);
			}

			log.info("Not found parameter " + key + " in configuration file");
		}

		return null;
	}

	public String getString(String key, String defaultValue) {
		String param = this.getString(key);
		if (param == null) {
			return defaultValue;
		} else {
			return param;
		}
	}

	/**
	 * A non-null default of any type is turned into text with toString, so a Long default of 30
	 * becomes "30".
	 */
	public String getString(DefinedSystemParameter definedParameter) {
		Object defaultValue = definedParameter.getDefaultValue();

		return getString(definedParameter.getKey(), defaultValue != null ? defaultValue.toString() : null);
	}

	/**
	 * Unlike getString, this reads the typed value through getValue. A stored parameter whose
	 * decryption fails counts as missing, so the lookup falls back to the properties entry and
	 * logs it as not found in the database.
	 */
	public String getPassword(String key) {
		SystemParameter param = this.systemParameterService.getParameter(key);

		if (param != null && canDecrypt(param).booleanValue()) {
			Object value = param.getValue();

			// A stored parameter with a null value yields an empty string rather than null, so
			// getPassword(key, defaultValue) does not apply its default in that case.
			return value != null ? value.toString() : "";
		} else {
			log.info("Not found parameter " + key + " in database");
			Properties properties = this.sharkHelper.getProperties();

			if (properties.containsKey(key)) {
				return properties.getProperty(key);
			}

			log.info("Not found parameter " + key + " in configuration file");

			return null;
		}
	}

	/**
	 * Probes the parameter by reading its value and returns false only when that read throws
	 * DecryptingException; for non-PASSWORD types it returns true without reading anything.
	 */
	public Boolean canDecrypt(SystemParameter parameter) {
		try {
			// reading the value of a password parameter decrypts it
			if (parameter.getParameterType() == ParameterType.PASSWORD) {
				parameter.getValue();
			}
		} catch (DecryptingException ex) {
			// The exception is logged and not rethrown; callers see only the false result.
			log.error(ex.getMessage(), ex);
			return false;
		}

		return true;
	}

	public String getPassword(String key, String defaultValue) {
		String param = getPassword(key);
		if (param == null) {
			return defaultValue;
		} else {
			return param;
		}
	}

	public String getPassword(DefinedSystemParameter definedParameter) {
		Object defaultValue = definedParameter.getDefaultValue();

		return getPassword(definedParameter.getKey(), defaultValue != null ? defaultValue.toString() : null);
	}

	/**
	 * A stored parameter returns getValueBool as it is, while a properties entry goes through
	 * Boolean.parseBoolean, so any text other than "true" (case ignored) becomes false rather than
	 * null.
	 */
	public Boolean getBoolean(final String key) {
		SystemParameter param = this.systemParameterService.getParameter(key);
		if (param != null) {
			return param.getValueBool();
		} else {
			log.info("Not found parameter " + key + " in database");
			Properties properties = this.sharkHelper.getProperties();
			if (properties.containsKey(key)) {
				return Boolean.parseBoolean(properties.getProperty(key));
			}
			log.info("Not found parameter " + key + " in configuration file");
		}
		return null;
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		Boolean param = this.getBoolean(key);
		if (param == null) {
			return defaultValue;
		} else {
			return param;
		}
	}

	public Boolean getBoolean(DefinedSystemParameter definedParameter) {
		// The definition's default must be a Boolean or null, or the cast throws
		// ClassCastException; the Long, Double and Date overloads below have the same rule for
		// their types.
		return getBoolean(definedParameter.getKey(), (Boolean) definedParameter.getDefaultValue());
	}

	public Long getLong(final String key) {
		SystemParameter param = this.systemParameterService.getParameter(key);
		if (param != null) {
			return param.getValueLong();
		} else {
			log.info("Not found parameter " + key + " in database");
			Properties properties = this.sharkHelper.getProperties();
			if (properties.containsKey(key)) {
				// A non-numeric properties entry such as "abc" makes Long.parseLong throw
				// NumberFormatException, which reaches the caller, whereas getDate turns a parse
				// failure into null.
				return Long.parseLong(properties.getProperty(key));
			}
			log.info("Not found parameter " + key + " in configuration file");
		}
		return null;
	}

	public Long getLong(String key, Long defaultValue) {
		Long param = this.getLong(key);
		if (param == null) {
			return defaultValue;
		} else {
			return param;
		}
	}

	public Long getLong(DefinedSystemParameter definedParameter) {
		return getLong(definedParameter.getKey(), (Long) definedParameter.getDefaultValue());
	}

	public Double getDouble(final String key) {
		SystemParameter param = this.systemParameterService.getParameter(key);
		if (param != null) {
			return param.getValueDouble();
		} else {
			log.info("Not found parameter " + key + " in database");
			Properties properties = this.sharkHelper.getProperties();
			if (properties.containsKey(key)) {
				return Double.parseDouble(properties.getProperty(key));
			}
			log.info("Not found parameter " + key + " in configuration file");
		}
		return null;
	}

	public Double getDouble(String key, Double defaultValue) {
		Double param = this.getDouble(key);
		if (param == null) {
			return defaultValue;
		} else {
			return param;
		}
	}

	public Double getDouble(DefinedSystemParameter definedParameter) {
		return getDouble(definedParameter.getKey(), (Double) definedParameter.getDefaultValue());
	}

	public Date getDate(final String key) {
		SystemParameter param = this.systemParameterService.getParameter(key);
		if (param != null) {
			return param.getValueDate();
		} else {
			log.info("Not found parameter " + key + " in database");
			Properties properties = this.sharkHelper.getProperties();
			if (properties.containsKey(key)) {
				// Properties dates are read in year-month-day form. A new SimpleDateFormat is
				// created on each call because instances of that class are not thread-safe to
				// share.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					return format.parse(properties.getProperty(key));
				} catch (ParseException ex) {
					log.error(ex.getMessage(), ex);
					// A malformed date is logged and returned as null, so getDate(key,
					// defaultValue) then falls back to the default.
					return null;
				}
			}
			log.info("Not found parameter " + key + " in configuration file");
		}
		return null;
	}

	public Date getDate(String key, Date defaultValue) {
		Date param = this.getDate(key);
		if (param == null) {
			return defaultValue;
		} else {
			return param;
		}
	}

	public Date getDate(DefinedSystemParameter definedParameter) {
		return getDate(definedParameter.getKey(), (Date) definedParameter.getDefaultValue());
	}
}
