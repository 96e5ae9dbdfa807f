/*
 * Decides whether a word is reserved and so unusable. isForbidden lowercases the word and rejects
 * anything starting with "variable_set_". It then checks for an exact match against these
 * constants and, on a live PostgreSQL database outside simulation, against ForbiddenWordsPostgres.
 */
package com.valdador.pwfl.xpdl.util.validation;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.PostgreSQL;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.beans.ConstructorProperties;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum ForbiddenWords implements ForbiddenWord {
	select,
	from,
	as,
	where,
	delete,
	update,
	insert,
	date,
	join,
	uid,
	id,
	processid,
	actionname,
	password,
	templateid,
	docclassid,
	/**
	 * isForbidden matches this one as a prefix, so "variable_set_x" is forbidden too.
	 */
	variable_set_,
	user,
	index,
	check,
	string,
	/**
	 * Java keywords cannot be constant names, so the word is passed explicitly and getWord returns
	 * it.
	 */
	intWord("int"),
	floatWord("float"),
	doubleWord("double"),
	booleanWord("boolean"),
	byteWord("byte"),
	longWord("long"),
	charWord("char"),
	integer,
	number,
	decimal,
	varchar,
	varchar2,
	language,
	and,
    or,
    not,
    with,
    cast,
    like;

	private String word = "";

	public static boolean isForbidden(String word) {
		// Lowercasing lets "SELECT" match select; a null word throws NullPointerException here.
		word = word.toLowerCase();
		if (word.startsWith(variable_set_.toString())) {
			return true;
		}
		return isForbiddenOnSpecificDatabase(word) || matches(word, values());
	}

	private static boolean isForbiddenOnSpecificDatabase(String word) {
		boolean isForbidden = false;
		if (isDatabasePostgres()) {
			isForbidden = matches(word, ForbiddenWordsPostgres.values());
		}
		return isForbidden;
	}

	private static boolean isDatabasePostgres() {
		// During simulation the database is not consulted, so Postgres-only words such as "do" are
		// allowed.
		if (SimulationUtils.isInSimulation()) {
			return false;
		}
		return NativeDatabase.getImplementation() instanceof PostgreSQL;
	}

	private static boolean matches(String word, ForbiddenWord[] values) {
		// Equality is exact, so "selected" or "ids" are not forbidden.
		return Arrays.stream(values).anyMatch(forbiddenWord -> word.equals(forbiddenWord.getWord()));
	}

	/**
	 * Returns the explicit word if one was given, otherwise the constant's name.
	 */
	@Override
	public String getWord() {
		return StringUtils.defaultIfEmpty(word, name());
	}

	ForbiddenWords() {
	}

	@ConstructorProperties("word")
	ForbiddenWords(final String word) {
		this.word = word;
	}

}
