package com.talrarex.util;

/**
 * A search value whose defaults leave nothing to search for: the filter is left out.
 */
public class OmitWhenEmptyException extends Exception {
}
