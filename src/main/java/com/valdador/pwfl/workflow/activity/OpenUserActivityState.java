package com.valdador.pwfl.workflow.activity;

/**
 * The state of the activities that the task box lists, as the value its link carries: the open
 * ones, whose engine state names begin with it.
 */
public enum OpenUserActivityState {

	OPEN("open");

	private final String value;

	OpenUserActivityState(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
