package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

/**
 * A data chooser of a form field, named by its class in the field's declaration: it returns one
 * page of records (column to value) that match the criteria, and the count of all of them.
 * The criteria hold the text typed in the field under GetDataChooserContentServlet_parameter_query.
 */
public interface DataChooser {

	List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys);

	int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys);
}
