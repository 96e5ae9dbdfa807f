/*
 * Three document right kinds: read, modify and delete.
 */
package com.valdador.pwfl.administration.archive;

public enum DocumentRightType {

    READ,
    MODIFY,
    DELETE
}
