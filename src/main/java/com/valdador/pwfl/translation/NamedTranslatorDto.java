package com.valdador.pwfl.translation;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A translator's name with its messages, by key.
 */
@Getter
@AllArgsConstructor
public class NamedTranslatorDto {

	private final String name;
	private final Map<String, String> messages;
}
