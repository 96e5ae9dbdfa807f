package com.valdador.pwfl.indexer.model;

import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;

import java.util.Map;

/**
 * A model that is indexed in the search server as one document.
 */
public interface AbstractDocument {

	/**
	 * The document to index: its id, its index and this model as its source.
	 */
	ElasticDocumentModel toDocument();

	/**
	 * Mappings of the fields that the index must not map by default, by field path (not a field of the document).
	 */
	@JsonIgnore
	Map<String, Property> getCustomMapping();

	/**
	 * Takes the inner hits of a search that found this document.
	 */
	void processInnerResult(Map<String, InnerHitsResult> innerResult);
}
