/*
 * Turns link-filter search models into search criteria in two forms. The first is a fixed-size
 * array of VariableListForm rows whose first row carries the link id. The second is a plain map
 * from filter name to value string. Both methods build a filter's value the same way: a range, a
 * single value, or several values joined with ";".
 */
package com.valdador.pwfl.archive.links.mapper;

import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentLinkSearchModelMapper {
    private final SystemPropertiesBean systemPropertiesBean;

    public VariableListForm[] getLinkFiltersCriteria(Long id, List<DocumentSearchVariableSearchModel> linkFilters) {
        // The array length comes from the STRUTS_FORM_SIZE system parameter, and every slot is
        // filled with an empty form, so unused rows are blank rather than null.
        VariableListForm[] lines = Arrays.stream(new VariableListForm[systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue()])
                .map(variable -> new VariableListForm())
                .toList().toArray(new VariableListForm[0]);

        VariableListForm linkId = new VariableListForm();
        linkId.setVarName("linkId");
        linkId.setVarValue(String.valueOf(id));
        linkId.setVarType("String");
        // Row 0 always holds the link id, so filters start at row 1. With a form size of 20, at
        // most 19 filters fit before the array index goes out of bounds.
        lines[0] = linkId;
        for (int i = 0; i < linkFilters.size(); i++) {
            DocumentSearchVariableSearchModel indexFilter = linkFilters.get(i);
            VariableListForm linkFilter = new VariableListForm();
            // Range filters put "from" into the first value and "to" into the second. Other
            // filters use the single value if it is not blank, otherwise the list of values joined
            // with ";".
            linkFilter.setSearchMode(indexFilter.value().isRangeActive() ? "range" : "default");
            // Name and ID are both set from the filter's id(), while getFiltersMap keys by name().
            linkFilter.setVarName(indexFilter.id());
            linkFilter.setVarID(indexFilter.id());
            linkFilter.setVarType(indexFilter.value().getType().toLowerCase());
            // "on" marks the column as shown, and null leaves it unshown.
            linkFilter.setVarShow(indexFilter.value().getExtraValueSearchModel().isShowColumn() ? "on" : null);
            linkFilter.setVarOperator(indexFilter.value().getOperation());
            if (indexFilter.value().isRangeActive()) {
                linkFilter.setVarValue(indexFilter.value().getFrom());
                linkFilter.setVarValue2(indexFilter.value().getTo());
            } else {
                if (StringUtils.isNotBlank(indexFilter.value().getValue())) {
                    linkFilter.setVarValue(indexFilter.value().getValue());
                } else {
                    linkFilter.setVarValue(StringUtils.join(indexFilter.value().getValues(), ";"));
                }
            }
            lines[i + 1] = linkFilter;
        }
        return lines;
    }

    public Map<String, Object> getFiltersMap(List<DocumentSearchVariableSearchModel> linkFilters) {
        Map<String, Object> nameValueMap = new HashMap<>();
        for (DocumentSearchVariableSearchModel filter : linkFilters) {
            String name = filter.name();
            String value;

            if (filter.value().isRangeActive()) {
                String from = filter.value().getFrom();
                String to = filter.value().getTo();
                // A missing bound becomes an empty string, so from "1" with no "to" gives "1;".
                value = (from != null ? from : "") + ";" + (to != null ? to : "");
            } else {
                value = filter.value().getValue();
                if (StringUtils.isBlank(value)) {
                    // Commons-lang join returns null when given a null list of values, and such
                    // filters are then skipped by the null check below.
                    value = StringUtils.join(filter.value().getValues(), ";");
                }
            }
            if (name != null && value != null) {
                // Filters that share a name overwrite one another, so the last one in the list
                // wins.
                nameValueMap.put(name, value);
            }
        }
        return nameValueMap;
    }
}
