package com.valdador.pwfl.workflow.summary.pdf;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.Variable;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Writes a process variable's value as the process summary and the task lists show it: dates and
 * date-times in the locale's medium style, an array's elements each so and joined by ';'.
 */
@Component
public class PdfGenerationVariableFormatter {

	/** An array's value is read as the ';'-joined text of the process context. */
	public String getStringValue(Variable variable, Map<String, Object> context, Locale locale) {
		if (variable.getType() instanceof ArrayType) {
			Object raw = context.get(variable.getId());
			if (raw == null) {
				return "";
			}
			String[] elements = raw.toString().split(";", -1);
			List<String> values = new ArrayList<>();
			for (int i = 0; i < elements.length; i++) {
				values.add(getStringValue(variable, i, elements[i], locale));
			}
			return String.join(";", values);
		}
		return format(variable.getType(), variable.getValue(), locale);
	}

	/** The array element at that index, given as text. */
	public String getStringValue(Variable variable, Integer index, String value, Locale locale) {
		Type<?> type = variable.getType() instanceof ArrayType<?> arrayType ? arrayType.getElementType() : variable.getType();
		return format(type, value, locale);
	}

	private String format(Type<?> type, Object value, Locale locale) {
		if (value instanceof TemporalAccessor temporal) {
			return formatter(value instanceof LocalDate, locale).format(temporal);
		}
		String text = Objects.toString(value, "");
		if (!text.isEmpty() && (type == Types.DATE || type == Types.DATETIME)) {
			try {
				return type == Types.DATE ? formatter(true, locale).format(LocalDate.parse(text.trim()))
						: formatter(false, locale).format(LocalDateTime.parse(text.trim().replace(' ', 'T')));
			} catch (DateTimeParseException e) {
				return text;
			}
		}
		return text;
	}

	private DateTimeFormatter formatter(boolean date, Locale locale) {
		return (date ? DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
				: DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)).withLocale(locale);
	}
}
