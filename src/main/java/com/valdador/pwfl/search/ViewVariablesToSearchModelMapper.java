/*
 * Rebuilds a search form model from a view's stored search-variable rows. Extra rows fill a
 * two-slot extras array, and every other named row goes into a fixed-size array slot: known header
 * fields at fixed positions 0 to 19, process variables in order from 20 upward. When a procDefId
 * row carries a value, the process definition from the Shark package manager supplies each process
 * variable's translated label and basic type. That type also feeds the default search mode. Both
 * arrays are then handed to SearchFormModelBuilder, which produces the DTO.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ViewVariablesToSearchModelMapper {

    private static final Logger log = LoggerFactory.getLogger(ViewVariablesToSearchModelMapper.class);

    private final SearchFormModelBuilder searchFormModelBuilder;
    private final SystemPropertiesBean systemPropertiesBean;

    public SearchFormModelDto map(List<AdvanceSearchVariableTable> searchVariables) {
        // The slot count comes from the STRUTS_FORM_SIZE system parameter. It must be at least 20
        // plus the number of stored non-header variables for every process variable to get a slot.
        AdvanceVariableForm[] searchVariable = new AdvanceVariableForm[systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE).intValue()];
        // Slot 0 holds the documents-preview extra and slot 1 the documents-attach extra; extras
        // with any other name are left out.
        AdvanceVariableForm[] searchExtras = new AdvanceVariableForm[2];
        Map<String, Integer> headersWithPositions = getHeadersWithPositions();

        // Takes the first non-blank value of a row named procDefId. With none, no process
        // definition is loaded, and labels and types stay null.
        Optional<String> processDefinitionId = searchVariables.stream()
                .filter(Objects::nonNull)
                .filter(variable -> StringUtils.isNotBlank(variable.getName()) && variable.getName().equals("procDefId"))
                .map(AdvanceSearchVariableTable::getValue)
                .filter(StringUtils::isNotBlank)
                .findFirst();

        WorkflowProcess wp = null;
        org.enhydra.shark.xpdl.elements.Package pack = null;
        if (processDefinitionId.isPresent()) {
            pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefinitionId.get());
            wp = pack.getWorkflowProcess(processDefinitionId.get());
        }

        // Starts at the last header position so the pre-increment below gives the first process
        // variable slot 20, the next one 21, and so on.
        int processVariablesIndex = 19;
        I18Nxpdl xpdl = new I18Nxpdl();
        for (AdvanceSearchVariableTable advSearchVariable : searchVariables) {
            if (log.isDebugEnabled()) {
                log.debug("Readed from DB:" + advSearchVariable.getName() + ", " + advSearchVariable.getActive() + ", " + advSearchVariable.getValue() + ", " + advSearchVariable.getValue2() + ", " + advSearchVariable.getSortType()
                        + ", " + advSearchVariable.getPosition() + "," + advSearchVariable.getUppercase() + "" + "," + advSearchVariable.getSearchMode());
            }

            if (advSearchVariable.isExtra()) {
                AdvanceVariableForm extra = new AdvanceVariableForm();
                // replace removes every occurrence of the prefix, not only a leading one.
                String extraName = advSearchVariable.getName().replace("extra-", "");
                extra.setActive(advSearchVariable.getActive());
                extra.setName(extraName);
                extra.setPosition(advSearchVariable.getPosition());

                if (extraName.equals("process-search-documents-preview")) {
                    searchExtras[0] = extra;
                } else if(extraName.equals("process-search-documents-attach")) {
                    searchExtras[1] = extra;
                }

            } else {
                String variableName = advSearchVariable.getName();

                if (StringUtils.isNotBlank(variableName)) {
                    // Header names keep their fixed slot, so a later row with the same header name
                    // overwrites an earlier one. For example, procDefId always lands in slot 17,
                    // while a non-header name such as "amount" takes the next free process slot.
                    Integer headerVariablePosition = headersWithPositions.get(variableName);
                    int position = headerVariablePosition != null ? headerVariablePosition : ++processVariablesIndex;
                    AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();

                    String variableType = null;
                    String variableTranslatedName = null;
                    // The label and type are looked up only when the process definition is loaded
                    // and declares a data field of this name. The label comes from the I18Nxpdl
                    // key built from the package, process and field ids.
                    if (wp != null) {
                        DataField dataField = wp.getDataField(variableName);
                        if (dataField != null) {
                            variableTranslatedName = xpdl.getString(XpdlKey.forPackage(pack.getId())
                                    .forProcess(processDefinitionId.get())
                                    .forDataField(variableName).getKey());

                            DataType dtType = dataField.getDataType();
                            variableType = dtType.getDataTypes().getBasicType().getType();
                        }
                    }

                    String value = advSearchVariable.getValue();
                    String value2 = advSearchVariable.getValue2();

                    advanceVariableForm.setName(advSearchVariable.getName());
                    advanceVariableForm.setViewname(variableTranslatedName);
                    advanceVariableForm.setValue(value);
                    advanceVariableForm.setValue2(value2);
                    // The position stored on the row is copied onto the form object, while the
                    // array slot is chosen separately above.
                    advanceVariableForm.setPosition(advSearchVariable.getPosition());
                    advanceVariableForm.setActive(advSearchVariable.getActive());
                    advanceVariableForm.setSortType(advSearchVariable.getSortType());
                    advanceVariableForm.setUpperCase(advSearchVariable.getUppercase());
                    advanceVariableForm.setSearchMode(resolveSearchMode(advSearchVariable.getSearchMode(), variableType, value2));
                    advanceVariableForm.setShowFilter(advSearchVariable.getShowFilter());
                    advanceVariableForm.setDisableFilter(advSearchVariable.getDisableFilter());

                    searchVariable[position] = advanceVariableForm;
                }
            }
        }

        SearchFormModelDto searchFormModelDto = searchFormModelBuilder.buildSearchFormModel(searchVariable);
        ExtrasSearchModelDto extrasSearchModelDto = searchFormModelBuilder.buildExtrasSearchModelDto(searchExtras);
        searchFormModelDto.setExtrasSearchModel(extrasSearchModelDto);

        return searchFormModelDto;
    }

    /**
     * An explicit mode always wins. Without one, an INTEGER or FLOAT type in any case gives RANGE,
     * a non-blank second value gives RANGE, and anything else gives SINGLE. For example, a null
     * mode with type "STRING" and value2 "10" yields RANGE, while a null mode with no type and a
     * blank value2 yields SINGLE.
     */
    private String resolveSearchMode(SearchMode searchMode, String variableType, String value) {
        if (searchMode == null && (StringUtils.equalsIgnoreCase(variableType, "INTEGER") || StringUtils.equalsIgnoreCase(variableType, "FLOAT"))) {
            return SearchMode.RANGE.name();
        } else if (searchMode == null && StringUtils.isNotBlank(value)) {
            return SearchMode.RANGE.name();
        } else if (searchMode == null) {
            return SearchMode.SINGLE.name();
        }
        return searchMode.name();
    }

    /**
     * The twenty header names map to slots 0 to 19, which is why process variables start at 20.
     */
    private Map<String, Integer> getHeadersWithPositions() {
        Map<String, Integer> headersWithPositions = new HashMap<>();
        headersWithPositions.put("processType", 0);
        headersWithPositions.put("procName", 1);
        headersWithPositions.put("procDescr", 2);
        headersWithPositions.put("procInitiator", 3);
        headersWithPositions.put("procStateSelect", 4);
        headersWithPositions.put("realizationPercent", 5);
        headersWithPositions.put("procStart", 6);
        headersWithPositions.put("procFinish", 7);
        headersWithPositions.put("processDeadline", 8);

        headersWithPositions.put("taskName", 9);
        headersWithPositions.put("taskStateSelect", 10);
        headersWithPositions.put("taskUser", 11);
        headersWithPositions.put("taskStart", 12);
        headersWithPositions.put("taskFinish", 13);
        headersWithPositions.put("taskDeadline", 14);

        headersWithPositions.put("onlyActiveTask", 15);
        headersWithPositions.put("onlyLoggedUserTask", 16);
        headersWithPositions.put("procDefId", 17);
        headersWithPositions.put("taskDeadlineName", 18);
        headersWithPositions.put("resultsInOneRow", 19);
        return headersWithPositions;
    }
}
