package com.valdador.pwfl.database.sequence;

/**
 * Creates the database's sequences.
 */
public interface SequenceService {

	void createSequence(String sequenceName, int startValue, int incrementValue);
}
