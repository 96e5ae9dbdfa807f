/*
 * Chooses which field of a user's replacement info is written, as each constant holds a getter
 * reference.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import com.valdador.pwfl.workflow.activity.transfer.replacement.UserReplacementInfo;

import java.util.function.Function;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum UserInfoType {

    LOGIN(UserReplacementInfo::getUsername),
    FULLNAME(UserReplacementInfo::getFullName);

    private Function<UserReplacementInfo, String> replacementDataExtractor;

    /**
     * Returns what the chosen getter gives for source, so a null source throws
     * NullPointerException.
     */
    public String extract(UserReplacementInfo source) {
        return replacementDataExtractor.apply(source);
    }

}
