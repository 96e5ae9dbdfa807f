package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.assignment.TransferType;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The user whose activity another user holds, and how it was handed over.
 */
@AllArgsConstructor
@Getter
public class UserActivitySubstitution {

	private String userId;
	private TransferType substitutionType;
}
