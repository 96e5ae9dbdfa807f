package com.valdador.pwfl.indexer.workflow.activity.model;

import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString(of = {"processDetails", "activityDetails"})
public class ActivityModel extends AbstractDocumentModel implements AbstractDocument {

	ProcessDetails processDetails;
	
	Map<String, ValueModel> headerVariables;
	
	List<Map<String, ValueModel>> variableSetVariables;
	
	// The constructor never sets this field, so it stays null until processInnerResult runs.
	@JsonIgnore
	List<Map<String, ValueModel>> variableSetVariablesFiltered;
	
	ActivityDetails activityDetails;
	
	@Builder
	public ActivityModel(String indexingId, Date indexingDate, ProcessDetails processDetails,
						Map<String, ValueModel> headerVariables, List<Map<String, ValueModel>> variableSetVariables,
						ActivityDetails activityDetails) {
		
		// The superclass always gets an empty list as its third argument here.
		super(indexingId, indexingDate, Collections.emptyList());
		this.processDetails = processDetails;
		this.headerVariables = headerVariables;
		this.variableSetVariables = variableSetVariables;
		this.activityDetails = activityDetails;
	}	
	
	@Override
	public ElasticDocumentModel toDocument() {
		// This throws a NullPointerException if activityDetails or processDetails is null. The
		// activity's version travels with the document.
		return ElasticDocumentModel.builder()
				.id(activityDetails.getActivityId())
				.index(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, 
										  getProcessDetails().getPackageId(),   
										  getProcessDetails().getProcessDefId(),
										  getActivityDetails().getActivityDefId()))
				.document(this)
				.documentVersion(activityDetails.getVersion())
				.build();
	}
	
	@Override
	public Map<String, Property> getCustomMapping(){
		// variableSetVariables is mapped as nested, so the fields of each map in the list match
		// together rather than across maps. The userId paths are keywords, so they match exact
		// values with no text analysis.
		return ImmutableMap.of("variableSetVariables", NestedProperty.of(n -> n)._toProperty(),
							   "processDetails.initiator.userId", KeywordProperty.of(n -> n)._toProperty(),
							   "activityDetails.assignments.userId", KeywordProperty.of(n -> n)._toProperty(),
							   "activityDetails.replacements.userId", KeywordProperty.of(n -> n)._toProperty(),
							   "activityDetails.replacements.delegatedUserId", KeywordProperty.of(n -> n)._toProperty());
	}	
	
	@Override
	public void processInnerResult(Map<String, InnerHitsResult> innerResult) {
		// Each call replaces any earlier filtered list, and ProcessModel does the parsing.
		variableSetVariablesFiltered = ProcessModel.getVariableSetFromInnerResult(innerResult);
	}
}
