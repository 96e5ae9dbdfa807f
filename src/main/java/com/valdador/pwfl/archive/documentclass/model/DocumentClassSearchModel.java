package com.valdador.pwfl.archive.documentclass.model;

import java.util.List;

/**
 * A search in the documents of a class: criteria on its indexes, on the date they were archived,
 * on their owner, and on further fields.
 */
public record DocumentClassSearchModel(List<DocumentSearchVariableSearchModel> indexFilters,
        DocumentSearchVariableSearchModel addToArchiveDate, DocumentSearchVariableSearchModel owner,
        List<DocumentSearchVariableSearchModel> additionalFilters) {
}
