package com.valdador.pwfl.administration.user;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A transfer that a deactivation hook offers: its id (the key of the chosen user in
 * Deactivation.getExtraTransfers) and its label.
 */
@Getter
@AllArgsConstructor
public class ExtraTransfer {

	private final String id;
	private final String name;
}
