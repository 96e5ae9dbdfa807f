/*
 * Each constant carries a function that reads one field of a UserReplacementInfo, so callers can
 * choose login or full name by constant and compare or substitute values of that kind.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import com.valdador.pwfl.workflow.activity.transfer.replacement.UserReplacementInfo;

import java.util.function.Function;

import lombok.AllArgsConstructor;

/**
 * Enum przechowujący metody przekształcające UserReplacementInfo do Stringa
 *
 */
@AllArgsConstructor
public enum UserInfoType {
	LOGIN(UserReplacementInfo::getUsername), FULLNAME(UserReplacementInfo::getFullName);

	private Function<UserReplacementInfo, String> replacementDataExtractor;

	public String extract(UserReplacementInfo info) {
		return replacementDataExtractor.apply(info);
	}
}
