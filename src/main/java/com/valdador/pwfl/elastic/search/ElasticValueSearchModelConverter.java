/*
 * Converts a search form DTO into an ElasticSearchModel of per-field criteria, sorters and fields
 * to return. The entry point fromSearchModel first enriches the form with type information. It
 * then builds activity, process and variable criteria through fromActivity, fromProcess and
 * fromVariables. Those feed buildElasticValueSearchModel, then buildStateTerms or
 * resolveTermWithSpaces, then buildSingleTerm and prepareSearchValue, which produce positive and
 * negated terms per index field. Field names are derived from value types: exact text matching
 * moves to a ".keyword" sub-field, variables map to typed sub-fields, and array variables go to a
 * nested path. Process definition ids are widened with their subprocess ids and can be narrowed to
 * the ids the user may see; the user id cache is a static field shared by every instance.
 */
package com.valdador.pwfl.elastic.search;

import com.talrarex.util.CoreTools;
import com.talrarex.util.OmitWhenEmptyException;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.elastic.search.field.ActivityField;
import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchOperator;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSingleTerm;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.elastic.search.model.ElasticSearchType;
import com.valdador.pwfl.elastic.search.model.ElasticValueSearchModel;
import com.valdador.pwfl.search.AdvanceProcessSearchHelper;
import com.valdador.pwfl.search.FieldsToRetrieveResolver;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.xpdl.PlusworkflowXmlInterface;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ElasticValueSearchModelConverter {

    /**
     * Selects how resolveStateType maps a search value to state names; a null StateType leaves the
     * value unchanged.
     */
    public enum StateType {
        PROCESS_STATE,
        ACTIVITY_STATE
    }

    /**
     * Sub-field suffix used for exact matching and sorting. buildElasticValueSearchModel checks
     * for it so the suffix is never appended twice.
     */
    private static final String KEYWORD = ".keyword";

    /**
     * Static, so the cache written by the autowired constructor is seen by every instance,
     * including ones built with the other constructors. The two lookup methods return null while
     * it is unset.
     */
    private static UserIdCache userIdCache;

    @Autowired
    private AdvanceProcessSearchHelper advanceProcessSearchHelper;
    @Autowired
    private FieldsToRetrieveResolver fieldsToRetrieveResolver;
    @Autowired
    private SystemPropertiesBean systemProperties;
    @Autowired
    private SearchFormModelBuilder searchFormModelBuilder;

    /**
     * Leaves all injected fields null; the static cache keeps whatever value was last written.
     */
    public ElasticValueSearchModelConverter() {
    }

    /**
     * Sets only the system properties; the search helper, resolver and form builder stay null.
     */
    public ElasticValueSearchModelConverter(SystemPropertiesBean systemProperties) {
        this.systemProperties = systemProperties;

    }

    /**
     * Writes the shared static cache, so the most recent instance built this way decides the cache
     * used by all instances.
     */
    @Autowired
    public ElasticValueSearchModelConverter(UserIdCache userIdCache) {
        ElasticValueSearchModelConverter.userIdCache = userIdCache;
    }

    /**
     * Overload without rights checking: a null authorized list makes filterAuthorizedProcesses
     * return immediately.
     */
    public ElasticSearchModel fromSearchModel(SearchFormModelDto searchFormModelDto, String viewResultSortVariable, String viewResultSortOrder) throws OmitWhenEmptyException {
        return fromSearchModel(searchFormModelDto, viewResultSortVariable, viewResultSortOrder, false, null);
    }

    /**
     * Reads the global exact-search flag, the logged user and the request locale once, then passes
     * them to every builder. Each builder drops criteria that have no value, so an empty form
     * yields only the fixed activity criteria, the default sorter and the response fields.
     */
    public ElasticSearchModel fromSearchModel(SearchFormModelDto searchFormModelDto, String viewResultSortVariable, String viewResultSortOrder,
                                              boolean checkRightsToProcesses, List<String> authorizedProcessDefIds)
            throws OmitWhenEmptyException {
        // In global exact mode, isExactQuery returns false for every value, and text criteria move
        // to keyword fields without wildcards.
        boolean exactSearch = systemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
        String userName = SessionUtils.getLoggedUserNameOrUnknown();
        Locale locale = LocaleContextHolder.getLocale();

        // Everything below reads the typed copy except variablesFields, which is resolved from the
        // variables of the original DTO.
        SearchFormModelDto searchFormModelDtoWithType = searchFormModelBuilder.buildSearchFormModelWithTypeInfo(searchFormModelDto);
        // These variable fields are passed on to the subflow lookup when process definition ids
        // are expanded.
        List<String> variablesFields = fieldsToRetrieveResolver.resolveVariablesFields(searchFormModelDto.getProcessVariablesSearchModel().getVariables());
        return ElasticSearchModel.builder()
                .activity(fromActivity(searchFormModelDtoWithType.getActivityDetailsSearchModel(), exactSearch, locale, userName))
                .process(fromProcess(searchFormModelDtoWithType, exactSearch, locale, userName, checkRightsToProcesses, authorizedProcessDefIds, variablesFields))
                .variables(fromVariables(searchFormModelDtoWithType.getProcessVariablesSearchModel().getVariables(), exactSearch, userName))
                .sorters(buildSorters(searchFormModelDtoWithType, viewResultSortVariable, viewResultSortOrder, locale))
                .isActivitySearch(advanceProcessSearchHelper.isActivitySearch(searchFormModelDtoWithType))
                .responseFields(fieldsToRetrieveResolver.resolveFields(searchFormModelDtoWithType)).build();
    }

    /**
     * Builds the process criteria: a definition id criterion widened by subprocess ids and
     * filtered by rights, then name, description, initiator, state and the three dates. Null
     * results for empty inputs are discarded by addToModel, so the list holds only criteria that
     * were filled in.
     */
    private List<ElasticValueSearchModel> fromProcess(SearchFormModelDto searchFormModelDto, boolean exactSearch, Locale locale,
                                                      String userName, boolean checkRightsToProcesses,
                                                      List<String> authorizedProcessDefIds, List<String> variablesFields)
            throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        ProcessDetailsSearchModelDto processDetailsSearchModelDto = searchFormModelDto.getProcessDetailsSearchModel();
        String processDefinitionId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
        PlusworkflowXmlInterface xmlInterface = XpdlPackageManager.getInstance().getXmlInterface();
        // A definition id from the variables section takes precedence; in that case the ids chosen
        // in the process details section are not used for this criterion.
        if (StringUtils.isNotBlank(processDefinitionId)) {
            ValueSearchModelDto processDefinitionIdValueModel = addSubprocessToProcessDefId(processDefinitionId, xmlInterface, variablesFields);
            filterAuthorizedProcesses(checkRightsToProcesses, processDefinitionIdValueModel, authorizedProcessDefIds);
            // onlyExactField is true, so definition ids are matched as whole values, never wrapped
            // in wildcards.
            addToModel(models, buildElasticValueSearchModel(ProcessField.PROCESS_DEF_ID.getFieldName(), processDefinitionIdValueModel, null, false, true, exactSearch, userName, false));
        } else {
            ValueSearchModelDto processDefModel = addSubprocessesToProcessDefIds(processDetailsSearchModelDto.getProcessDefinitionId(), xmlInterface, variablesFields);
            filterAuthorizedProcesses(checkRightsToProcesses, processDefModel, authorizedProcessDefIds);
            addToModel(models, buildElasticValueSearchModel(ProcessField.PROCESS_DEF_ID.getFieldName(), processDefModel, null, false, true, exactSearch, userName, false));
        }
        // The name is searched on the sub-field for the locale language (locale "de" gives the
        // name field plus ".de"); the description is searched on its ".key" sub-field.
        addToModel(models, buildElasticValueSearchModel(resolveLanguageField(ProcessField.NAME.getFieldName(), locale), processDetailsSearchModelDto.getName(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(resolveKeyLanguageField(ProcessField.DESCRIPTION.getFieldName()), processDetailsSearchModelDto.getDescription(), null, false, false, exactSearch, userName, false));
        // The initiator can produce up to two criteria, one on user ids and one on user names.
        addListToModel(models, buildUserPickerElasticSearchValues(ProcessField.INITIATOR.getFieldName(), processDetailsSearchModelDto.getInitiator(), userName, exactSearch));
        // PROCESS_STATE lets a value such as "closed%" expand into the three closed process
        // states.
        addToModel(models, buildElasticValueSearchModel(ProcessField.STATE.getFieldName(), processDetailsSearchModelDto.getState(), StateType.PROCESS_STATE, false, true, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ProcessField.CREATED_DATE.getFieldName(), processDetailsSearchModelDto.getCreatedDate(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ProcessField.END_DATE.getFieldName(), processDetailsSearchModelDto.getFinishedDate(), null, false, false, exactSearch, userName, false));
        // deadline=true makes the value a number of days, turns it into an epoch-millisecond
        // cut-off and swaps GT with LT.
        addToModel(models, buildElasticValueSearchModel(ProcessField.DEADLINE_DATE.getFieldName(), processDetailsSearchModelDto.getDeadlineTimeDays(), null, true, false, exactSearch, userName, false));
        return models;
    }

    /**
     * Builds a new value model for one definition id plus its subflows. For id "P1" with subflows
     * {"S1","S2"}, the values are [P1, S1, S2] with type LISTBOX; with no subflows, the value is
     * "P1" with type STRING. The parent id is always first, and subflows follow in set iteration
     * order.
     */
    public ValueSearchModelDto addSubprocessToProcessDefId(String processDefinitionId, PlusworkflowXmlInterface xmlInterface, List<String> variablesFields) {
        Set<String> subflows = xmlInterface.getSubflowsForProcess(processDefinitionId, variablesFields);
        ValueSearchModelDto processDefinitionIdValueModel = new ValueSearchModelDto();

        ExtraValueSearchModelDto extraValueSearchModelDto = new ExtraValueSearchModelDto();
        extraValueSearchModelDto.setShowColumn(true);
        // Case sensitive here; case-insensitive matching can still come from the system property
        // checked in buildElasticValueSearchModel.
        extraValueSearchModelDto.setIgnoreCase(false);
        // Position in sorter
        extraValueSearchModelDto.setPosition(999);
        extraValueSearchModelDto.setSortDirection("ASC");
        processDefinitionIdValueModel.setExtraValueSearchModel(extraValueSearchModelDto);

        if (subflows.isEmpty()) {
            processDefinitionIdValueModel.setValue(processDefinitionId);
            processDefinitionIdValueModel.setType("STRING");
        } else {

            List<String> processAndSubprocessesDefs = new ArrayList<>();
            processAndSubprocessesDefs.add(processDefinitionId);
            processAndSubprocessesDefs.addAll(subflows);

            processDefinitionIdValueModel.setValues(processAndSubprocessesDefs.toArray(new String[0]));
            processDefinitionIdValueModel.setType("LISTBOX");

        }
        return processDefinitionIdValueModel;
    }

    /**
     * Changes the given DTO and returns it. With no value and no values, it returns untouched.
     * Otherwise each selected id is followed by its subflows, so values [A,B] with A having
     * subflow A1 become values [A, A1, B] and the single value is cleared.
     */
    public ValueSearchModelDto addSubprocessesToProcessDefIds(ValueSearchModelDto processDefIdsModel, PlusworkflowXmlInterface xmlInterface, List<String> variablesFields) {
        List<String> allProcessDefIds = new ArrayList<>();
        List<String> processDefIds = new ArrayList<>();
        if (Objects.isNull(processDefIdsModel.getValues()) && StringUtils.isEmpty(processDefIdsModel.getValue())) {
            return processDefIdsModel;
        } else if (Objects.isNull(processDefIdsModel.getValues())) {
            processDefIds.add(processDefIdsModel.getValue());
        } else {
            // Arrays.asList gives a fixed-size view; it is only iterated here.
            processDefIds = Arrays.asList(processDefIdsModel.getValues());
        }

        for (String processDefId : processDefIds) {
            allProcessDefIds.add(processDefId);
            Set<String> subflows = xmlInterface.getSubflowsForProcess(processDefId, variablesFields);
            if (!subflows.isEmpty()) {
                allProcessDefIds.addAll(subflows);
            }
        }
        // A size of one means a single id with no subflows. The model keeps its original shape,
        // whether a single value or a one-element array.
        if (allProcessDefIds.size() == 1) {
            return processDefIdsModel;
        } else {
            // The single value is cleared so that readers of this DTO use the array.
            processDefIdsModel.setValue("");
            processDefIdsModel.setValues(allProcessDefIds.toArray(new String[0]));
        }
        return processDefIdsModel;
    }

    @SneakyThrows
    public void filterAuthorizedProcesses(boolean checkRightsToProcesses, ValueSearchModelDto processDefIdsModel, List<String> authorizedProcessDefIds) {
        if (!checkRightsToProcesses || Objects.isNull(authorizedProcessDefIds)) {
            return;
        }
        // Captured before the empty-selection branch below changes the model. After that branch
        // fills in the authorized ids, this list is still empty and the value is "", so neither
        // check below throws.
        List<String> processDefIdsFromModel = Objects.nonNull(processDefIdsModel.getValues()) ? Arrays.asList(processDefIdsModel.getValues()) :
                Collections.emptyList();

        // if user not entered processDefIds to search
        if (StringUtils.isEmpty(processDefIdsModel.getValue()) && processDefIdsFromModel.isEmpty()) {
            processDefIdsModel.setValue("");
            processDefIdsModel.setValues(authorizedProcessDefIds.toArray(new String[0]));
            // end - user not entered processDefIds to search
        }

        // Example: values [A,B,C] with authorized [B,C,D] become values [B,C] and the value is
        // cleared; values [A] alone throws.
        if (!processDefIdsFromModel.isEmpty()) {
            List<String> filteredProcessDefIds = new ArrayList<>();
            processDefIdsFromModel.forEach(processDefIdFromModel -> {
                if (authorizedProcessDefIds.contains(processDefIdFromModel)) {
                    filteredProcessDefIds.add(processDefIdFromModel);
                }
            });
            if (filteredProcessDefIds.isEmpty()) {
                throw new NoPermissionToProcessException("Searching for a process definition without privileges");
            }
            processDefIdsModel.setValue("");
            processDefIdsModel.setValues(filteredProcessDefIds.toArray(new String[0]));
        } else if (StringUtils.isNotEmpty(processDefIdsModel.getValue()) && !authorizedProcessDefIds.contains(processDefIdsModel.getValue())) {
            throw new NoPermissionToProcessException("Searching for a process definition without privileges");
        }
    }

    /**
     * Builds the activity criteria. The name is searched twice with joinWithOr=true, once on the
     * ".key" sub-field and once on the locale-language sub-field. The only-my-activities and
     * only-to-open flags add fixed criteria, and the empty-performer criterion is appended on
     * every call.
     */
    private List<ElasticValueSearchModel> fromActivity(ActivityDetailsSearchModelDto activityDetailsSearchModel, boolean exactSearch, Locale locale,
                                                       String userName) throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        addToModel(models, buildElasticValueSearchModel(resolveKeyLanguageField(ActivityField.NAME.getFieldName()), activityDetailsSearchModel.getName(), null, false, false, exactSearch, userName, true));
        addToModel(models, buildElasticValueSearchModel(resolveLanguageField(ActivityField.NAME.getFieldName(), locale), activityDetailsSearchModel.getName(), null, false, false, exactSearch, userName, true));
        // ACTIVITY_STATE lets a value containing "open%" expand into the running, not-started and
        // suspended states.
        addToModel(models, buildElasticValueSearchModel(ActivityField.STATE.getFieldName(), activityDetailsSearchModel.getState(), StateType.ACTIVITY_STATE, false, true, exactSearch, userName, false));

        // When only the user's own activities are wanted, the performer picker is ignored; the
        // performer id criterion added below takes its place.
        if (!activityDetailsSearchModel.isOnlyMyActivities()) {
            addListToModel(models, buildUserPickerElasticSearchValues(ActivityField.PERFORMER.getFieldName(), activityDetailsSearchModel.getPerformer(), userName, exactSearch));
        }
        addToModel(models, buildElasticValueSearchModel(ActivityField.ACTIVATED_DATE.getFieldName(), activityDetailsSearchModel.getCreatedDate(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ActivityField.END_DATE.getFieldName(), activityDetailsSearchModel.getFinishedDate(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ActivityField.DEADLINE_DATE.getFieldName(), activityDetailsSearchModel.getDeadlineTimeDays(), null, true, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ActivityField.DEADLINE_NAME.getFieldName(), activityDetailsSearchModel.getDeadlineName(), null, false, false, exactSearch, userName, false));

        if (activityDetailsSearchModel.isOnlyMyActivities()) {
            addToModel(models, prepareOnlyMyTasksSearchModel(userName, exactSearch));
        }
        if (activityDetailsSearchModel.isOnlyActivitiesToOpen()) {
            addToModel(models, prepareOnlyTasksToOpenSearchModel(exactSearch, userName));
        }

        // Built from "!*_*" on an exact field, which buildSingleTerm turns into a negated
        // REGEXP_EXISTS term placed in the negated list.
        addToModel(models, prepareEmptyPerformerSearchModel(userName, exactSearch));
        return models;
    }

    /**
     * Builds one criterion per typed variable. Array variables target the nested set. Numeric,
     * date and boolean types get onlyExactField=true, so their values are not wrapped in
     * wildcards.
     */
    private List<ElasticValueSearchModel> fromVariables(List<VariableSearchModelDto> variables, boolean exactSearch, String userName) throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        for (VariableSearchModelDto variable : variables) {
            // The if has no braces and guards the whole addToModel statement; variables with a
            // null type are skipped.
            if (variable.getValue().getType() != null)
                addToModel(models, buildElasticValueSearchModel(resolveVariableId(variable.getId(), variable.getValue(), false), variable.getValue(), null, false,
                        resolveOnlyExactField(variable.getValue().getType(), variable.getValue().getSubType()),
                        exactSearch, userName, false));
        }
        return models;
    }

    /**
     * Array variables use their subtype and the nested "variableSetVariables" prefix; others use
     * their type under "headerVariables". Example: non-array id "total" of type AMOUNT gives
     * "headerVariables.total.bigDecimal". An array STRING variable "tags" gives
     * "variableSetVariables.tags.text", or "variableSetVariables.tags.text.keyword" when sorting.
     */
    public String resolveVariableId(String id, ValueSearchModelDto value, boolean sorting) {
        if (value.isArray()) {
            return resolveVariableType("variableSetVariables." + id, value.getSubType(), sorting);
        } else {
            return resolveVariableType("headerVariables." + id, value.getType(), sorting);
        }
    }

    /**
     * Unlisted types fall back to the text sub-field. Only text fields change when sorting,
     * because sorting needs the keyword variant.
     */
    public String resolveVariableType(String id, String type, boolean sorting) {
        switch (type) {
            case "INTEGER":
                return id + ".integer";
            case "DATE":
            case "DATETIME":
                return id + ".date";
            case "FLOAT":
            case "AMOUNT":
                return id + ".bigDecimal";
            case "BOOLEAN":
                return id + ".boolean";
            case "STRING":
            default:
                return sorting ? id + ".text.keyword" : id + ".text";
        }
    }

    /**
     * True when either the type or the subtype is a non-text type. Example: type STRING with
     * subtype DATE gives true, so the value is matched exactly.
     */
    public boolean resolveOnlyExactField(String type, String subType) {
        List<String> noneExactTypes = Arrays.asList("INTEGER", "DATE", "DATETIME", "FLOAT", "AMOUNT", "BOOLEAN");
        return noneExactTypes.stream().anyMatch(noneExactType -> noneExactType.equals(type) || noneExactType.equals(subType));
    }

    /**
     * Starts with a default ascending sorter on the activity or process id keyword at position
     * 1000, depending on the kind of search. buildSingleSorter then adds one sorter per form field
     * that is the table's sort column or has a sort direction. Text fields sort on their keyword
     * sub-field; date fields sort on the raw field.
     */
    public List<ElasticSearchSort> buildSorters(SearchFormModelDto searchFormModelDto, String viewResultSortVariable, String viewResultSortOrder, Locale locale) {
        List<ElasticSearchSort> sorters = new ArrayList<>();
        ElasticSearchSort basicSorter = new ElasticSearchSort();
        basicSorter.setPosition(1000);
        basicSorter.setSortDirection("ASC");
        String fieldName = advanceProcessSearchHelper.isActivitySearch(searchFormModelDto) ?
                ActivityField.ID.getFieldName() + KEYWORD : ProcessField.ID.getFieldName() + KEYWORD;
        basicSorter.setFieldName(fieldName);
        sorters.add(basicSorter);

        ProcessDetailsSearchModelDto processDetails = searchFormModelDto.getProcessDetailsSearchModel();
        buildSingleSorter(ProcessField.PROCESS_DEF_ID.getId(), ProcessField.PROCESS_DEF_ID.getFieldName() + KEYWORD, processDetails.getProcessDefinitionId(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.NAME.getId(), resolveLanguageField(ProcessField.NAME.getFieldName(), locale) + KEYWORD, processDetails.getName(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.DESCRIPTION.getId(), resolveLanguageField(ProcessField.DESCRIPTION.getFieldName(), locale) + KEYWORD, processDetails.getDescription(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        // Sorting uses the initiator name field, while the criterion in fromProcess uses the
        // initiator id and name sub-fields.
        buildSingleSorter(ProcessField.INITIATOR_NAME.getId(), ProcessField.INITIATOR_NAME.getFieldName() + KEYWORD, processDetails.getInitiator(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.STATE.getId(), ProcessField.STATE.getFieldName() + KEYWORD, processDetails.getState(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.CREATED_DATE.getId(), ProcessField.CREATED_DATE.getFieldName(), processDetails.getCreatedDate(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.END_DATE.getId(), ProcessField.END_DATE.getFieldName(), processDetails.getFinishedDate(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.DEADLINE_DATE.getId(), ProcessField.DEADLINE_DATE.getFieldName(), processDetails.getDeadlineTimeDays(), sorters,
                viewResultSortVariable, viewResultSortOrder);

        ActivityDetailsSearchModelDto activityDetails = searchFormModelDto.getActivityDetailsSearchModel();
        buildSingleSorter(ActivityField.NAME.getId(), resolveLanguageField(ActivityField.NAME.getFieldName(), locale) + KEYWORD, activityDetails.getName(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.STATE.getId(), ActivityField.STATE.getFieldName() + KEYWORD, activityDetails.getState(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.PERFORMER_NAME.getId(), ActivityField.PERFORMER_NAME.getFieldName() + KEYWORD, activityDetails.getPerformer(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.ACTIVATED_DATE.getId(), ActivityField.ACTIVATED_DATE.getFieldName(), activityDetails.getCreatedDate(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.END_DATE.getId(), ActivityField.END_DATE.getFieldName(), activityDetails.getFinishedDate(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.DEADLINE_DATE.getId(), ActivityField.DEADLINE_DATE.getFieldName(), activityDetails.getDeadlineTimeDays(), sorters,
                viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.DEADLINE_NAME.getId(), ActivityField.DEADLINE_NAME.getFieldName() + KEYWORD, activityDetails.getDeadlineName(), sorters,
                viewResultSortVariable, viewResultSortOrder);

        // Variables pass sorting=true, so text variables sort on ".text.keyword"; variables with
        // no type get no sorter.
        List<VariableSearchModelDto> variables = searchFormModelDto.getProcessVariablesSearchModel().getVariables();
        variables.forEach(variable -> {
            if (variable.getValue().getType() != null)
                buildSingleSorter(variable.getId(), resolveVariableId(variable.getId(), variable.getValue(), true), variable.getValue(), sorters,
                        viewResultSortVariable, viewResultSortOrder);
        });

        return sorters;
    }

    /**
     * A field is the table sort when its id equals the table's sort variable, ignoring case, or
     * when it is the definition id and the table sorts by "processType". The table sort gets
     * position 0 and the table's order. Other fields use the form's position and direction, and
     * are skipped when no direction is set. Example: variable "processType" with order "desc"
     * gives a definition id sorter at position 0, desc.
     */
    public void buildSingleSorter(String fieldId, String fieldName, ValueSearchModelDto valueSearchModelDto, List<ElasticSearchSort> sorters,
                                  String viewResultSortVariable, String viewResultSortOrder) {
        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        ElasticSearchSort sorter = new ElasticSearchSort();

        boolean isTableSort = fieldId.equalsIgnoreCase(viewResultSortVariable)
                || (fieldId.equalsIgnoreCase(ProcessField.PROCESS_DEF_ID.getId()) && Objects.nonNull(viewResultSortVariable) &&
                viewResultSortVariable.equalsIgnoreCase("processType"));

        if (isTableSort) {
            sorter.setPosition(0);
            sorter.setSortDirection(viewResultSortOrder);
        } else if (StringUtils.isEmpty(extraValueSearchModelDto.getSortDirection())) {
            return;
        }

        sorter.setFieldId(fieldId);
        sorter.setFieldName(fieldName);
        if (!isTableSort) {
            sorter.setPosition(extraValueSearchModelDto.getPosition());
            sorter.setSortDirection(extraValueSearchModelDto.getSortDirection());
        }
        // Nested fields need their nested path set for sorting to reach them.
        if (fieldName.startsWith("variableSetVariables.")) {
            sorter.setNestedPath("variableSetVariables");
        }
        sorters.add(sorter);
    }

    /**
     * Builds one field criterion. It returns null when there is nothing to search: an empty range,
     * no value and no values, or values emptied by tag replacement; addToModel then drops it.
     * Otherwise it picks the final field name, case handling, OR joining and nesting, and splits
     * the terms into positive and negated lists by their negation flag.
     */
    public ElasticValueSearchModel buildElasticValueSearchModel(String name, ValueSearchModelDto valueSearchModelDto, StateType stateType, boolean deadline,
                                                                boolean onlyExactField, boolean exactSearch, String userName, boolean joinWithOr) throws OmitWhenEmptyException {
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        String type = valueSearchModelDto.getType();
        String subtype = valueSearchModelDto.getSubType();
        String searchValue = valueSearchModelDto.getValue();
        List<String> searchValues = Objects.isNull(valueSearchModelDto.getValues()) ?
                Collections.emptyList() : Arrays.asList(valueSearchModelDto.getValues());

        // if searching value contains exact search tags
        boolean valueHasExact = isExactQuery(searchValue, exactSearch) && CollectionUtils.isEmpty(searchValues);
        // True only when a list of values is given and every value is wrapped in quotes.
        boolean allValuesHasExact = CollectionUtils.isNotEmpty(searchValues) && searchValues.stream().allMatch(value -> isExactQuery(value, exactSearch));

        // Plain text means type STRING with no subtype or a STRING subtype.
        boolean isStringType = type.equals("STRING") && (Objects.isNull(subtype) || subtype.equals("STRING"));
        boolean isTextAreaSubtype = Objects.nonNull(subtype) && subtype.equals("TEXTAREA");
        // List boxes are matched exactly unless their combo values are the single USERLIST or
        // ROLEUSERS marker.
        boolean isExactSearchSubtype = Objects.nonNull(subtype) && (subtype.equals("LISTBOX") || subtype.equals("LISTBOX_NO_FILTER")) && !isUserOrRoleList(valueSearchModelDto.getComboValues());

        // text fields searched exactly use the keyword sub-field
        if ((valueSearchModelDto.isRangeActive() || valueHasExact || allValuesHasExact || exactSearch || isExactSearchSubtype || isTextAreaSubtype) &&
                !name.contains(KEYWORD) && (isStringType || isTextAreaSubtype || isExactSearchSubtype)) {
            // Example: "name.en" of type STRING with exactSearch on becomes "name.en.keyword" with
            // onlyExactField true. TEXTAREA also moves to the keyword field but sets
            // onlyExactField to false, overriding the caller, so wildcards still apply. A name
            // that already contains ".keyword" keeps the caller's flag.
            name = name + KEYWORD;
            onlyExactField = !isTextAreaSubtype;
        }
        // sets elastic field name
        elasticValueSearchModel.setName(name);

        // if case sensitive is disable than set setIgnoreCase to true (don't care about case of search letters)
        boolean caseSensitiveDisabled = systemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_DISABLED);

        // set ignore case in case of variable or system property
        elasticValueSearchModel.setIgnoreCase(caseSensitiveDisabled || valueSearchModelDto.getExtraValueSearchModel().isIgnoreCase());

        // values will be joined with OR operator
        elasticValueSearchModel.setJoinWithOr(joinWithOr);

        // Variable-set fields are stored as nested documents, so the criterion carries the nested
        // path.
        if (name.startsWith("variableSetVariables.")) {
            elasticValueSearchModel.setNested(true);
            elasticValueSearchModel.setNestedPath("variableSetVariables");
        }

        // From becomes a GT term and To becomes an LT term; a deadline field swaps them in
        // resolveSearchOperator. Either bound alone gives a single term.
        if (valueSearchModelDto.isRangeActive()) {
            elasticValueSearchModel.setRange(true);
            String from = valueSearchModelDto.getFrom();
            String to = valueSearchModelDto.getTo();
            if (StringUtils.isEmpty(to) && StringUtils.isEmpty(from)) {
                return null;
            } else if (StringUtils.isNotBlank(to) && StringUtils.isNotBlank(from)) {
                ElasticSearchSingleTerm fromTerm = buildSingleTerm(from, type, subtype, ElasticSearchOperator.GT, deadline, onlyExactField, exactSearch, userName);
                ElasticSearchSingleTerm toTerm = buildSingleTerm(to, type, subtype, ElasticSearchOperator.LT, deadline, onlyExactField, exactSearch, userName);
                terms.add(fromTerm);
                terms.add(toTerm);
            } else if (StringUtils.isNotBlank(from)) {
                ElasticSearchSingleTerm fromTerm = buildSingleTerm(from, type, subtype, ElasticSearchOperator.GT, deadline, onlyExactField, exactSearch, userName);
                terms.add(fromTerm);
            } else if (StringUtils.isNotBlank(to)) {
                ElasticSearchSingleTerm toTerm = buildSingleTerm(to, type, subtype, ElasticSearchOperator.LT, deadline, onlyExactField, exactSearch, userName);
                terms.add(toTerm);
            }
        } else {
            if (CollectionUtils.isEmpty(searchValues) && StringUtils.isEmpty(searchValue)) {
                return null;
            } else if (Objects.nonNull(subtype) && subtype.equals("TEXTAREA") && StringUtils.isNotBlank(searchValue) && searchValue.contains(";")) {
                searchValues = Arrays.asList(searchValue.split(";"));
            }
            if (CollectionUtils.isNotEmpty(searchValues)) {
                // Values are joined so tag replacement runs in one pass, then split again and
                // stripped of empty parts. If every value becomes empty, null is returned.
                String searchCriteria = String.join(";", searchValues);
                String elasticUserReplacedValues = replaceTags(searchCriteria, onlyExactField, userName, type);
                List<String> searchValuesWithReplacedTags = Arrays.stream(elasticUserReplacedValues.split(";")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                if (searchValuesWithReplacedTags.isEmpty()) {
                    return null;
                }
                searchValues = searchValuesWithReplacedTags;
                // termNumber marks which original value each word term came from, so the words of
                // one value can be grouped.
                int termNumber = 0;
                for (String searchVal : searchValues) {
                    // With no StateType each value passes through unchanged; with a StateType one
                    // value can expand into several states.
                    List<String> stateList = resolveStateType(searchVal, stateType);
                    buildStateTerms(stateList, valueSearchModelDto, deadline, onlyExactField, terms, exactSearch, userName, termNumber);
                    termNumber++;
                }
            } else if (StringUtils.isNotBlank(searchValue)) {
                // A single unquoted text value outside exact mode is split into words, each
                // flagged as a separate word. Any other single value becomes one EQ term.
                if (!exactSearch && !valueHasExact && isStringType) {
                    resolveTermWithSpaces(searchValue, type, subtype, deadline, onlyExactField, exactSearch, userName, terms, true, 0);
                } else {
                    ElasticSearchSingleTerm term = buildSingleTerm(searchValue, type, subtype, ElasticSearchOperator.EQ, deadline, onlyExactField, exactSearch, userName);
                    terms.add(term);
                }
            }
        }

        // REGEXP terms had their negation flipped in buildSingleTerm, so they land in the list
        // opposite to their leading "!".
        elasticValueSearchModel.setTerms(terms.stream().filter(term -> !term.isNegation()).collect(Collectors.toList()));
        elasticValueSearchModel.setNegatedTerms(terms.stream().filter(ElasticSearchSingleTerm::isNegation).collect(Collectors.toList()));
        return elasticValueSearchModel;
    }

    /**
     * Only a single-element combo list naming one of the two markers counts; a null or longer list
     * returns false.
     */
    private boolean isUserOrRoleList(String[] comboValues) {
        if (comboValues != null && comboValues.length == 1) {
            return comboValues[0].equals("ROLEUSERS") || comboValues[0].equals("USERLIST");
        } else {
            return false;
        }
    }

    /**
     * Sorts the picker values into ids and logins. Group tags, with or without "!", expand to the
     * group's logins, and a leading "!" is copied onto each login. Numeric values, "!"-prefixed
     * numbers and values with <...> tags count as ids; anything else counts as a login. Example:
     * ["12","!13"] gives one ".userId" criterion, and ["12","!login1"] gives one user-name
     * criterion after 12 is converted to its user name.
     */
    public List<ElasticValueSearchModel> buildUserPickerElasticSearchValues(String fieldName, ValueSearchModelDto valueSearchModelDto, String userName,
                                                                            boolean exactSearch) throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        String[] searchValues = valueSearchModelDto.getValues();
        List<String> userIds = new ArrayList<>();
        List<String> userLogins = new ArrayList<>();

        if (Objects.nonNull(searchValues) && searchValues.length > 0) {
            for (String searchValue : searchValues) {
                if (searchValue.startsWith("<GROUP_") || searchValue.startsWith("!<GROUP_")) {
                    // get users from group
                    List<String> userNamesFromGroupTag = CoreTools.getUsernamesFromGroupSymbol(searchValue);
                    if (searchValue.startsWith("!")) {
                        userNamesFromGroupTag = userNamesFromGroupTag.stream().map(userNameFromGroupTag ->
                                "!" + userNameFromGroupTag).toList();
                    }
                    // add to users list to search
                    userLogins.addAll(userNamesFromGroupTag);
                    // end - get users from group
                } else {
                    try {
                        // The parsed number is discarded; the call only tests whether the value is
                        // a whole number.
                        Long.valueOf(searchValue);
                        userIds.add(searchValue);
                    } catch (NumberFormatException e) {
                        // if searching value is a id or replacement tag, than put in ids list
                        if (searchValueHaveTags(searchValue) || (searchValue.startsWith("!") &&
                                CoreTools.isParseableToType(searchValue.substring(1), Long.class))) {
                            // add id to ids list to search
                            userIds.add(searchValue);
                        } else {
                            // if searching value is login, than put in logins list
                            userLogins.add(searchValue);
                        }
                    }
                }
            }
        }

        // When ids and logins are mixed, ids are converted to usernames so that everything is
        // searched on one field. Tag values get the logged user's login in place of <USERNAME>,
        // and a leading "!" is kept in front of the looked-up name. After this, the id list is
        // emptied so no id model is built.
        if (CollectionUtils.isNotEmpty(userIds) && CollectionUtils.isNotEmpty(userLogins)) {
            userIds.forEach(userId -> {
                if (searchValueHaveTags(userId)) {
                    userLogins.add(CoreTools.setValuesForDefaults(userId, userName));
                } else {
                    boolean negated = userId.startsWith("!");
                    userLogins.add(negated ? "!" + getUsernameById(userId.substring(1)) : getUsernameById(userId));
                }
            });
            userIds = Collections.emptyList();
        }

        // Each call adds a criterion only when its list is non-empty: ids go to ".userId", logins
        // to ".userName.keyword".
        buildUserPickerSearchModel(userIds, fieldName + ".userId", valueSearchModelDto, userName, exactSearch, models);
        buildUserPickerSearchModel(userLogins, fieldName + ".userName" + KEYWORD, valueSearchModelDto, userName, exactSearch, models);
        return models;
    }

    /**
     * Terms are built with onlyExactField=true and no deadline. Ignore-case comes only from the
     * form's extra model here, not from the system property used in buildElasticValueSearchModel.
     */
    private void buildUserPickerSearchModel(List<String> users, String name, ValueSearchModelDto valueSearchModelDto, String userName,
                                            boolean exactSearch, List<ElasticValueSearchModel> models) throws OmitWhenEmptyException {
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        ElasticValueSearchModel elasticUserSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> userIdTerms = new ArrayList<>();
        elasticUserSearchModel.setName(name);
        elasticUserSearchModel.setIgnoreCase(valueSearchModelDto.getExtraValueSearchModel().isIgnoreCase());
        for (String user : users) {
            buildStateTerms(Collections.singletonList(user), valueSearchModelDto, false, true, userIdTerms, exactSearch, userName, 0);
        }
        elasticUserSearchModel.setTerms(userIdTerms.stream().filter(term -> !term.isNegation()).collect(Collectors.toList()));
        elasticUserSearchModel.setNegatedTerms(userIdTerms.stream().filter(ElasticSearchSingleTerm::isNegation).collect(Collectors.toList()));
        models.add(elasticUserSearchModel);
    }

    /**
     * Unquoted plain-text or TEXTAREA values outside exact mode go to word splitting. Words are
     * flagged separate only when the value has a space and the subtype is not TEXTAREA. Every
     * other value becomes a single EQ term.
     */
    private void buildStateTerms(List<String> stateList, ValueSearchModelDto valueSearchModelDto, boolean deadline,
                                 boolean onlyExactField, List<ElasticSearchSingleTerm> terms, boolean exactSearch, String userName,
                                 int termNumber) throws OmitWhenEmptyException {
        for (String state : stateList) {
            // isExactQuery is called with false so the quote check applies here; values starting
            // with a quote, or with "!" then a quote, also skip word splitting.
            if (!exactSearch && !isExactQuery(state, false) && valueSearchModelDto.getType().equals("STRING")
                    && (Objects.isNull(valueSearchModelDto.getSubType()) || valueSearchModelDto.getSubType().equals("STRING")
                    || valueSearchModelDto.getSubType().equals("TEXTAREA")) && !state.startsWith("\"") && !state.startsWith("!\"")) {
                boolean separatedWords = state.contains(" ") && (Objects.isNull(valueSearchModelDto.getSubType()) || !valueSearchModelDto.getSubType().equals("TEXTAREA"));
                resolveTermWithSpaces(state, valueSearchModelDto.getType(), valueSearchModelDto.getSubType(), deadline, onlyExactField,
                        exactSearch, userName, terms, separatedWords, termNumber);
            } else {
                ElasticSearchSingleTerm term = buildSingleTerm(state, valueSearchModelDto.getType(), valueSearchModelDto.getSubType(), ElasticSearchOperator.EQ, deadline, onlyExactField, exactSearch, userName);
                terms.add(term);
            }
        }
    }

    /**
     * Splits on single spaces and skips the empty parts left by repeated spaces. A "!" on the
     * first word applies to every word, so "!foo bar" yields the negated words "foo" and "bar".
     * Each term records termNumber and the separate-words flag.
     */
    public void resolveTermWithSpaces(String value, String type, String subtype, boolean deadline, boolean onlyExactField,
                                      boolean exactSearch, String userName,
                                      List<ElasticSearchSingleTerm> terms, boolean separatedWords, int termNumber) throws OmitWhenEmptyException {
        String[] splitValues = value.split(" ");
        boolean firstValueWithNegation = splitValues[0].startsWith("!");

        for (String splitValue : splitValues) {
            if (!StringUtils.isEmpty(splitValue)) {
                if (firstValueWithNegation && !splitValue.startsWith("!")) {
                    splitValue = "!" + splitValue;
                }
                ElasticSearchSingleTerm term = buildSingleTerm(splitValue, type, subtype, ElasticSearchOperator.EQ, deadline, onlyExactField, exactSearch, userName);
                term.setSeparateWords(separatedWords);
                term.setTermNumber(termNumber);
                terms.add(term);
            }
        }
    }

    /**
     * Null stands for a criterion with nothing to search, so it is skipped.
     */
    private void addToModel(List<ElasticValueSearchModel> models, ElasticValueSearchModel model) {
        if (Objects.isNull(model)) {
            return;
        }
        models.add(model);
    }

    private void addListToModel(List<ElasticValueSearchModel> models, List<ElasticValueSearchModel> modelList) {
        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        models.addAll(modelList);
    }

    /**
     * The default branch throws for any StateType constant without a mapping.
     */
    public List<String> resolveStateType(String searchValue, StateType stateType) {
        if (Objects.isNull(stateType)) {
            return Collections.singletonList(searchValue);
        } else {
            switch (stateType) {
                case PROCESS_STATE:
                    return resolveProcessState(searchValue);
                case ACTIVITY_STATE:
                    return resolveActivityState(searchValue);
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Any value containing "open%" expands to the three open-like states; other values are mapped
     * by ActivityState.getState and stored by enum name.
     */
    private List<String> resolveActivityState(String searchValue) {
        if (searchValue.contains("open%")) {
            return Arrays.asList(ActivityState.RUNNING.name(),
                    ActivityState.NOT_STARTED.name(),
                    ActivityState.SUSPENDED.name());
        }
        return Collections.singletonList(ActivityState.getState(searchValue).name());
    }

    /**
     * Either "closed.%" or "closed%" expands to completed, aborted and terminated; other values
     * are mapped by ProcessState.getState.
     */
    private List<String> resolveProcessState(String searchValue) {
        if (searchValue.contains("closed.%") || searchValue.contains("closed%")) {
            return Arrays.asList(ProcessState.COMPLETED.name(),
                    ProcessState.ABORTED.name(),
                    ProcessState.TERMINATED.name());
        }
        return Collections.singletonList(ProcessState.getState(searchValue).name());
    }

    /**
     * Strips a leading "!" into the negation flag and resolves the operator and match type.
     * Underscores become the single-character wildcard "?" unless the field is exact or the value
     * is the empty-value marker "*_*". Example: "!ab_c" on a non-exact STRING field becomes a
     * negated WILDCARD term with value "*ab?c*".
     */
    public ElasticSearchSingleTerm buildSingleTerm(String value, String type, String subtype, ElasticSearchOperator operator,
                                                   boolean deadline, boolean onlyExactField, boolean exactSearch, String userName) throws OmitWhenEmptyException {
        ElasticSearchSingleTerm term = new ElasticSearchSingleTerm();
        boolean isNegation = value.startsWith("!");
        term.setNegation(isNegation);
        if (isNegation) {
            value = value.substring(1);
        }
        term.setElasticSearchOperator(resolveSearchOperator(deadline, operator));
        boolean isExactQuery = isExactQuery(value, exactSearch);
        value = !value.equals("*_*") && !value.equals("!*_*") && !onlyExactField ? value.replace("_", "?") : value;
        ElasticSearchType elasticSearchType = resolveSearchType(value, isExactQuery, exactSearch, onlyExactField);
        // An empty-value search on a non-exact field inverts negation, so "*_*" becomes a negated
        // term and "!*_*" a positive one.
        if (elasticSearchType.equals(ElasticSearchType.REGEXP)) {
            term.setNegation(!isNegation);
        }
        term.setElasticSearchType(elasticSearchType);
        // A subtype overrides the type for value preparation, so a DATE subtype is converted to
        // epoch milliseconds.
        if (StringUtils.isNotEmpty(subtype)) {
            type = subtype;
        }
        term.setValue(prepareSearchValue(value, type, isExactQuery, deadline, onlyExactField, exactSearch, userName));
        return term;
    }

    /**
     * For deadlines, GT and LT are swapped because the value counts days back from now: more days
     * means an earlier cut-off. EQ and other operators are returned unchanged.
     */
    public ElasticSearchOperator resolveSearchOperator(boolean deadline, ElasticSearchOperator elasticSearchType) {
        if (!deadline) {
            return elasticSearchType;
        }
        if (elasticSearchType.equals(ElasticSearchOperator.GT) || elasticSearchType.equals(ElasticSearchOperator.LT)) {
            return elasticSearchType.equals(ElasticSearchOperator.GT) ? ElasticSearchOperator.LT : ElasticSearchOperator.GT;
        }
        return elasticSearchType;
    }

    /**
     * Checks run in order: a quoted value is EXACT; the empty-value marker is REGEXP_EXISTS on
     * exact fields and REGEXP otherwise. A value with no "*" or "?" in exact mode or on an exact
     * field is EXACT; anything else is WILDCARD. The isExactQuery test on the EXACT line is
     * already false by then.
     */
    public ElasticSearchType resolveSearchType(String value, boolean isExactQuery, boolean exactSearch, boolean onlyExactField) {
        if (isExactQuery) {
            return ElasticSearchType.EXACT;
        }
        if (isEmptyValueSearch(value) && onlyExactField) {
            return ElasticSearchType.REGEXP_EXISTS;
        }
        if (isEmptyValueSearch(value)) {
            return ElasticSearchType.REGEXP;
        }
        if (!isWildCardSearch(value) && (exactSearch || isExactQuery || onlyExactField)) {
            return ElasticSearchType.EXACT;
        }
        return ElasticSearchType.WILDCARD;
    }

    /**
     * For deadlines, the value is a whole number of days: "7" becomes now minus seven days, as
     * epoch milliseconds in the system zone. A non-numeric value throws NumberFormatException.
     * Other values get tag replacement first. Non-date values are then wrapped for contains
     * matching, unquoted, or left unchanged; date values are converted to epoch milliseconds.
     */
    public String prepareSearchValue(String value, String type, boolean isExactQuery, boolean deadline,
                                     boolean onlyExactField, boolean exactSearch, String userName) throws OmitWhenEmptyException {
        if (deadline) {
            LocalDateTime deadlineDate = getNowDateTime().minusDays(Long.parseLong(value));
            return String.valueOf(deadlineDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        value = replaceTags(value, onlyExactField, userName, type);
        if (!type.equals("DATETIME") && !type.equals("DATE")) {
            if (type.equals("AMOUNT") || type.equals("FLOAT")) {
                // Decimal commas become dots, so "12,5" is searched as "12.5".
                value = value.replace(",", ".");
            }
            if (!exactSearch && !isExactQuery && !onlyExactField) {
                // A bare "*" already matches everything and is not wrapped again; "abc" becomes
                // "*abc*".
                return value.equals("*") ? value : "*" + value + "*";
            } else if (isExactQuery) {
                return getExactQueryValue(value);
            }
            return value;
        } else {
            try {
                // Both patterns are optional, so a value with seconds matches the first and one
                // with only hours and minutes matches the second. A plain date fails here and
                // falls through to the date-only parse.
                DateTimeFormatter parser = new DateTimeFormatterBuilder()
                        .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                        .toFormatter();
                LocalDateTime localDateTime = LocalDateTime.parse(value, parser);
                return String.valueOf(localDateTime.atZone(getDefaultZone()).toInstant().toEpochMilli());
            } catch (DateTimeParseException e) {
                // A value matching none of the three patterns makes this parse throw
                // DateTimeParseException to the caller.
                LocalDate localDate = LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                return String.valueOf(localDate.atStartOfDay(getDefaultZone()).toInstant().toEpochMilli());
            }
        }
    }

    /**
     * The current time and zone are read through these overridable public methods instead of being
     * fixed inline.
     */
    public LocalDateTime getNowDateTime() {
        return LocalDateTime.now(getDefaultZone());
    }

    public ZoneId getDefaultZone() {
        return ZoneId.systemDefault();
    }

    /**
     * Restricts activities to the logged user's performer id, matched exactly as one positive
     * term.
     */
    private ElasticValueSearchModel prepareOnlyMyTasksSearchModel(String userName, boolean exactSearch) throws OmitWhenEmptyException {
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        elasticValueSearchModel.setName(ActivityField.PERFORMER_ID.getFieldName());
        Long userId = getUserIdByUsername(userName);
        terms.add(buildSingleTerm(userId.toString(), "", "", ElasticSearchOperator.EQ, false, true, exactSearch, userName));
        elasticValueSearchModel.setTerms(terms);
        return elasticValueSearchModel;
    }

    /**
     * Adds one exact term for each ActivityState that ActivityState.isOpen accepts.
     */
    private ElasticValueSearchModel prepareOnlyTasksToOpenSearchModel(boolean exactSearch, String userName) throws OmitWhenEmptyException {
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        elasticValueSearchModel.setName(ActivityField.STATE.getFieldName());
        for (ActivityState activityState : ActivityState.values()) {
            if (ActivityState.isOpen(activityState)) {
                terms.add(buildSingleTerm(activityState.name(), "", "", ElasticSearchOperator.EQ, false, true, exactSearch, userName));
            }
        }
        elasticValueSearchModel.setTerms(terms);
        return elasticValueSearchModel;
    }

    /**
     * The single term is stored as a negated term on the empty-performer field.
     */
    private ElasticValueSearchModel prepareEmptyPerformerSearchModel(String userName, boolean exactSearch) throws OmitWhenEmptyException {
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        elasticValueSearchModel.setName(ActivityField.EMPTY_PERFORMER.getFieldName());
        terms.add(buildSingleTerm("!*_*", "", "", ElasticSearchOperator.EQ, false, true, exactSearch, userName));
        elasticValueSearchModel.setNegatedTerms(terms);
        return elasticValueSearchModel;
    }

    /**
     * Only exact USER_PICKER fields replace <USERNAME> with the user's numeric id;
     * CoreTools.setValuesForDefaults then handles the value for every field.
     */
    public String replaceTags(String value, boolean onlyExactField, String userName, String type) throws OmitWhenEmptyException {
        if (onlyExactField && type.equals("USER_PICKER") && value.contains("<USERNAME>")) {
            value = value.replace("<USERNAME>", getUserIdByUsername(userName).toString());
        }
        return setValueForDefaults(value, userName);
    }

    /**
     * Returns null while the shared cache has not been set.
     */
    public Long getUserIdByUsername(String userName) {
        if (Objects.isNull(userIdCache)) {
            return null;
        }
        return userIdCache.getUserIdByUsername(userName);
    }

    /**
     * The id must be a plain number, because Long.valueOf throws NumberFormatException on a
     * leading "!" or other text.
     */
    public String getUsernameById(String id) {
        if (Objects.isNull(userIdCache)) {
            return null;
        }
        return userIdCache.getUsernameById(Long.valueOf(id));
    }

    public String setValueForDefaults(String value, String userName) throws OmitWhenEmptyException {
        return CoreTools.setValuesForDefaults(value, userName);
    }

    private boolean isEmptyValueSearch(String value) {
        return value.contains("*_*") || value.contains("!*_*");
    }

    private boolean isWildCardSearch(String value) {
        return value.contains("*") || value.contains("?");
    }

    /**
     * True for a value wrapped in quotes with at least one character inside, so "\"abc\""
     * qualifies and "\"\"" does not. It is always false in global exact mode.
     */
    boolean isExactQuery(String value, boolean exactSearch) {
        return !exactSearch && StringUtils.isNotEmpty(value) && value.startsWith("\"") && value.endsWith("\"") && value.length() > 2;
    }

    /**
     * Removes one surrounding pair of quotes; other values are returned unchanged.
     */
    String getExactQueryValue(String value) {
        return value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    public String resolveLanguageField(String fieldName, Locale locale) {
        return fieldName + "." + locale.getLanguage();
    }

    public String resolveKeyLanguageField(String fieldName) {
        return fieldName + ".key";
    }

    /**
     * Counts a value as tagged when it contains both "<" and ">" anywhere, in any order.
     */
    public boolean searchValueHaveTags(String searchValue) {
        return searchValue.contains("<") && searchValue.contains(">");
    }

}
