package com.valdador.pwfl.indexer.workflow.process.model;

import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
@AllArgsConstructor
public class ProcessModel extends AbstractDocumentModel implements AbstractDocument {

	@ToString.Include
	ProcessDetails processDetails;
	Map<String, ValueModel> headerVariables;
	List<Map<String, ValueModel>> variableSetVariables;
	/**
	 * Never set by the builder constructor; stays null until processInnerResult fills it from a
	 * search response.
	 */
	@JsonIgnore
	List<Map<String, ValueModel>> variableSetVariablesFiltered;

	@Builder
	public ProcessModel(String indexingId, Date indexingDate, ProcessDetails processDetails, Map<String, ValueModel> headerVariables, List<Map<String, ValueModel>> variableSetVariables) {
		// The superclass always gets an empty list as its third argument here.
		super(indexingId, indexingDate, Collections.emptyList());
		this.processDetails = processDetails;
		this.headerVariables = headerVariables;
		this.variableSetVariables = variableSetVariables;
	}

	@Override
	public ElasticDocumentModel toDocument() {
		// Needs processDetails to be non-null, since every field of the built document comes from
		// it.
		return ElasticDocumentModel.builder()
			.id(processDetails.getProcessId())
			.index(
				ElasticUtils.buildIndexName(IndexPrefix.PROCESS, getProcessDetails().getPackageId(),
					getProcessDetails().getProcessDefId()))
			.document(this)
			.documentVersion(getProcessDetails().getVersion())
			.build();
	}

	@Override
	public Map<String, Property> getCustomMapping() {
		// Keys are dotted field paths; the initiator's userId is mapped as keyword so it matches
		// exactly rather than by analyzed text.
		return ImmutableMap.of(
			"variableSetVariables", NestedProperty.of(nestedBuilder -> nestedBuilder)._toProperty(),
			"processDetails.initiator.userId",
			KeywordProperty.of(keywordBuilder -> keywordBuilder)._toProperty());
	}

	@Override
	public void processInnerResult(Map<String, InnerHitsResult> innerResult) {
		variableSetVariablesFiltered = getVariableSetFromInnerResult(innerResult);
	}

	public static List<Map<String, ValueModel>> getVariableSetFromInnerResult(
		Map<String, InnerHitsResult> innerResult) {
		// The map must hold a "variableSetVariables" entry; without it this is null and the next
		// line throws NullPointerException.
		InnerHitsResult variableSetVariablesResult = innerResult.get("variableSetVariables");
		// Hits without a source are dropped, and each remaining source must be a JSON object or
		// asJsonObject throws.
		List<JsonObject> variableSetVariablesJsonObjects = variableSetVariablesResult.hits().hits().stream()
			.map(Hit::source)
			.filter(Objects::nonNull)
			.map(jsonData -> jsonData.toJson())
			.map(jsonValue -> jsonValue.asJsonObject())
			.collect(Collectors.toList());

		List<Map<String, ValueModel>> variablesList = new ArrayList<>();
		variableSetVariablesJsonObjects.forEach(variableSetVariablesJsonObject -> {
			Map<String, ValueModel> valueModelMap = new HashMap<>();
			// Each top-level key is a variable name whose value must itself be a JSON object; for
			// example {"amount":{...}} yields a map from "amount" to the parsed ValueModel.
			for (Map.Entry<String, JsonValue> entry : variableSetVariablesJsonObject.entrySet()) {
				JsonObject jsonObject = entry.getValue().asJsonObject();
				valueModelMap.put(entry.getKey(), ValueModel.fromJsonObject(jsonObject));
			}
			// One map per hit, in hit order.
			variablesList.add(valueModelMap);
		});
		return variablesList;
	}
}
