package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.util.Date;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.util.Assert;

/**
 * Holds a typed value. The phantom flag marks a value set through setValue that has not yet been
 * confirmed by valueSynchronized.
 */
public class VariableImpl implements Variable {

	private final String	id;
	private final String	name;
	private String	description;
	private final Type<?>			type;
	private final Type<?>			basicType;
	private Object				value;
	private final boolean	array;
	private boolean phantom = false;

	/**
	 * Create a new {@link VariableImpl} with no value.
	 * 
	 * @param id
	 *            Variable's id.
	 * @param name
	 *            Variable's name.
	 * @param type
	 *            Type instance of this {@link VariableImpl}.
	 * @param basicType
	 *            Basic type of this {@link VariableImpl}.
	 */
	public VariableImpl(String id, String name, Type<?> type, Type<?> basicType) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.basicType = basicType;
		this.array = type instanceof ArrayType;
	}

	/**
	 * Create a new {@link VariableImpl} with a value.
	 * 
	 * @param id
	 *            Variable's id.
	 * @param name
	 *            Variable's name.
	 * @param type
	 *            Type instance of this {@link VariableImpl}.
	 * @param basicType
	 *            Basic type of this {@link VariableImpl}.
	 * @param value
	 *            Initial value, null or an instance of the type.
	 */
	public VariableImpl(String id, String name, Type<?> type, Type<?> basicType, Object value) {
		this(id, name, type, basicType);
		// A value that is not an instance of the type makes Assert throw IllegalArgumentException.
		Assert.isTrue(value == null || ((Type) type).isInstance(value), "Variable ["
				+ id + "] value [" + value + "] is not instance of [" + type
				+ "] type");
		this.value = value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue() {
		return (T) value;
	}
	
	@Override
	public void setValue(Object value) {
		
		// Null is replaced by 0, false or 0.0 for scalar INTEGER, BOOLEAN and FLOAT; other types,
		// including arrays, keep null.
		if(value==null){
			if(type==Types.INTEGER){
				value=0l;
			}else if(type==Types.BOOLEAN){
				value=false;
			}else if(type==Types.FLOAT){
				value=0.0;
			}			
		}		
		
		Assert.isTrue(value == null || ((Type) type).isInstance(value),
				"Value [" + value + "] is not instance of [" + type
						+ "] type from Variable [" + id + "]");
		this.value = value;
		// Every set marks the value as phantom, even when the value is unchanged.
		this.phantom = true;
	}

	@Override
	public Object getValueAsBasicType() {
		// Arrays are always returned as one ';'-joined string, whatever the basic type, so the
		// factory's split can read them back.
		if (isArray()) {
			return arrayToDelimitedString((Object[]) this.value);
		}
		if (basicType == Types.STRING) {
			return this.value == null ? null : this.value.toString();

		} else if (basicType == Types.INTEGER) {
			// A null INTEGER or FLOAT reads as 0 or 0.0 here, not as null.
			return this.value == null ? Long.valueOf(0l) : ((Type) type).readAs(this.value,
					Long.class);

		} else if (basicType == Types.FLOAT) {
			return this.value == null ? Double.valueOf(0.0) : ((Type) type).readAs(this.value,
					Double.class);

		} else if (type == Types.DATETIME) {
			return ((Type) type).readAs(this.value, Date.class);
		}
		return value;
	}

	/**
	 * DATE, BOOLEAN and DATETIME are indexed as strings; every other type is indexed as itself.
	 */
	public Type<?> getPmidxType() {
		if (type == Types.DATE || type == Types.BOOLEAN || type == Types.DATETIME)
			return Types.STRING;
		return type;
	}

	public Object getValueAsPmidxType() {
		if (isArray()) {
			Object[] array = (Object[]) this.value;
			if (array == null) {
				return null;
			}
    		Object[] pmidxArray = new Object[array.length];
    
    		for (int i = 0; i < array.length; i++) {
    			pmidxArray[i] = asPmidxType(array[i], ((ArrayType<?>) type).getElementType());
    		}
			return pmidxArray;
		} else {
			return asPmidxType(value, type);
		}
	}

	private static Object asPmidxType(Object value, Type<?> type) {
		if(type == Types.STRING || type == Types.DATE || type == Types.BOOLEAN){
			return value == null ? null : value.toString();
		}else if(type == Types.INTEGER){
			return ((Type) type).readAs(value, Long.class);
		} else if(type == Types.FLOAT){
			return ((Type) type).readAs(value, Double.class);
		} else if(type == Types.DATETIME){			
			if(value == null )
				return null;
			// Seconds are dropped: a value at 12:34:56 is written as "yyyy-MM-dd 12:34". The value
			// must be a LocalDateTime, or the cast throws.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
			LocalDateTime localDateTime =(LocalDateTime)value;
			return localDateTime.toString(formatter);
		}
		
		return value;
	}
	
	public boolean hasPhantomValue(){
		return this.phantom;
	}
	
	public void valueSynchronized(){
		this.phantom = false;
	}

	/**
	 * Helper method to get string from an array.
	 * 
	 * @param array
	 *            Array to transform.
	 * 
	 * @return null if array is null, otherwise string value of elements
	 *         separated by ';'.
	 */
	private String arrayToDelimitedString(Object[] array) {
		if (array == null) {
			return null;
		}
		// Null elements become empty strings: [1, null, 3] gives "1;;3", and an empty array gives
		// "".
		final int lastIndex = array.length - 1;
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			sb.append((array[i] == null) ? "" : array[i]);
			if (i < lastIndex) {
				sb.append(';');
			}
		}
		return sb.toString();
	}

	@Override
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
 
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Type<?> getType() {
		return type;
	}

	public Type<?> getBasicType() {
		return this.basicType;
	}

	@Override
	public boolean isArray() {
		return this.array;
	}

}
