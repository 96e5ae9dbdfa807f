/*
 * Turns the fixed slots of an advanced-search Struts form array into the process, activity and
 * variable parts of a search form model, and fills in value types on a model that already exists.
 * buildSearchFormModel calls three private builders, and each one reads its own slots: 0 to 8 for
 * the process, 9 to 16 and 18 for the activity, and 17 onward for the variables.
 * populateValueSearchModelDto turns every slot and every variable into a value the same way. The
 * only shared state is the system properties bean, which supplies the form size that bounds the
 * variable loop. buildExtrasSearchModelDto and buildSearchFormModelWithTypeInfo are separate entry
 * points and do not depend on buildSearchFormModel being called first.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 031_pwfl's builder (web/dto/variable/search) in the package that its callers import, over the
 * search DTOs of web.search.model, where they stand.
 * Maps fixed slots of the Struts form array onto the search DTOs. Slots 0–18 are read without null
 * checks, so they must all be present.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SearchFormModelBuilder {

    /**
     * Read only for STRUTS_FORM_SIZE, the exclusive upper bound of the variable slots.
     */
    private final SystemPropertiesBean systemPropertiesBean;

    public SearchFormModelDto buildSearchFormModel(AdvanceVariableForm[] advanceVariableForm) {
        SearchFormModelDto searchFormModelDto = new SearchFormModelDto();

        searchFormModelDto.setActivityDetailsSearchModel(buildActivityDetailsSearchModelDto(advanceVariableForm));
        searchFormModelDto.setProcessDetailsSearchModel(buildProcessDetailsSearchModelDto(advanceVariableForm));
        searchFormModelDto.setProcessVariablesSearchModel(buildProcessVariablesSearchModelDto(advanceVariableForm));

        return searchFormModelDto;
    }

    private ActivityDetailsSearchModelDto buildActivityDetailsSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = new ActivityDetailsSearchModelDto();

        // Slot 17 is skipped here because it holds the process definition of the variables
        // section.
        activityDetailsSearchModelDto.setName(populateValueSearchModelDto(advanceVariableForm[9]));
        activityDetailsSearchModelDto.setState(populateValueSearchModelDto(advanceVariableForm[10]));
        activityDetailsSearchModelDto.setPerformer(populateValueSearchModelDto(advanceVariableForm[11]));
        activityDetailsSearchModelDto.setCreatedDate(populateValueSearchModelDto(advanceVariableForm[12]));
        activityDetailsSearchModelDto.setFinishedDate(populateValueSearchModelDto(advanceVariableForm[13]));
        activityDetailsSearchModelDto.setDeadlineTimeDays(populateValueSearchModelDto(advanceVariableForm[14]));
        // Slots 15 and 16 are checkboxes, so only their value is read, as a boolean.
        activityDetailsSearchModelDto.setOnlyActivitiesToOpen(resolveBooleanValue(advanceVariableForm[15].getValue()));
        activityDetailsSearchModelDto.setOnlyMyActivities(resolveBooleanValue(advanceVariableForm[16].getValue()));
        activityDetailsSearchModelDto.setDeadlineName(populateValueSearchModelDto(advanceVariableForm[18]));

        return activityDetailsSearchModelDto;
    }

    private ProcessDetailsSearchModelDto buildProcessDetailsSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ProcessDetailsSearchModelDto processDetailsSearchModelDto = new ProcessDetailsSearchModelDto();

        processDetailsSearchModelDto.setProcessDefinitionId(populateValueSearchModelDto(advanceVariableForm[0]));
        processDetailsSearchModelDto.setName(populateValueSearchModelDto(advanceVariableForm[1]));
        processDetailsSearchModelDto.setDescription(populateValueSearchModelDto(advanceVariableForm[2]));
        processDetailsSearchModelDto.setInitiator(populateValueSearchModelDto(advanceVariableForm[3]));
        processDetailsSearchModelDto.setState(populateValueSearchModelDto(advanceVariableForm[4]));
        // Slot 5 is read by none of the three builders.
        processDetailsSearchModelDto.setCreatedDate(populateValueSearchModelDto(advanceVariableForm[6]));
        processDetailsSearchModelDto.setFinishedDate(populateValueSearchModelDto(advanceVariableForm[7]));
        processDetailsSearchModelDto.setDeadlineTimeDays(populateValueSearchModelDto(advanceVariableForm[8]));

        return processDetailsSearchModelDto;
    }

    private ProcessVariablesSearchModelDto buildProcessVariablesSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ProcessVariablesSearchModelDto processVariablesSearchModelDto = new ProcessVariablesSearchModelDto();

        // The variables use slot 17 as their process definition, not slot 0. When slot 17 is
        // blank, no variable is read, the list stays empty, and showResultsInOneRow is left unset.
        String processDefinitionId = advanceVariableForm[17].getValue();
        processVariablesSearchModelDto.setProcessDefinitionId(processDefinitionId);

        List<VariableSearchModelDto> variables = new ArrayList<>();

        if (StringUtils.isNotBlank(processDefinitionId)) {
            // Unlike slots 0 to 18, slot 19 is null-checked, so a missing slot means false.
            processVariablesSearchModelDto.setShowResultsInOneRow(advanceVariableForm[19] != null &&
                    resolveBooleanValue(advanceVariableForm[19].getValue()));

            // The array must have at least formSize entries or the loop runs past its end. Null
            // slots are skipped, so gaps are allowed. For example, with a form size of 25 the loop
            // reads slots 20 to 24, and if only 20 and 22 are set it yields two variables.
            Long formSize = systemPropertiesBean.getLong(DefinedSystemParameter.STRUTS_FORM_SIZE);
            for (int i = 20; i < formSize; i++) {
                AdvanceVariableForm variable = advanceVariableForm[i];
                if (variable != null) {
                    variables.add(populateVariableSearchModelDto(variable));
                }
            }
        }

        processVariablesSearchModelDto.setVariables(variables);

        return processVariablesSearchModelDto;
    }

    public ExtrasSearchModelDto buildExtrasSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ExtrasSearchModelDto extrasSearchModelDto = new ExtrasSearchModelDto();
        ValueSearchModelDto showAttachedDocuments = null;
        ValueSearchModelDto allowAttachedDocuments = null;

        // Only slots 0 and 1 are read here, each with a null check, and each means an attachment
        // setting. A null slot leaves that setting null.
        if (advanceVariableForm[0] != null) {
            showAttachedDocuments = populateValueSearchModelDto(advanceVariableForm[0]);
        }
        if (advanceVariableForm[1] != null) {
            allowAttachedDocuments = populateValueSearchModelDto(advanceVariableForm[1]);
        }

        extrasSearchModelDto.setShowAttachedDocuments(showAttachedDocuments);
        extrasSearchModelDto.setAllowAttachDocuments(allowAttachedDocuments);

        return extrasSearchModelDto;
    }

    private ValueSearchModelDto populateValueSearchModelDto(AdvanceVariableForm advanceVariableForm) {
        ValueSearchModelDto valueSearchModelDto = new ValueSearchModelDto();

        // The raw value is kept whole and is also split on ";" for multi-value searches. For
        // example, "a;b" gives the values ["a", "b"]. A blank value leaves values unset.
        String value = advanceVariableForm.getValue();
        valueSearchModelDto.setValue(value);
        if (StringUtils.isNotBlank(value)) {
            valueSearchModelDto.setValues(advanceVariableForm.getValue().split(";"));
        }
        // The first value also serves as the lower bound of a range, and value2 serves as the
        // upper bound.
        valueSearchModelDto.setFrom(value);
        valueSearchModelDto.setTo(advanceVariableForm.getValue2());
        // searchMode must be non-null, since equals is called on it. Range is active only when it
        // matches SearchMode.RANGE's string.
        valueSearchModelDto.setRangeActive(resolveSearchMode(advanceVariableForm.getSearchMode()));

        ExtraValueSearchModelDto extraValueSearchModelDto = new ExtraValueSearchModelDto();

        String position = advanceVariableForm.getPosition();
        // A position that is not numeric makes Integer.valueOf throw NumberFormatException. A null
        // position stays null.
        Integer variableDisplayPosition = position != null ? Integer.valueOf(position) : null;
        extraValueSearchModelDto.setPosition(variableDisplayPosition);
        // The form's upper-case checkbox becomes the ignore-case flag.
        extraValueSearchModelDto.setIgnoreCase(resolveBooleanValue(advanceVariableForm.getUpperCase()));
        extraValueSearchModelDto.setShowColumn(resolveBooleanValue(advanceVariableForm.getActive()));
        extraValueSearchModelDto.setSortDirection(advanceVariableForm.getSortType());
        valueSearchModelDto.setExtraValueSearchModel(extraValueSearchModelDto);

        return valueSearchModelDto;
    }

    private VariableSearchModelDto populateVariableSearchModelDto(AdvanceVariableForm advanceVariableForm) {
        VariableSearchModelDto variableSearchModelDto = new VariableSearchModelDto();

        // The form's name becomes the id. buildSearchFormModelWithTypeInfo later looks up the data
        // field by this id, and FieldsToRetrieveResolver uses it as the document field. viewname
        // becomes the display name.
        variableSearchModelDto.setId(advanceVariableForm.getName());
        variableSearchModelDto.setName(advanceVariableForm.getViewname());
        variableSearchModelDto.setValue(populateValueSearchModelDto(advanceVariableForm));

        return variableSearchModelDto;
    }

    private boolean resolveSearchMode(String searchMode) {
        return searchMode.equals(SearchMode.RANGE.toString());
    }

    private boolean resolveBooleanValue(String value) {
        return StringUtils.isNotBlank(value) && value.equals("on");
    }

    /**
     * A copy of the model in which each value that has no type yet gets the type of its field: the
     * process and activity details by what they hold (a state and a process definition are chosen
     * from a list), a variable by its data field in the process definition (the basic type, and
     * the SUBTYPE extended attribute as subtype), as the advanced search's variable types are read.
     */
    @SneakyThrows
    public SearchFormModelDto buildSearchFormModelWithTypeInfo(SearchFormModelDto searchFormModelDto) {
        // Typing happens on the result of clone(). @SneakyThrows rethrows any checked exception
        // that clone declares, without this method declaring it.
        SearchFormModelDto typed = searchFormModelDto.clone();
        ProcessDetailsSearchModelDto process = typed.getProcessDetailsSearchModel();
        // The process definition and the state are chosen from a list, so they get the LISTBOX
        // subtype. Every other field gets no subtype.
        setType(process.getProcessDefinitionId(), "STRING", "LISTBOX");
        setType(process.getName(), "STRING", null);
        setType(process.getDescription(), "STRING", null);
        setType(process.getInitiator(), "USER_PICKER", null);
        setType(process.getState(), "STRING", "LISTBOX");
        setType(process.getCreatedDate(), "DATETIME", null);
        setType(process.getFinishedDate(), "DATETIME", null);
        setType(process.getDeadlineTimeDays(), "INTEGER", null);
        ActivityDetailsSearchModelDto activity = typed.getActivityDetailsSearchModel();
        setType(activity.getName(), "STRING", null);
        setType(activity.getPerformer(), "USER_PICKER", null);
        setType(activity.getState(), "STRING", "LISTBOX");
        setType(activity.getCreatedDate(), "DATETIME", null);
        setType(activity.getFinishedDate(), "DATETIME", null);
        setType(activity.getDeadlineTimeDays(), "INTEGER", null);
        setType(activity.getDeadlineName(), "STRING", null);

        String processDefinitionId = typed.getProcessVariablesSearchModel().getProcessDefinitionId();
        // A blank process definition id, or one that SharkFunctions cannot resolve, leaves
        // workflowProcess null. In that case no variable gets a type.
        WorkflowProcess workflowProcess = StringUtils.isBlank(processDefinitionId) ? null
                : SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
        for (VariableSearchModelDto variable : typed.getProcessVariablesSearchModel().getVariables()) {
            DataField dataField = workflowProcess == null ? null : workflowProcess.getDataField(variable.getId());
            // Each variable's value must be non-null. A value that already has a type keeps both
            // its type and its subtype, just as setType does for the detail fields.
            if (dataField != null && variable.getValue().getType() == null) {
                ExtendedAttributes attributes = dataField.getExtendedAttributes();
                // The basic type comes from the data field's declared data type. When SUBTYPE is
                // absent, the subtype is explicitly set to null.
                variable.getValue().setType(dataField.getDataType().getDataTypes().getBasicType().getType());
                variable.getValue().setSubType(attributes.containsElement("SUBTYPE")
                        ? attributes.getFirstExtendedAttributeForName("SUBTYPE").getVValue() : null);
            }
        }
        return typed;
    }

    /**
     * Sets the type and the subtype together or not at all. A null value, meaning a field the
     * model lacks, is skipped.
     */
    private void setType(ValueSearchModelDto value, String type, String subType) {
        if (value != null && value.getType() == null) {
            value.setType(type);
            value.setSubType(subType);
        }
    }
}
