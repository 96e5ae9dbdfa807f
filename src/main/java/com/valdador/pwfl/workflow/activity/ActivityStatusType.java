package com.valdador.pwfl.workflow.activity;

/**
 * The status that a user's work on an activity has: PROCESSING while a user has it open (stored
 * as type 1, the one that the process views leave out).
 */
public enum ActivityStatusType {

	PROCESSING(1);

	private final int type;

	ActivityStatusType(int type) {
		this.type = type;
	}

	/**
	 * The status stored under the type; null for a type that none has.
	 */
	public static ActivityStatusType forType(Integer type) {
		for (ActivityStatusType status : values()) {
			if (type != null && status.type == type) {
				return status;
			}
		}
		return null;
	}

	public int getType() {
		return type;
	}

	/**
	 * The status of the type that the text gives (a request's parameter); null for a type that none has.
	 */
	public static ActivityStatusType createActivityStatus(String type) {
		return forType(Integer.valueOf(type.trim()));
	}
}
