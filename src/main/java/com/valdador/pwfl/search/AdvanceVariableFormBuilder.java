/*
 * Converts a search form model into the flat AdvanceVariableForm array used by advanced search,
 * plus a separate two-slot array for document extras. buildAdvanceFormVariables fills fixed slots
 * in order: 0–8 from process details, 9–16 from activity details, 17 the process definition id, 18
 * the deadline name and 19 the one-row flag. It then adds one slot per process variable from index
 * 20. Each slot builder picks a form name, a label and a value model, then relies on shared
 * helpers for value, search mode and column flags. Boolean flags become "on" or null.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.process.variables.ProcessVariableService;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@NoArgsConstructor
public class AdvanceVariableFormBuilder {

    /**
     * Looks up the localized labels of the fixed slots by message key.
     */
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Supplies every variable of a process definition, so variables absent from the model can be
     * appended.
     */
    @Autowired
    private ProcessVariableService processVariableService;

    /**
     * Every add uses an explicit index equal to the current list size, so the order of these calls
     * fixes the array layout; adding out of order would throw IndexOutOfBoundsException.
     */
    public AdvanceVariableForm[] buildAdvanceFormVariables(SearchFormModelDto searchFormModelDto) {
        List<AdvanceVariableForm> searchVariables = new ArrayList<AdvanceVariableForm>();

        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = searchFormModelDto.getActivityDetailsSearchModel();
        ProcessDetailsSearchModelDto processDetailsSearchModelDto = searchFormModelDto.getProcessDetailsSearchModel();
        ProcessVariablesSearchModelDto processVariablesSearchModelDto = searchFormModelDto.getProcessVariablesSearchModel();

        // Process details take indexes 0 to 8, one per branch of
        // buildProcessDetailsAdvanceVariableForm.
        for (int i = 0; i <= 8; i++)
            searchVariables.add(i, buildProcessDetailsAdvanceVariableForm(i, processDetailsSearchModelDto));

        // Activity details take 9 to 16; index 17 is reserved for the process definition id, and
        // activity slot 18 is added separately after it.
        for (int i = 9; i <= 16; i++)
            searchVariables.add(i, buildActivityDetailsAdvanceVariableForm(i, activityDetailsSearchModelDto));

        searchVariables.add(17, buildForProcessAdvanceVariableForm(processVariablesSearchModelDto));
        searchVariables.add(18, buildActivityDetailsAdvanceVariableForm(18, activityDetailsSearchModelDto));
        // Slot 19 carries only the one-row display flag of the process-variable section.
        searchVariables.add(19, buildResultsInOneRowVariableForm(processVariablesSearchModelDto.isShowResultsInOneRow()));
        
        String processDefinitionId = processVariablesSearchModelDto.getProcessDefinitionId();
        // Process variables are added only when a definition is selected; with a blank id the
        // array ends at index 19, giving 20 entries.
        if (StringUtils.isNotBlank(processDefinitionId)) {
            // Copying first means appending never changes the list returned by the getter itself.
            List<VariableSearchModelDto> processVariables = new ArrayList<>(processVariablesSearchModelDto.getVariables());
            processVariables.addAll(addNotDisplayedProcessVariablesToSearchFormModel(
                    processVariablesSearchModelDto.getProcessDefinitionId(), processVariables));

            // The caller's model is updated in place, so afterwards it also lists the appended
            // variables.
            processVariablesSearchModelDto.setVariables(processVariables);
                
            // Variables begin right after the fixed slots; for example, three variables land at
            // 20, 21 and 22.
            int processVariablePosition = 20;

            for (VariableSearchModelDto processVariable : processVariables) {
                // Each entry takes the next index, keeping list order: displayed variables first,
                // then the appended ones.
                searchVariables.add(processVariablePosition, buildProcessVariablesAdvanceVariableForm(processVariable));
                processVariablePosition++;
            }
        }

        // Passing an empty typed array lets toArray allocate one of the right size.
        return searchVariables.toArray(new AdvanceVariableForm[0]);
    }

    /**
     * Its label is a literal string rather than a message lookup, and it sets only name, label and
     * value, with no search mode or column flags.
     */
    private AdvanceVariableForm buildResultsInOneRowVariableForm(boolean isShowResultsInOneRow) {
        AdvanceVariableForm resultsInOneRow = new AdvanceVariableForm();
        resultsInOneRow.setName("resultsInOneRow");
        resultsInOneRow.setViewname("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu");
        resultsInOneRow.setValue(resolveCheckboxValue(isShowResultsInOneRow));
        return resultsInOneRow;
    }

    /**
     * Maps slots 0 to 8 to process detail fields. Slot 5 returns early with only a name and label,
     * so it gets no value, type or column flags.
     */
    private AdvanceVariableForm buildProcessDetailsAdvanceVariableForm(int variableNumber,
            ProcessDetailsSearchModelDto processDetailsSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();

        // Set by every branch except slot 5, which returns before it is used.
        ValueSearchModelDto valueSearchModelDto = null;

        if (variableNumber == 0) {
            advanceVariableForm.setName("processType");
            advanceVariableForm.setViewname(messageHelper.getMessage("Typ_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getProcessDefinitionId();
        } else if (variableNumber == 1) {
            advanceVariableForm.setName("procName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getName();
        } else if (variableNumber == 2) {
            advanceVariableForm.setName("procDescr");
            advanceVariableForm.setViewname(messageHelper.getMessage("Opis_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getDescription();
        } else if (variableNumber == 3) {
            advanceVariableForm.setName("procInitiator");
            advanceVariableForm.setViewname(messageHelper.getMessage("Inicjator"));
            valueSearchModelDto = processDetailsSearchModelDto.getInitiator();
        } else if (variableNumber == 4) {
            advanceVariableForm.setName("procStateSelect");
            advanceVariableForm.setViewname(messageHelper.getMessage("Status_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getState();
        } else if (variableNumber == 5) {
            advanceVariableForm.setName("realizationPercent");
            advanceVariableForm.setViewname(messageHelper.getMessage("Procent_realizacji"));
            return advanceVariableForm;
        } else if (variableNumber == 6) {
            advanceVariableForm.setName("procStart");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_rozpoczecia"));
            valueSearchModelDto = processDetailsSearchModelDto.getCreatedDate();
        } else if (variableNumber == 7) {
            advanceVariableForm.setName("procFinish");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_zakonczenia"));
            valueSearchModelDto = processDetailsSearchModelDto.getFinishedDate();
        } else if (variableNumber == 8) {
            advanceVariableForm.setName("processDeadline");
            advanceVariableForm.setViewname(messageHelper.getMessage("Przekroczenie_terminu_w_dn"));
            valueSearchModelDto = processDetailsSearchModelDto.getDeadlineTimeDays();
        }

        // Search mode, type and value are all taken from the chosen value model; a range fills
        // both value and value2.
        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));
        advanceVariableForm.setType(valueSearchModelDto.getType());
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);

        // The extra model holds the column and filter settings and is read without a null check,
        // so every value model passed in must carry one.
        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        // Column visibility here depends on showColumn alone, unlike activity slots, which also
        // count a positioned filter.
        advanceVariableForm.setActive(resolveCheckboxValue(extraValueSearchModelDto.isShowColumn()));
        advanceVariableForm.setShowFilter(resolveCheckboxValue(extraValueSearchModelDto.isShowFilter()));
        advanceVariableForm.setDisableFilter(resolveCheckboxValue(extraValueSearchModelDto.isDisableFilter()));
        advanceVariableForm.setPosition(String.valueOf(extraValueSearchModelDto.getPosition()));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));

        return advanceVariableForm;
    }

    /**
     * Lowercases a non-blank direction, for example "DESC" becomes "desc"; null, empty or blank
     * input comes back unchanged.
     */
    private String buildSortType(String sortDirection) {
        return StringUtils.isNotBlank(sortDirection) ? sortDirection.toLowerCase() : sortDirection;
    }

    /**
     * Maps slots 9 to 14 and 18 to activity fields. Slots 15 and 16 are checkbox-only entries that
     * return early with just a name, label and value.
     */
    private AdvanceVariableForm buildActivityDetailsAdvanceVariableForm(int variableNumber,
            ActivityDetailsSearchModelDto activityDetailsSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        // Assigned by the branch matching the slot number; slots 15 and 16 return before it would
        // be read.
        ValueSearchModelDto valueSearchModelDto = null;

        if (variableNumber == 9) {
            advanceVariableForm.setName("taskName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_zadania"));
            valueSearchModelDto = activityDetailsSearchModelDto.getName();
        } else if (variableNumber == 10) {
            advanceVariableForm.setName("taskStateSelect");
            advanceVariableForm.setViewname(messageHelper.getMessage("Status_zadania"));
            valueSearchModelDto = activityDetailsSearchModelDto.getState();
        } else if (variableNumber == 11) {
            advanceVariableForm.setName("taskUser");
            advanceVariableForm.setViewname(messageHelper.getMessage("Wykonawca"));
            valueSearchModelDto = activityDetailsSearchModelDto.getPerformer();
        } else if (variableNumber == 12) {
            advanceVariableForm.setName("taskStart");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_rozpoczecia"));
            valueSearchModelDto = activityDetailsSearchModelDto.getCreatedDate();
        } else if (variableNumber == 13) {
            advanceVariableForm.setName("taskFinish");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_zakonczenia"));
            valueSearchModelDto = activityDetailsSearchModelDto.getFinishedDate();
        } else if (variableNumber == 14) {
            advanceVariableForm.setName("taskDeadline");
            advanceVariableForm.setViewname(messageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineTimeDays();
        }

        // This checkbox flag alone forms the value, so it needs no search mode, type or column
        // settings.
        if (variableNumber == 15) {
            advanceVariableForm.setName("onlyActiveTask");
            advanceVariableForm.setViewname(messageHelper.getMessage("Tylko_zadania_do_wykonania"));
            advanceVariableForm.setValue(resolveCheckboxValue(activityDetailsSearchModelDto.isOnlyActivitiesToOpen()));
            return advanceVariableForm;
        }

        if (variableNumber == 16) {
            advanceVariableForm.setName("onlyLoggedUserTask");
            advanceVariableForm.setViewname(messageHelper.getMessage("Tylko_moje_zadania"));
            advanceVariableForm.setValue(resolveCheckboxValue(activityDetailsSearchModelDto.isOnlyMyActivities()));
            return advanceVariableForm;
        }
        // Slot 18 has its own test because the first chain stops at 14.
        if (variableNumber == 18) {
            advanceVariableForm.setName("taskDeadlineName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_terminu_ostatecznego"));
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineName();
        }

        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));
        advanceVariableForm.setType(valueSearchModelDto.getType());
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);

        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        // A missing filter position is treated as 999, the cutoff tested just below.
        int filterPosition = extraValueSearchModelDto.getFilterPosition() != null
                ? extraValueSearchModelDto.getFilterPosition()
                : 999;
        // The column is active if it is shown, or if its filter is shown at a real position. For
        // example, showColumn false, showFilter true and filterPosition 3 give "on", while the
        // same flags with no filter position (999) give null.
        String isActive = resolveCheckboxValue(
                extraValueSearchModelDto.isShowColumn() || (extraValueSearchModelDto.isShowFilter() && filterPosition < 999));
        advanceVariableForm.setActive(isActive);
        advanceVariableForm.setShowFilter(resolveCheckboxValue(extraValueSearchModelDto.isShowFilter()));
        advanceVariableForm.setDisableFilter(resolveCheckboxValue(extraValueSearchModelDto.isDisableFilter()));
        advanceVariableForm.setPosition(String.valueOf(extraValueSearchModelDto.getPosition()));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));

        return advanceVariableForm;
    }

    /**
     * Holds the selected process definition id as a plain value under the fixed view name "n_a";
     * it has no search mode or column flags.
     */
    private AdvanceVariableForm buildForProcessAdvanceVariableForm(ProcessVariablesSearchModelDto processVariablesSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        advanceVariableForm.setName("procDefId");
        advanceVariableForm.setViewname("n_a");
        advanceVariableForm.setValue(processVariablesSearchModelDto.getProcessDefinitionId());
        return advanceVariableForm;
    }

    /**
     * Builds one entry per process variable. The variable id becomes the form name and its display
     * name the view name. The value, mode and flags follow the same mapping as the fixed slots.
     */
    private AdvanceVariableForm buildProcessVariablesAdvanceVariableForm(VariableSearchModelDto variableSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        ValueSearchModelDto valueSearchModelDto = variableSearchModelDto.getValue();

        advanceVariableForm.setName(variableSearchModelDto.getId());
        advanceVariableForm.setViewname(variableSearchModelDto.getName());
        advanceVariableForm.setType(valueSearchModelDto.getType());
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);
        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));

        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        advanceVariableForm.setActive(resolveCheckboxValue(extraValueSearchModelDto.isShowColumn()));
        advanceVariableForm.setShowFilter(resolveCheckboxValue(extraValueSearchModelDto.isShowFilter()));
        advanceVariableForm.setDisableFilter(resolveCheckboxValue(extraValueSearchModelDto.isDisableFilter()));
        // A null position stays null instead of becoming text.
        advanceVariableForm.setPosition(Objects.toString(extraValueSearchModelDto.getPosition(), null));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));

        return advanceVariableForm;
    }

    /**
     * Range values go into value and value2. Otherwise a non-blank single value wins over the
     * list, which is joined with ';'; for example, a blank value with values ["a", "b"] gives
     * "a;b".
     */
    private void setAdvanceVariableFormValues(AdvanceVariableForm advanceVariableForm, ValueSearchModelDto valueSearchModelDto) {
        if (valueSearchModelDto.isRangeActive()) {
            advanceVariableForm.setValue(valueSearchModelDto.getFrom());
            advanceVariableForm.setValue2(valueSearchModelDto.getTo());
        } else {
            String value = StringUtils.isNotBlank(valueSearchModelDto.getValue()) ? valueSearchModelDto.getValue()
                    : StringUtils.join(valueSearchModelDto.getValues(), ";");
            advanceVariableForm.setValue(value);
        }
    }

    /**
     * True becomes "on" and false becomes null, so an unset flag carries no value at all.
     */
    private String resolveCheckboxValue(boolean showColumn) {
        return showColumn ? "on" : null;
    }

    /**
     * Uses range mode exactly when the value model has its range active; otherwise single.
     */
    private String resolveSearchMode(ValueSearchModelDto valueSearchModelDto) {
        return valueSearchModelDto.isRangeActive() ? SearchMode.RANGE.toString() : SearchMode.SINGLE.toString();
    }

    /**
     * Returns a fixed two-slot array: index 0 is the documents-preview column and index 1 the
     * documents-attach column. A slot stays null when its model is missing, so callers must expect
     * null entries.
     */
    public AdvanceVariableForm[] buildAdvanceVariableFormExtras(ExtrasSearchModelDto extrasSearchModelDto) {
        AdvanceVariableForm[] extra = new AdvanceVariableForm[2];
        AdvanceVariableForm documentsPreview = null;

        ValueSearchModelDto showAttachedDocuments = extrasSearchModelDto.getShowAttachedDocuments();
        if (showAttachedDocuments != null) {
            // Only visibility and position are copied; the entry gets no label, value or search
            // mode.
            ExtraValueSearchModelDto showAttachedExtras = showAttachedDocuments.getExtraValueSearchModel();
            documentsPreview = new AdvanceVariableForm();
            documentsPreview.setName("process-search-documents-preview");
            documentsPreview.setActive(resolveCheckboxValue(showAttachedExtras.isShowColumn()));
            documentsPreview.setPosition(Objects.toString(showAttachedExtras.getPosition(), null));
        }
        extra[0] = documentsPreview;

        AdvanceVariableForm documentsAttach = null;
        ValueSearchModelDto allowAttachDocuments = extrasSearchModelDto.getAllowAttachDocuments();
        if (allowAttachDocuments != null) {
            ExtraValueSearchModelDto allowAttachExtras = allowAttachDocuments.getExtraValueSearchModel();
            documentsAttach = new AdvanceVariableForm();
            documentsAttach.setName("process-search-documents-attach");
            documentsAttach.setActive(resolveCheckboxValue(allowAttachExtras.isShowColumn()));
            documentsAttach.setPosition(Objects.toString(allowAttachExtras.getPosition(), null));
        }
        extra[1] = documentsAttach;
        return extra;
    }

    /**
     * Returns, as new entries, the definition's variables whose id matches no displayed variable;
     * the given list itself is not changed.
     */
    private List<VariableSearchModelDto> addNotDisplayedProcessVariablesToSearchFormModel(String processDefinitionId,
                                                                                      List<VariableSearchModelDto> displayedProcessVariables) {
        List<SearchFormVariableDefinitionDto> variablesForProcessDefinition =
                processVariableService.getVariablesForProcessDefinition(processDefinitionId);
        List<VariableSearchModelDto> variablesToAdd = new ArrayList<>();

        // Equal sizes are taken to mean every variable is already shown, and the id comparison is
        // skipped; for example, 5 defined and 5 displayed return an empty list.
        if(variablesForProcessDefinition.size() == displayedProcessVariables.size()) {
            return variablesToAdd;
        }

        // A defined variable is kept only if no displayed variable has an equal id.
        variablesForProcessDefinition.stream()
            .filter(variable -> displayedProcessVariables.stream()
                .noneMatch(processVariable -> processVariable.getId().equals(variable.getId())))
            .forEach(variable -> {
                // Appended variables get only the raw type and subtype from the definition; no
                // value, range or list is set here.
                ValueSearchModelDto valueSearchModelDto = new ValueSearchModelDto();
                valueSearchModelDto.setSubType(variable.getRawSubType());
                valueSearchModelDto.setType(variable.getRawType());
                variablesToAdd.add(new VariableSearchModelDto(variable.getId(), variable.getName(), valueSearchModelDto));
        });
        return variablesToAdd;
    }
}
