/*
 * Immutable holder of three name-keyed maps for advanced search variables: basic types, subtypes
 * and extended types.
 */
package com.valdador.pwfl.search;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AdvanceProcessSearchVariablesTypes {

    Map<String, String> variablesTypes;
    Map<String, String> variablesSubTypes;
    Map<String, String> extendedTypeVariables;

}
