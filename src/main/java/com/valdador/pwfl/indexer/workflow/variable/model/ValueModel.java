/*
 * Typed holder for a single workflow variable value, where the two factories set at most one of
 * five fields and leave the rest null. fromValue turns a raw value into the field chosen by its
 * VariableType, logging and returning an all-null model when parsing fails. fromJsonObject reads
 * back the JSON form that uses the @JsonProperty keys, but lets parse errors propagate instead of
 * catching them.
 */
package com.valdador.pwfl.indexer.workflow.variable.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import jakarta.json.JsonObject;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.With;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Value
@With
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"textValue", "integerValue", "bigDecimalValue", "dateValue", "booleanValue"})))
@NoArgsConstructor(access = AccessLevel.PROTECTED, force = true)
public class ValueModel {

    private static final Logger log = LoggerFactory.getLogger(ValueModel.class);

    // These JSON keys are the same keys fromJsonObject tests for.
    @JsonProperty("text")
    String textValue;

    @JsonProperty("integer")
    Integer integerValue;

    @JsonProperty("bigDecimal")
    BigDecimal bigDecimalValue;

    @JsonProperty("date")
    Date dateValue;

    @JsonProperty("boolean")
    Boolean booleanValue;

    // A null type always throws, but a null or empty-string value returns an all-null model before
    // the type is examined.
    public static ValueModel fromValue(Object value, VariableType type) throws IllegalArgumentException {
        if (Objects.isNull(type)) {
            throw new IllegalArgumentException("Variable type is null");
        }
        ValueModel valueModel = new ValueModel();
        if (Objects.isNull(value) || value.equals("")) {
            return valueModel;
        }
        switch (type) {
            case STRING:
            case TEXTAREA:
            case CHECKBOX:
            case RADIOBUTTON:
            case LISTBOX:
            case LISTBOX_EDIT:
            case LISTBOX_NO_FILTER:
            case LISTBOX_NO_FILTER_EDIT:
            case LISTBOX_EDIT_NO_FILTER:
            case LISTBOX_NO_LAZY:
            case LISTBOX_NO_FILTER_NO_LAZY:
            case LISTBOX_NO_LAZY_NO_FILTER:
            case USERLIST:
            case DATA_CHOOSER:
            case TEXTAREA_DATA_CHOOSER:
            case UNKNOWN:
                // The value must already be a String, and any other class throws a
                // ClassCastException that is not caught here.
                return valueModel.withTextValue((String) value);
            case INTEGER:
                try {
                    // Parses the value's string form, so "42" gives 42, while "4.2" or a number
                    // outside the int range only logs a warning.
                    return valueModel.withIntegerValue(Integer.parseInt(value.toString()));
                } catch (NumberFormatException e) {
                    log.warn("Unsupported integer number: " + value);
                    return valueModel;
                }
            case DATE:
                // Built fresh on each call, and it accepts only yyyy-MM-dd, so any other layout
                // fails to parse and reaches the catch below.
                DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
                        .appendOptional(DateTimeFormat.forPattern("yyyy-MM-dd").getParser())
                        .toFormatter();
                try {
                    // Joda's toDate gives midnight of that day in the JVM's default time zone.
                    return valueModel.withDateValue(LocalDate.parse(value.toString(), dateFormatter).toDate());
                } catch (IllegalArgumentException e) {
                    log.warn("Unsupported date format: " + value);
                    return valueModel;
                }
            case DATETIME:
                try {
                    // DATETIME values have to arrive as Date objects, and any other class is
                    // logged and dropped.
                    return valueModel.withDateValue((Date) value);
                } catch (ClassCastException e) {
                    log.warn("Unsupported date time format: " + value);
                    return valueModel;
                }
            case FLOAT:
            case AMOUNT:
                // Accepts a comma decimal separator and spaced groups, so "1 234,5" becomes
                // "1234.5", whereas "1,234.5" becomes "1.234.5" and fails.
                String stringValue = value.toString()
                        .replace(",", ".")
                        .replace(" ", "");
                try {
                    return valueModel.withBigDecimalValue(new BigDecimal(stringValue));
                } catch (NumberFormatException e) {
                    log.warn("Unsupported float/amount number: " + value);
                    return valueModel;
                }
            case BOOLEAN:
                // "1" and "0" map directly, and otherwise Boolean.valueOf is true only for "true"
                // in any letter case, so the result is never null.
                if (value.toString().equals("1")) {
                    return valueModel.withBooleanValue(Boolean.TRUE);
                } else if (value.toString().equals("0")) {
                    return valueModel.withBooleanValue(Boolean.FALSE);
                } else {
                    return valueModel.withBooleanValue(Boolean.valueOf(value.toString()));
                }
            // Reached only by VariableType constants that none of the cases above list.
            default:
                throw new IllegalArgumentException("Unsupported variable type " + type);
        }
    }

    // Keys are checked in the fixed order text, integer, bigDecimal, date, boolean, and the first
    // one present decides the field. An empty object gives an all-null model, while an object
    // holding only other keys throws.
    public static ValueModel fromJsonObject(JsonObject jsonObject) {
        ValueModel valueModel = new ValueModel();
        if (jsonObject.isEmpty()) {
            return valueModel;
        }

        if (jsonObject.containsKey("text")) {
            // read the unescaped content of the JSON string; JSON null gives a null text
            String textValue = jsonObject.isNull("text") ? null : jsonObject.getString("text");
            return valueModel.withTextValue(textValue);
        } else if (jsonObject.containsKey("integer")) {
            // toString returns the JSON text, so a number 42 parses to 42, but a quoted string
            // keeps its quotes and throws NumberFormatException.
            return valueModel.withIntegerValue(Integer.parseInt(jsonObject.get("integer").toString()));
        } else if (jsonObject.containsKey("bigDecimal")) {
            String bigDecimalValue = jsonObject.get("bigDecimal").toString()
                    .replace(",", ".")
                    .replace(" ", "");
            return valueModel.withBigDecimalValue(new BigDecimal(bigDecimalValue));
        } else if (jsonObject.containsKey("date")) {
            // The date is read as a count of milliseconds since the epoch.
            return valueModel.withDateValue(new Date(Long.parseLong(jsonObject.get("date").toString())));
        } else if (jsonObject.containsKey("boolean")) {
            // A JSON true gives true, and false, null or any other literal gives false.
            return valueModel.withBooleanValue(Boolean.valueOf(jsonObject.get("boolean").toString()));
        } else {
            throw new IllegalArgumentException("Unsupported variable type " + jsonObject);
        }
    }
}
