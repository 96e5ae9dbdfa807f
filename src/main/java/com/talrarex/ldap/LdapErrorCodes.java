/*
 * Maps an LDAP error message to a constant by pulling out a code and matching it against each
 * constant's key suffix. The code is first taken after the last "data" up to the next comma, or
 * failing that the next ']'. When "data" is absent, the code is taken between "error code" and the
 * next "-". A code that no key ends with yields UNKNOWN.
 */
package com.talrarex.ldap;

public enum LdapErrorCodes {
	LDAP_525("LDAP_ERROR_CODE_525"),
    LDAP_52e("LDAP_ERROR_CODE_52e"),
    LDAP_530("LDAP_ERROR_CODE_530"),
    LDAP_531("LDAP_ERROR_CODE_531"),
    LDAP_532("LDAP_ERROR_CODE_532"),
    LDAP_533("LDAP_ERROR_CODE_533"),
    LDAP_701("LDAP_ERROR_CODE_701"),
    LDAP_773("LDAP_ERROR_CODE_773"),
    LDAP_775("LDAP_ERROR_CODE_775"),
    LDAP_53("LDAP_ERROR_CODE_53"),
    LDAP_PASSWORD_EXPIRES_SOON("LDAP_PASSWORD_EXPIRES_SOON"),
    UNKNOWN("LDAP_ERROR_CODE_UNKNOWN");

    private String errorMessage;

    LdapErrorCodes(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public static LdapErrorCodes extractCodeFromErrorMessage(final String msg) {
        String code = extractCodeFromString(msg);
        return findErrorCode(code);
    }

    private static String extractCodeFromString(final String msg) {
        String errorCode = extractDetailedCode(msg);
        // "0" signals that there is no detailed code, so a detailed code that is itself "0" also
        // falls back to the general code.
        if (errorCode.equals("0")) {
            errorCode = extractGeneralCode(msg);
        }
        return errorCode;
    }

    private static String extractDetailedCode(final String msg) {
        final int dataIndex = msg.lastIndexOf("data");
        if (dataIndex == -1) {
            return "0";
        }
        // For "... data 52e, v4563]" this points at the space after "data"; the substring starts
        // one past it and yields "52e".
        final int firstIndexOfCode = dataIndex + 4;
        final int lastIndexOfCode = getLastIndexOfDetailedErrorCode(msg, firstIndexOfCode);
        // If neither a comma nor ']' follows "data", lastIndexOfCode is -1 and substring throws
        // StringIndexOutOfBoundsException.
        return msg.substring(firstIndexOfCode + 1, lastIndexOfCode).trim();
    }

    private static int getLastIndexOfDetailedErrorCode(final String msg, final int firstIndexOfCode) {
        int lastIndexOfCode = msg.indexOf(",", firstIndexOfCode);
        if (lastIndexOfCode == -1) {
            lastIndexOfCode = msg.indexOf("]", firstIndexOfCode);
        }
        return lastIndexOfCode;
    }

    private static String extractGeneralCode(final String msg) {
        // For "error code 49 - ..." the substring yields "49", which no key ends with, so the
        // result is UNKNOWN.
        final int firstIndexOfCode = msg.indexOf("error code") + 10;
        final int lastIndexOfCode = msg.indexOf("-", firstIndexOfCode);
        return msg.substring(firstIndexOfCode + 1, lastIndexOfCode).trim();
    }

    /**
     * The first declared constant whose key ends with "_" and the code wins, so declaration order settles
     * overlapping suffixes.
     */
    private static LdapErrorCodes findErrorCode(final String code) {
        for(LdapErrorCodes error : values()) {
            // The leading "_" keeps partial matches out: code "53" matches only LDAP_53, because
            // "LDAP_ERROR_CODE_533" does not end with "_53".
            if (error.getErrorMessage().endsWith("_" + code)) {
                return error;
            }
        }
        return UNKNOWN;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
