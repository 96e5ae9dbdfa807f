/*
 * Turns raw user-activity query rows and finished activities into display DTOs, and renders those
 * DTOs as plain text. toUserActivity parses the packed assignee and delegate strings into
 * assignees with their substitutions. The toUserActivityDto overloads then fill in user names,
 * avatar data and process fields inside a Shark transaction, because the process package lookup
 * needs that transaction. For process fields, the steps are to load the configured fields, resolve
 * each XPDL DataField and translated name, and format its value from the activity context.
 * formatProcessFields and formatAssignees flatten the finished DTOs into separator-joined strings
 * for export.
 */
package com.valdador.pwfl.workflow.activity.util;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.UserActivityAssignee;
import com.valdador.pwfl.workflow.activity.UserActivitySubstitution;
import com.valdador.pwfl.workflow.activity.internal.UserActivityQueryResult;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityAssigneeDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityProcessFieldDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivitySubstitutionDto;
import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationVariableFormatter;
import com.valdador.pwfl.workflow.variable.ExtendedVariableTypeResolver;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.DataField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from its injected services, so one shared instance can serve every caller.
 */
@Component
public class UserActivityMapper {
    private static final Logger log = LoggerFactory.getLogger(UserActivityMapper.class);
    /**
     * Resolves user ids to full names for assignees and substitutions; any exception from it makes
     * the mapper use the raw id instead.
     */
    @Autowired
    private UserInfoCache userInfoCache;
    @Autowired
    private UserAvatarService userAvatarService;
    /**
     * Derives the processKey value that both DTO overloads attach, computed from the process id.
     */
    @Autowired
    private ShaKey processKey;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private ProcessFieldService processFieldService;
    @Autowired
    private VariableFactory variableFactory;
    /**
     * Formats values that isNumericVariable accepts, using the XPDL DataField of the variable.
     */
    @Autowired
    private DisplayValueBuilder buildDisplayValue;
    /**
     * Formats every non-numeric value, either per array element with its index or as a whole value
     * with the activity context.
     */
    @Autowired
    private PdfGenerationVariableFormatter pdfGenerationVariableFormatter;
    @Autowired
    private ExtendedVariableTypeResolver extendedVariableTypeResolver;

    /**
     * Builds the domain UserActivity from one query row, expanding the packed delegates and
     * assignees strings into assignee objects with their substitutions.
     */
    public UserActivity toUserActivity(UserActivityQueryResult userActivityQueryResult) {
        // A null deadline leaves this false; otherwise it is true only when the deadline, read as
        // a float, is above zero and below the 4E12 bound.
        boolean deadlineExceeded = false;
        if (userActivityQueryResult.getDeadline() != null) {
            float deadlineTime = userActivityQueryResult.getDeadline().floatValue();
            deadlineExceeded = deadlineTime > 0f && deadlineTime < 4E12;
        }

        // Delegates are ';'-separated entries, each of the form "userId,delegatedUserId,transferType"
        List<UserActivityDelegation> userActivityDelegations = userActivityQueryResult.getDelegates() != null ? Arrays.asList(userActivityQueryResult.getDelegates()
                .split(";")).stream().map(commaSeperatedDelegates -> new UserActivityDelegation(Arrays.asList(commaSeperatedDelegates.split(","))))
                .collect(Collectors.toList()) : new ArrayList<>();

        // Assignees are comma-separated ids; each one collects every delegation whose
        // delegatedUserId equals it. For example, delegates "u1,u2,t;u3,u2,t" with assignees
        // "u2,u4" give u2 two substitutions (u1 and u3) and u4 none.
        List<UserActivityAssignee> userActivityAssignees = Arrays.asList(userActivityQueryResult.getAssignees()
                .split(",")).stream().map(assignee -> {
            List<UserActivitySubstitution> substitutions = userActivityDelegations.stream()
                    .filter(userActivityDelegation -> userActivityDelegation.delegatedUserId.equals(assignee))
                    .map(userActivityDelegation -> {
                        // The transfer type text is upper-cased before TransferType.valueOf, and
                        // the call is wrapped in Exceptions.silent with a null-returning fallback
                        // supplier.
                        TransferType transferType = Exceptions.silent(() -> TransferType.valueOf(userActivityDelegation.getTransferType()
                                .toUpperCase()), () -> null);
                        // The substitution keeps the delegation's first field (userId), not the
                        // assignee it was matched on.
                        return new UserActivitySubstitution(userActivityDelegation.getUserId(), transferType);
                    })
                    .collect(Collectors.toList());
            return new UserActivityAssignee(assignee, substitutions);
        }).collect(Collectors.toList());

        return UserActivity.builder()
                .processId(userActivityQueryResult.getProcessId())
                .processName(userActivityQueryResult.getProcessName())
                .processDescription(userActivityQueryResult.getProcessDescription())
                .processDefinitionId(userActivityQueryResult.getProcessDefinitionId())
                .activityId(userActivityQueryResult.getActivityId())
                .activityDefinitionId(userActivityQueryResult.getActivityDefinitionId())
                .activityName(userActivityQueryResult.getActivityName())
                .activityStart(new Date(userActivityQueryResult.getActivityDate().longValue()))
                .activityState(ActivityState.getState(userActivityQueryResult.getActivityState()))
                .deadlineExceeded(deadlineExceeded)
                .assignees(userActivityAssignees)
                .isNew(userActivityQueryResult.isNew())
                .build();
    }

