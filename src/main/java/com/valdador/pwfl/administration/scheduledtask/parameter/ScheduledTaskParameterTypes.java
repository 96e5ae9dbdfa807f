/*
 * Lists the Java classes a scheduled task parameter may have and maps a class to its constant. The
 * values cover boxed types, String, Joda-Time dates, ComponentFile, and arrays of each of these,
 * along with the primitive types and their arrays, apart from char. The lookup checks for an exact
 * class match, so a boxed type and its primitive map to different constants.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import com.valdador.pwfl.customfile.ComponentFile;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Optional;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public enum ScheduledTaskParameterTypes
{

    // Object types

    STRING(String.class),
    LONG(Long.class),
    INTEGER(Integer.class),
    DOUBLE(Double.class),
    FLOAT(Float.class),
    SHORT(Short.class),
    BYTE(Byte.class),
    BOOLEAN(Boolean.class),
    LOCAL_DATE(LocalDate.class),
    LOCAL_DATE_TIME(LocalDateTime.class),
    COMPONENT_FILE(ComponentFile.class),

    // Object type arrays

    STRING_ARRAY(String[].class),
    LONG_ARRAY(Long[].class),
    INTEGER_ARRAY(Integer[].class),
    DOUBLE_ARRAY(Double[].class),
    FLOAT_ARRAY(Float[].class),
    SHORT_ARRAY(Short[].class),
    BYTE_ARRAY(Byte[].class),
    BOOLEAN_ARRAY(Boolean[].class),
    LOCAL_DATE_ARRAY(LocalDate[].class),
    LOCAL_DATE_TIME_ARRAY(LocalDateTime[].class),
    COMPONENT_FILE_ARRAY(ComponentFile[].class),

    // Primitive types

    LONG_PRIMITIVE(long.class),
    /**
     * int.class maps here while Integer.class maps to INTEGER, since findByClass matches classes
     * exactly.
     */
    INT_PRIMITIVE(int.class),
    DOUBLE_PRIMITIVE(double.class),
    FLOAT_PRIMITIVE(float.class),
    SHORT_PRIMITIVE(short.class),
    BYTE_PRIMITIVE(byte.class),
    BOOLEAN_PRIMITIVE(boolean.class),

    // Primitive types arrays

    LONG_PRIMITIVE_ARRAY(long[].class),
    INT_PRIMITIVE_ARRAY(int[].class),
    DOUBLE_PRIMITIVE_ARRAY(double[].class),
    FLOAT_PRIMITIVE_ARRAY(float[].class),
    SHORT_PRIMITIVE_ARRAY(short[].class),
    BYTE_PRIMITIVE_ARRAY(byte[].class),
    BOOLEAN_PRIMITIVE_ARRAY(boolean[].class);

    /**
     * The class a parameter of this type is declared with, compared by equals in findByClass.
     */
    private final Class<?> representationClass;

    /**
     * Scans the constants in declaration order; each class appears only once, so at most one can
     * match. A class not listed, such as char.class, java.time.LocalDate.class or null, gives an
     * empty Optional.
     */
    public static Optional<ScheduledTaskParameterTypes> findByClass(Class<?> clazz)
    {
        return Arrays.stream(values())
                .filter(type -> type.getRepresentationClass().equals(clazz))
                .findFirst();
    }

    @ConstructorProperties("representationClass")
    ScheduledTaskParameterTypes(Class<?> representationClass)
    {
        this.representationClass = representationClass;
    }

    public Class<?> getRepresentationClass()
    {
        return representationClass;
    }

}
