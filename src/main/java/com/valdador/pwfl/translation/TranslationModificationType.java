/*
 * Lists the kinds of change made to a translation: add, update and delete.
 */
package com.valdador.pwfl.translation;

public enum TranslationModificationType {
	ADD, UPDATE, DELETE
}