    /**
     * Maps a running activity to a DTO; the whole mapping, process-field lookup included, runs
     * inside a Shark transaction obtained from TransactionWrapper.
     */
    @Transactional
    public UserActivityDto toUserActivityDto(UserActivity userActivity, Locale locale) {
        return TransactionWrapper.get().doInSharkTransaction(transaction -> {

            // Each assignee is enriched with name and avatar data through
            // toUserActivityAssigneeDto, which falls back to the user id when a lookup fails.
            List<UserActivityAssigneeDto> assignees = userActivity.getAssignees().stream().map(this::toUserActivityAssigneeDto).collect(Collectors.toList());

            return UserActivityDto.builder()
                    .processId(userActivity.getProcessId())
                    .processName(userActivity.getProcessName())
                    .processDescription(userActivity.getProcessDescription())
                    .processDefinitionId(userActivity.getProcessDefinitionId())
                    .activityId(userActivity.getActivityId())
                    .activityName(userActivity.getActivityName())
                    .activityDate(userActivity.getActivityStart())
                    .isNew(userActivity.isNew())
                    .deadlineExceeded(userActivity.isDeadlineExceeded())
                    .processFields(getProcessFields(transaction, userActivity.getProcessDefinitionId(), userActivity.getActivityDefinitionId(), userActivity.getProcessId(), userActivity.getActivityId(), locale))
                    .assignees(assignees)
                    .processKey(processKey.get(userActivity.getProcessId()))
                    .status(UserActivityStatus.fromActivityState(userActivity.getActivityState()))
                    .build();
        }, true);
    }

    @SneakyThrows
    private List<UserActivityProcessFieldDto> getProcessFields(SharkTransaction transaction, String processDefinitionId, String activityDefinitionId, String processId, String activityId, Locale locale) {
        List<ProcessField> processFields = processFieldService.getProcessFieldsForActivity(processDefinitionId, activityDefinitionId);

        // A null or empty configuration returns early, before any translator, package or activity
        // context is loaded.
        if (CollectionUtils.isEmpty(processFields)) {
            return new ArrayList<>();
        }

        I18Nxpdl translator = new I18Nxpdl(locale);

        // Every field reads its DataField from this one package, fetched through the caller's
        // transaction.
        org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessId(transaction, processId);

        Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
        // Variables are built once from the activity context and then looked up by each field's
        // variable id; a missing entry makes the value empty.
        Map<String, Variable> variables = variableFactory.createVariables(processId, activityId, activityContext, false);

        return processFields.stream().map(processField -> {
            DataField dataField = processPackage.getWorkflowProcess(processDefinitionId).getDataField(processField.getVariableId());
            // When the workflow process has no DataField for the variable id, the id itself
            // becomes the display name.
            String name = dataField == null ? processField.getVariableId() : dataField.getName();

            // The translation key is built from package id, process definition and variable id; if
            // the key has no translation, the untranslated name is used.
            String translationKey = XpdlKey.forPackage(processPackage.getId())
                    .forProcess(processDefinitionId)
                    .forDataField(processField.getVariableId())
                    .getKey();
            String translatedName = translator.getStringWithDefault(translationKey, name);

            Variable variable = variables.get(processField.getVariableId());

            return UserActivityProcessFieldDto.builder()
                    .name(name)
                    .translatedName(translatedName)
                    .value(getStringValue(dataField, variable, activityContext, locale))
                    .extendedVariableType(extendedVariableTypeResolver.resolveExtendedVariableType(dataField))
                    .build();
        }).collect(Collectors.toList());
    }

