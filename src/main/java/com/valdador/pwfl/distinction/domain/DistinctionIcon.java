package com.valdador.pwfl.distinction.domain;

/**
 * The image shown beside a distinguished value.
 */
public record DistinctionIcon(byte[] icon) {
}
