package com.valdador.pwfl.search.elastic;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.OmitWhenEmptyException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;

/**
 * The parameters with which the results of a search on the search server are converted, all but
 * the results themselves, which the caller adds to the builder.
 */
public interface ElasticResultConverterParametersProvider {

    ElasticResultConverterParameters.ElasticResultConverterParametersBuilder getParameters(SearchFormModelDto searchFormModelDto,
            String sortColumnName, String sortDirection, List<AdvanceVariableForm> alVariableList, boolean isExport, Long viewId,
            boolean acceptManyTasks, String searchId, String source, String userName) throws OmitWhenEmptyException;
}
