/*
 * Carries one document bound for Elasticsearch with its id, target index and version, built
 * through Lombok's builder or constructors.
 */
package com.valdador.pwfl.indexer.client.model;

import com.valdador.pwfl.indexer.model.AbstractDocumentModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor @NoArgsConstructor
@Builder
public class ElasticDocumentModel {
    String id;
    String index;
    Long documentVersion;
    AbstractDocumentModel document;
}
