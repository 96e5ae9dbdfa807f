package com.valdador.pwfl.archive.documentclass.model;

/**
 * One criterion of a document search: the index or field it applies to, its name and its value.
 */
public record DocumentSearchVariableSearchModel(String id, String name, DocumentSearchValueSearchModel value) {
}
