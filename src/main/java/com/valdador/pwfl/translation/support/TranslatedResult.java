/*
 * Lombok-generated holder pairing an entity with its translated name and description, with getters
 * and constructors.
 */
package com.valdador.pwfl.translation.support;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"entity", "translatedName", "translatedDescription"})))
public class TranslatedResult<T> {
	T entity;
	String translatedName;
	String translatedDescription;
}
