/*
 * Maps the text of an LDAP failure explanation to one of a fixed set of error-code constants,
 * falling back to UNKNOWN. The code is cut out of the text after the last "data" and matched
 * against each constant's message.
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
	// Custom error code
	UNKNOWN("LDAP_ERROR_CODE_UNKNOWN");
	
	private String errorMessage;
	
	LdapErrorCodes(String errorMessage){
		this.errorMessage = errorMessage; 
	}
	
	public static LdapErrorCodes extractCodeFromErrorMessage(String msg){
		String code = extractCodeFromString(msg);
		return findErrorCode(code);
	}
	
	private static String extractCodeFromString(String msg){
		// Example: for "... data 52e, v2580" the index lands just after "data", the substring
		// skips the space and stops at the comma, giving "52e". Without "data", lastIndexOf gives
		// -1, the index becomes 3 and UNKNOWN is returned.
		int firstIndexOfCode = msg.lastIndexOf("data") + 4;
		int lastIndexOfCode = getLastIndexOfErrorCode(msg, firstIndexOfCode);
		if (firstIndexOfCode < 4 || lastIndexOfCode <= firstIndexOfCode + 1) {
			return UNKNOWN.name();
		}
		return msg.substring(firstIndexOfCode + 1, lastIndexOfCode);
	}
	
	private static int getLastIndexOfErrorCode(String msg, int firstIndexOfCode){
		int lastIndexOfCode = msg.indexOf(",", firstIndexOfCode);
		if (lastIndexOfCode == -1){
			lastIndexOfCode = msg.indexOf("]", firstIndexOfCode);
		}
		return lastIndexOfCode;
	}
	
	/**
	 * The first constant in declaration order whose message contains the code wins.
	 */
	private static LdapErrorCodes findErrorCode(String code){
		for (LdapErrorCodes error : values()) {
			if (error.getErrorMessage().contains(code)) {
				return error;
			}
		}
		return UNKNOWN;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	
}
