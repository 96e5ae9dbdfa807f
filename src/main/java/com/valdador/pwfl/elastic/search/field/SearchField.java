/*
 * Exposes only the document field path; the enums' id cannot be reached through this type.
 */
package com.valdador.pwfl.elastic.search.field;

public interface SearchField {

    String getFieldName();
}