    /**
     * Returns an empty string when there is no variable or it has no value; otherwise it picks the
     * array or scalar formatting path.
     */
    private String getStringValue(DataField dataField, Variable variable, Map<String, Object> context, Locale locale) {
        if (variable != null && variable.getValue() != null) {

            if (variable.getType() instanceof ArrayType) {
                // Array values are read from the activity context under the variable id, not from
                // variable.getValue(), so a missing context entry yields an empty string.
                Object valueFromContext = context.get(variable.getId());
                if (valueFromContext == null) {
                    return StringUtils.EMPTY;
                }
                List<String> values = new ArrayList<>();
                // The -1 limit keeps empty trailing entries, so "1;;2;" splits into four items
                // ("1", "", "2", "") and every position keeps its index for the formatter.
                List<String> valuesFromContext = Arrays.asList(valueFromContext.toString().split(";", -1));
                for (int i = 0; i < valuesFromContext.size(); i++) {
                    // Each element is a String here, so the Number branch of the numeric checks
                    // never matches. Only an INTEGER_ARRAY or FLOAT_ARRAY type routes an element
                    // to buildDisplayValue.
                    Object rawValue = valuesFromContext.get(i);
                    String stringValue = Objects.toString(rawValue, StringUtils.EMPTY);
                    String displayValue = isNumericVariable(dataField, rawValue, variable.getType()) ? this.buildDisplayValue.buildDisplayValue(dataField, stringValue) : this.pdfGenerationVariableFormatter.getStringValue(variable, Integer.valueOf(i), stringValue, locale);
                    values.add(displayValue);
                }
                // The formatted elements are joined back with ';', so the output has as many
                // positions as the input.
                return String.join(";", values);
            } else {
                Object rawValue = variable.getValue();
                String stringValue = Objects.toString(rawValue, StringUtils.EMPTY);
                // Numeric scalars are formatted against the DataField; the rest go to the PDF
                // formatter with the full context.
                return isNumericVariable(dataField, rawValue, variable.getType()) ? buildDisplayValue.buildDisplayValue(dataField, stringValue) : pdfGenerationVariableFormatter.getStringValue(variable, context, locale);
            }
        }
        return StringUtils.EMPTY;
    }

    /**
     * A value counts as numeric when either the integer check or the float check matches.
     */
    private boolean isNumericVariable(DataField dataField, Object rawValue, Type<?> type) {
        return isIntegerValue(dataField, rawValue, type) || isFormFloatValue(dataField, rawValue, type);
    }

    private boolean isFormFloatValue(DataField dataField, Object value, Type<?> type) {
        // && binds tighter than ||, so this is true for a Number whose DataField type is FLOAT, or
        // for any value whose Type is FLOAT or FLOAT_ARRAY. The DataField is only inspected when
        // the value is a Number.
        return value instanceof Number && VariableType.getVariableType(dataField).equals(VariableType.FLOAT) || type == Types.FLOAT || type == Types.FLOAT_ARRAY;
    }

    private boolean isIntegerValue(DataField dataField, Object value, Type<?> type) {
        // Same grouping as the float check: a Number with an INTEGER DataField type, or a Type of
        // INTEGER or INTEGER_ARRAY.
        return value instanceof Number && VariableType.getVariableType(dataField).equals(VariableType.INTEGER) || type == Types.INTEGER || type == Types.INTEGER_ARRAY;
    }

    private UserActivityAssigneeDto toUserActivityAssigneeDto(UserActivityAssignee assignee) {
        // Substitutions are mapped before the try, so their own fallback applies even when this
        // assignee's lookup fails.
        List<UserActivitySubstitutionDto> substitutions = assignee.getSubstitutions().stream()
                .map(this::toUserActivitySubstitutionDto)
                .collect(Collectors.toList());
        try {
            return UserActivityAssigneeDto.builder()
                    .userId(assignee.getUserId())
                    .fullName(userInfoCache.get(assignee.getUserId()).getFullName())
                    .hasAvatar(userAvatarService.hasAvatar(assignee.getUserId()))
                    .backgroundColor(userAvatarService.getUserBackgroundColor(assignee.getUserId()).getCode())
                    .substitutions(substitutions)
                    .build();
        } catch (Exception e) {
            // Any exception from the name or avatar lookups gives a reduced DTO: the id doubles as
            // the full name, and the avatar and background fields stay at their builder defaults.
            return UserActivityAssigneeDto.builder()
                    .userId(assignee.getUserId())
                    .fullName(assignee.getUserId())
                    .substitutions(substitutions)
                    .build();
        }
    }

    private UserActivitySubstitutionDto toUserActivitySubstitutionDto(UserActivitySubstitution substitution) {
        try {
            return UserActivitySubstitutionDto.builder()
                    .userId(substitution.getUserId())
                    .fullName(userInfoCache.get(substitution.getUserId()).getFullName())
                    .substitutionType(substitution.getSubstitutionType())
                    .build();
        } catch (Exception e) {
            // On any lookup exception, the user id stands in for the full name while the
            // substitution type is kept.
            return UserActivitySubstitutionDto.builder()
                    .userId(substitution.getUserId())
                    .fullName(substitution.getUserId())
                    .substitutionType(substitution.getSubstitutionType())
                    .build();
        }
    }

