/*
 * Declares an empty public class with no fields or methods.
 */
package com.talrarex.util.extension.P0047;

public class DelegationEventImpl {}
