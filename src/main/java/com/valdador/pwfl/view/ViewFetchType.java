package com.valdador.pwfl.view;

/**
 * Which saved views a listing takes: the private ones, the public ones, or all.
 */
public enum ViewFetchType {
	PRIVATE, PUBLIC, ALL
}
