package com.valdador.pwfl.indexer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The fields of every indexed model: the run of the indexing that wrote it and when; a model read
 * back from a search also keeps the hit's sort values.
 */
@Getter
@Setter
@NoArgsConstructor
public abstract class AbstractDocumentModel {

	private String indexingId;
	private Date indexingDate;
	@JsonIgnore
	private List<Object> sortValues;

	protected AbstractDocumentModel(String indexingId, Date indexingDate, List<Object> sortValues) {
		this.indexingId = indexingId;
		this.indexingDate = indexingDate;
		this.sortValues = sortValues;
	}
}
