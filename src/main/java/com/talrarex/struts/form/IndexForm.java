package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * The edit form of an index of a document class or of a link: the index's id, the id of its
 * class or link, its name, description, type and its allowed values (of a list).
 */
@Getter
@Setter
public class IndexForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String indexId;
	private String linkId;
	private String docclassId;
	private String indexName;
	private String indexDescription;
	private String indexType;
	private String indexValue;
}
