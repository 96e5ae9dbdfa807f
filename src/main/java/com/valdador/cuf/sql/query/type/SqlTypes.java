package com.valdador.cuf.sql.query.type;

import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * The SQL types of query parameters, each with the Hibernate type that binds it.
 */
public enum SqlTypes {
	STRING(StandardBasicTypes.STRING), INTEGER(StandardBasicTypes.INTEGER), DOUBLE(StandardBasicTypes.DOUBLE),
	/** A list of values, one for each item of a collection, e.g. in (:codes); the items bind by their own types. */
	COLLECTION(null);

	private final Type type;

	SqlTypes(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
