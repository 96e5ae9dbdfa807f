/*
 * Holds words forbidden only on PostgreSQL, which ForbiddenWords consults; "do" is given
 * explicitly because it is a Java keyword.
 */
package com.valdador.pwfl.xpdl.util.validation;

import java.beans.ConstructorProperties;

import org.apache.commons.lang3.StringUtils;

public enum ForbiddenWordsPostgres implements ForbiddenWord {
	doWord("do");

	private String word = "";

	@Override
	public String getWord() {
		return StringUtils.defaultIfEmpty(word, name());
	}

	@ConstructorProperties("word")
	ForbiddenWordsPostgres(final String word) {
		this.word = word;
	}
}