    /**
     * Maps a finished activity. Unlike the running-activity overload, it sets no assignees, isNew
     * or deadline flag, and it derives status from the activity status instead of the state.
     */
    @Transactional
    public UserActivityDto toUserActivityDto(FinishedUserActivity finishedUserActivity, Locale locale) {
        return TransactionWrapper.get().doInSharkTransaction(transaction -> {
            String processName = getProcessName(finishedUserActivity, locale);
            return UserActivityDto.builder()
                    .processId(finishedUserActivity.getProcessId())
                    .processName(processName)
                    .processDescription(finishedUserActivity.getProcessDescription())
                    .processDefinitionId(finishedUserActivity.getProcessDefinitionId())
                    .activityId(finishedUserActivity.getActivityId())
                    .activityName(finishedUserActivity.getActivityName())
                    .activityDate(finishedUserActivity.getActivityDate())
                    .processFields(getProcessFields(transaction, finishedUserActivity.getProcessDefinitionId(), finishedUserActivity.getActivityDefinitionId(),
                            finishedUserActivity.getProcessId(), finishedUserActivity.getActivityId(), locale))
                    .processKey(processKey.get(finishedUserActivity.getProcessId()))
                    .status(UserActivityStatus.fromActivityStatus(finishedUserActivity.getActivityStatus()))
                    .build();
        }, true);
    }

    /**
     * Names containing the "process_name_mask" marker get every occurrence replaced with the
     * translated mask of the process definition. For example, "process_name_mask 42" becomes the
     * translated text followed by " 42".
     */
    private String getProcessName(FinishedUserActivity finishedUserActivity, Locale locale) {
        if (!finishedUserActivity.getProcessName().contains("process_name_mask")) {
            return finishedUserActivity.getProcessName();
        } else {
            I18Nxpdl xpdl = new I18Nxpdl(locale);
            // The package id is found from the process definition id, because a finished
            // activity's process may no longer be running.
            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(finishedUserActivity.getProcessDefinitionId());
            String mainPart = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(finishedUserActivity.getProcessDefinitionId()).forProcessNameMask().getKey());
            return finishedUserActivity.getProcessName().replace("process_name_mask", mainPart);
        }
    }

    /**
     * Produces "translatedName: value" pairs, separated by a newline when the extension is PDF
     * (any case) and by ';' otherwise. For example, fields A=1 and B=x give "A: 1;B: x".
     */
    public String formatProcessFields(List<UserActivityProcessFieldDto> processFields, String extension) {
        String fieldSeparator = extension.equalsIgnoreCase("PDF") ? "\n" : ";";
        StringBuilder stringBuilder = new StringBuilder();
        processFields.forEach(processField -> {
            // The separator is written only once the builder is non-empty, so it goes between
            // pairs and never before the first one.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(fieldSeparator);
            }
            stringBuilder.append(String.format("%s: %s", processField.getTranslatedName(), processField.getValue()));
        });
        return stringBuilder.toString();
    }

    /**
     * Writes assignees separated by commas; each is followed by its substitutions, and an empty
     * full name falls back to the user id.
     */
    public String formatAssignees(List<UserActivityAssigneeDto> assignees) {
        StringBuilder stringBuilder = new StringBuilder();

        assignees.stream().forEach((assignee) -> {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }

            stringBuilder.append(StringUtils.defaultIfEmpty(assignee.getFullName(), assignee.getUserId()));

            if (CollectionUtils.isNotEmpty(assignee.getSubstitutions())) {
                assignee.getSubstitutions().forEach((substitution) -> {
                    // Each substitution adds a space, then the translated short name of its type
                    // plus a space when a type is present, then the substitute's name. For
                    // example, assignee Ann with a typed substitution by Bob gives "Ann <short
                    // name> Bob".
                    stringBuilder.append(" ");
                    if (substitution.getSubstitutionType() != null) {
                        stringBuilder.append(substitution.getSubstitutionType().getTanslatedShortName() + " ");
                    }
                    stringBuilder.append(StringUtils.defaultIfEmpty(substitution.getFullName(), substitution.getUserId()));
                });
            }
        });

        return stringBuilder.toString();
    }

    /**
     * Holds one parsed delegates entry; Lombok supplies getters for all three fields, though the
     * assignee filter reads delegatedUserId directly.
     */
    @Getter
    private class UserActivityDelegation {

        String userId;
        String delegatedUserId;
        String transferType;

        /**
         * Takes the first three comma-separated parts in order and ignores any extra parts; an
         * entry must have at least three parts.
         */
        UserActivityDelegation(List<String> values) {
            userId = values.get(0);
            delegatedUserId = values.get(1);
            transferType = values.get(2);
        }
    }
}
