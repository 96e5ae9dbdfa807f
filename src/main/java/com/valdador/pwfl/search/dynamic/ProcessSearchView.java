package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Class representing process advanced dynamic view.
 * It holds the process definition id, the view type and the <code>SearchFormModelDto</code> built for that process
 * definition from the advanced dynamic view definitions of providers that
 * implement @see {@link com.valdador.pwfl.search.dynamic.definition.DynamicViewDefinitionProvider}.
 *
 */
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processDefinitionId", "type", "searchFormModelDto"})))
public class ProcessSearchView {

    // Field order sets the parameter order of the generated constructor, which must match the
    // names listed in @ConstructorProperties above.
    private String processDefinitionId;
    private ProcessSearchViewType type;
    private SearchFormModelDto searchFormModelDto;
}
