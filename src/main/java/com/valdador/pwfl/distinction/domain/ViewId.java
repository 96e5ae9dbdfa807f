/*
 * Wraps the numeric id of the view a distinction belongs to.
 */
package com.valdador.pwfl.distinction.domain;

public record ViewId(Long id) {
}
