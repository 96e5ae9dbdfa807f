package com.valdador.pwfl.workflow.variable.format;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class DisplayValueBuilderImpl implements DisplayValueBuilder {

	private static final Logger log = LoggerFactory.getLogger(DisplayValueBuilderImpl.class);

	@Autowired
	private SharkTransactionManager sharkTxManager;

	@Autowired
	private VariableTypeResolver variableTypeResolver;
	
	@Override
	public String buildDisplayValue(DataField dataField, Object value) {
		String decimalSeparator = String.valueOf(SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0));
		String thousandSeparator = String.valueOf(SystemProperties.getString(DefinedSystemParameter.ACTIVITYFORM_THOUSANDSEPARATOR).charAt(0));
		Locale locale = LocaleContextHolder.getLocale();
		Type<?> type = variableTypeResolver.guessType(dataField);

		if (null != value) {
			ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
			if (ExtAttrUtils.hasExtAttr(extAttrs, "EXTYPE", "USERNAME")) {
				return buildUsernameExtype(value);
			} else if (isDateValue(value)) {
				return formatDateValue(value);
			} else if (isFormAmountValue(dataField)) {
				return formatFormAmountValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
			} else if (isFormFloatValue(dataField, value, type)) {
				return formatFormFloatValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
			} else if (isIntegerValue(dataField, value, type)) {
				return formatIntegerValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
			}
			return String.valueOf(value);
		} else {
			return Text.EMPTY;
		}
	}

	@SharkTransactional
	@Override
	public String buildUsernameExtype(Object userId) {
		if (userId instanceof String && !StringUtils.isBlank((String) userId)) {
			String[] allLogins = ((String) userId).split(Text.SEMICOLON);
			List<String> usernames = new ArrayList<String>();
			for (String oneLogin : allLogins) {
				String oneUserName = buildUserRealName(oneLogin);
				if (!StringUtils.isBlank(oneUserName)) {
					usernames.add(oneUserName);
				}
			}
			return StringUtils.join(usernames, Text.SEMICOLON);
		} else if (userId instanceof String) {
			return userId == null ? Text.EMPTY : (String) userId;
		}
		return Text.EMPTY;
	}

	@Override
	public String buildUserRealName(String userId) {
		return TransactionWrapper.get().doInSharkTransaction(transaction -> {
			try {
				UserTransaction userTransaction = sharkTxManager.getUserTransaction();
				UserGroupAdministration sharkUserAdministration = Shark.getInstance().getAdminInterface()
						.getUserGroupAdministration();
				if (sharkUserAdministration.doesUserExist(userTransaction, userId)) {
					return sharkUserAdministration.getUserRealName(userTransaction, userId);
				} else {
					log.warn("Nie można pobrać imienia i nazwiska uzytkownika {}, ponieważ użytkownik nie istnieje.",
							userId);
					return userId;
				}
			} catch (Exception e) {
				log.error("Blad podczas pobierania imienia i nazwiska uzytkownika o loginie " + userId);
				log.error(e.getMessage(), e);
				return userId;
			}
		});
	}

	private boolean isDateValue(Object value) {
		return value instanceof Date;
	}

	private String formatDateValue(Object value) {
		Date date = (Date) value;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(date);
	}

	private boolean isFormAmountValue(DataField dataField) {
		return VariableType.getVariableType(dataField).equals(VariableType.AMOUNT);
	}

	private String formatFormAmountValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs,
			Object value) {
		return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, "#,##0.00", value);
	}

	private String formatNumberValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, String decimalFormat,
			Object value) {
		Number number = parseValueToNumber(decimalSeparator, value);
		DecimalFormatSymbols decimalFormatSymbols = buildDecimalFormatSymbols(locale, decimalSeparator, thousandSeparator, extAttrs);
		Format format = new DecimalFormat(decimalFormat, decimalFormatSymbols);
		((DecimalFormat) format).setGroupingUsed(decimalFormatSymbols.getGroupingSeparator() != '\u0000');
		return format.format(number);
	}

	private Number parseValueToNumber(String decimalSeparator, Object value) {
		if (value instanceof Number) {
			return (Number) value;
		} else if (value instanceof String) {
			String initialValue = StringUtils.defaultIfEmpty((String) value, Text.ZERO);
			String revertedValue = revertSystemDecimalSeparator(decimalSeparator, initialValue);
			return Double.valueOf(revertedValue.replaceAll(Text.SPACE, Text.EMPTY));
		}
		return Double.valueOf(0);
	}

	private String revertSystemDecimalSeparator(String decimalSeparator, String value) {
		return value.replace(Text.COMA, Text.DOT).replace(decimalSeparator, Text.DOT);
	}

	private DecimalFormatSymbols buildDecimalFormatSymbols(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs) {
		DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
		decimalFormatSymbols.setDecimalSeparator(decimalSeparator.charAt(0));
		decimalFormatSymbols.setGroupingSeparator(buildThousandSeparator(thousandSeparator, extAttrs));
		return decimalFormatSymbols;
	}

	private char buildThousandSeparator(String thousandSeparator, ExtendedAttributes extAttrs) {
		String tempThousandSeparator = ExtAttrUtils.getExtAttrValue(extAttrs, "THOUSAND_SEPARATOR");
		tempThousandSeparator = StringUtils.defaultIfEmpty(tempThousandSeparator, thousandSeparator);
		if (tempThousandSeparator.equals(Text.NONE_XPDL)) {
			return '\u0000';
		}
		return tempThousandSeparator.charAt(0);
	}

	private boolean isFormFloatValue(DataField dataField,Object value, Type<?> type) {
		return (value instanceof Number
				&& VariableType.getVariableType(dataField).equals(VariableType.FLOAT)) || type == Types.FLOAT || type == Types.FLOAT_ARRAY;
	}

	private String formatFormFloatValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs,
			Object value) {
		return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, buildFloatDecimalFormat(extAttrs), value);
	}

	private String buildFloatDecimalFormat(ExtendedAttributes extAttrs) {
		StringBuilder format = new StringBuilder();
		format.append("#,##0");
		String decimalFormat = ExtAttrUtils.getExtAttrValue(extAttrs, "FORMAT");
		if (decimalFormat == null) {
			format.append(Text.DOT);
			for (int i = 0; i < FormatConstants.UNLIMITED_DECIMAL_PRECISION; i++) {
				format.append(Text.HASH);
			}
		} else {
			int decimalDisplayPrecision = getDecimalPlaces(decimalFormat);
			if (decimalDisplayPrecision > 0) {
				format.append(Text.DOT);
				for (int i = 0; i < decimalDisplayPrecision; i++) {
					format.append(Text.ZERO);
				}
			}
		}
		return format.toString();
	}

	private int getDecimalPlaces(String format) {
		String[] splitted = format.split("\\.");
		if (splitted.length < 2) {
			return 0;
		}
		String decimalDigits = splitted[splitted.length - 1];
		return decimalDigits.length();
	}

	private boolean isIntegerValue(DataField dataField, Object value, Type<?> type) {
		return (value instanceof Number
				&& VariableType.getVariableType(dataField).equals(VariableType.INTEGER)) || type == Types.INTEGER || type == Types.INTEGER_ARRAY;
	}

	private String formatIntegerValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs,
			Object value) {
		return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, "#,##0", value);
	}

}
