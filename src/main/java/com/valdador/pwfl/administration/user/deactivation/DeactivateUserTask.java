/*
 * Runs a scheduled user deactivation from an uploaded JSON file. execute takes a class-wide lock
 * and opens a Hibernate transaction. internalExecute then parses the file into
 * DeactivationParamDto and records its fields as audit parameters. It converts the process >
 * participant > activity tree into a Deactivation, resolving users and groups by name, and hands
 * it to UserService. Success is audited in the same transaction; on failure the error is logged, a
 * failure audit is written in a new transaction and the exception is rethrown.
 */
package com.valdador.pwfl.administration.user.deactivation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.DeactivationParticipant;
import com.valdador.pwfl.administration.user.DeactivationProcess;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@ScheduledTask
public class DeactivateUserTask {

    private static final Logger log = LoggerFactory.getLogger(DeactivateUserTask.class);

    /**
     * Resolves users by name during conversion and performs the deactivation itself.
     */
    @Autowired
    private UserService userService;
    /**
     * Looks up groups by their name property for group-type activity assignments.
     */
    @Autowired
    private UserGroupFinder userGroupFinder;
    /**
     * Supplies the surrounding Hibernate transaction and the separate one used for the failure
     * audit.
     */
    @Autowired
    private TransactionWrapper transactionWrapper;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Registers the task id and its single FILE parameter, whose id matches the argument name
        // of execute; the first create() closes the parameter and the last one finishes the task.
        builder.id("deactivate-user-task")
                .name("deactivate-user-task-name")
                .description("deactivate-user-task-desc")
                .parameter()
                .id("deactivationDtoFile")
                .name("deactivate-user-task-deactivationDtoFile-name")
                .description("deactivate-user-task-deactivationDtoFile-desc")
                .type(Types.FILE)
                .create()
                .create();
    }

    /**
     * Entry point called with the uploaded JSON file; the lock is taken before the transaction
     * starts, so concurrent calls queue rather than overlap their transactions.
     */
    public void execute(@Param ComponentFile deactivationDtoFile) {
        // Only one deactivation runs at a time
        synchronized (DeactivateUserTask.class) {
            // Parsing, conversion, deactivation and the success audit all share this one
            // transaction; the session argument is not used.
            transactionWrapper.doInHibernateTransaction((Session session) -> internalExecute(deactivationDtoFile));
        }
    }

    private void internalExecute(ComponentFile deactivationDtoFile) {
        // Created before the try block so the catch can still log a failure audit carrying
        // whatever params were set before the error.
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DEACTIVATE_USER);

        // Placeholder kept in the error log when the file cannot be parsed and no user name is
        // known yet.
        String targetUserName = "<unknown>";
        try {
            DeactivationParamDto deactivationParamDto = convertToDeactivationParamDto(deactivationDtoFile);

            targetUserName = deactivationParamDto.getUserName();

            // Params are attached before conversion, so a failure raised by lookups or by the
            // deactivation still produces an audit that records the request.
            auditBuilder.params(buildAuditParams(deactivationParamDto));

            Deactivation deactivation = convertToDeactivation(deactivationParamDto);
            userService.deactivateUser(deactivation);

            auditBuilder.buildSuccess().log();
        } catch (Exception e) {
            log.error("Failed to perform deactivation of user {}", targetUserName, e);
            // Written in its own new transaction, so the failure record is logged apart from the
            // outer transaction the rethrown exception propagates through.
            transactionWrapper.doInNewHibernateTransaction((Session session) -> auditBuilder.buildFailure().log());
            // The original exception reaches the caller unchanged after the failure audit.
            throw e;
        }
    }

    /**
     * Flattens the request into audit parameters; isScheduledDeactivation is always true here and
     * the Boolean fields are stored as given, null included.
     */
    private Map<String, Object> buildAuditParams(DeactivationParamDto deactivation) {
        Map<String, Object> params = new HashMap<>();

        params.put("isScheduledDeactivation", true);
        params.put("deactivatedUsername", deactivation.getUserName());
        params.put("delegationUser", deactivation.getDelegationUser());
        params.put("notificationUser", deactivation.getNotificationUser());
        params.put("reportUser", deactivation.getReportUser());
        params.put("viewUser", deactivation.getViewUser());
        params.put("otherAcitivitiesUser", deactivation.getOtherActivitiesUser());
        params.put("favouriteSetsUser", deactivation.getFavouriteSetsUser());
        params.put("skipSubstitutions", deactivation.getSkipSubstitutions());
        params.put("skipNotifications", deactivation.getSkipNotifications());
        params.put("performConcurrently", deactivation.getPerformConcurrently());

        List<ProcessTypeParamDto> processes = deactivation.getProcesses();
        params.put("processAssignment", prepareProcessAssignmentField(processes));

        return params;
    }

    /**
     * Walks process, participant, activity and assignment in that order and writes one entry per
     * assignment. For example, process P, participant R and activity A with assignments alice and
     * bob give "P > R > A > alice</br></br>P > R > A > bob</br></br>". Activities with no
     * assignments add nothing, and an empty process list gives an empty string.
     */
    private String prepareProcessAssignmentField(List<ProcessTypeParamDto> processList) {
        StringBuilder builder = new StringBuilder();

        for (ProcessTypeParamDto processType : processList) {
            String processName = processType.getName();

            for (ParticipantParamDto participant : processType.getChildren()) {
                String participantName = participant.getName();

                for (ActivityTypeParamDto activityType : participant.getChildren()) {
                    String activityName = activityType.getName();

                    for (String assignment : activityType.getAssignments()) {
                        builder.append(processName).append(" > ");
                        builder.append(participantName).append(" > ");
                        builder.append(activityName).append(" > ");
                        builder.append(assignment).append("</br></br>");
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * Reads the whole file as JSON through a fresh ObjectMapper; with Jackson defaults an unknown
     * property fails the parse. SneakyThrows lets an IOException escape unchecked, and
     * try-with-resources closes the stream either way.
     */
    @SneakyThrows
    protected DeactivationParamDto convertToDeactivationParamDto(ComponentFile deactivationDtoFile) {
        ObjectMapper objectMapper = new ObjectMapper();
        try (InputStream deactivationDtoStream = deactivationDtoFile.openInputStream()) {
            TypeReference<DeactivationParamDto> typeReference = new TypeReference<DeactivationParamDto>() {
            };
            return objectMapper.readValue(deactivationDtoStream, typeReference);
        }
    }

    /**
     * Rebuilds the DTO tree as domain objects in the same order: process by process, participant
     * by participant, activity by activity. It then resolves the role users by name and copies the
     * flags.
     */
    @Transactional
    protected Deactivation convertToDeactivation(DeactivationParamDto deactivationDto) {
        // The caches live for this call only and are shared by every activity, so a name repeated
        // across the tree is looked up once.
        Map<String, User> cachedUsers = new HashMap<>();
        Map<String, UserGroup> cachedGroups = new HashMap<>();

        List<DeactivationProcess> processes = new ArrayList<>();

        List<ProcessTypeParamDto> processesDto = deactivationDto.getProcesses();
        for (ProcessTypeParamDto processDto : processesDto) {
            List<DeactivationParticipant> participants = new ArrayList<>();

            List<ParticipantParamDto> participantsDto = processDto.getChildren();
            for (ParticipantParamDto participantDto : participantsDto) {
                List<DeactivationActivity> activities = new ArrayList<>();

                List<ActivityTypeParamDto> activitiesDto = participantDto.getChildren();
                for (ActivityTypeParamDto activityTypeDto : activitiesDto) {
                    activities.add(getActivity(activityTypeDto, cachedUsers, cachedGroups));
                }

                participants.add(
                        new DeactivationParticipant(
                                participantDto.getId(),
                                participantDto.getName(),
                                activities)
                );
            }

            processes.add(
                    new DeactivationProcess(
                            processDto.getName(),
                            processDto.getProcessDefId(),
                            processDto.getDescription(),
                            processDto.getPackageId(),
                            participants
                    )
            );
        }

        Deactivation deactivation = Deactivation.create(deactivationDto.getUserName(), processes);

        // Each role user is resolved by name through UserService directly, without the assignment
        // caches.
        deactivation.setSubstitutionUser(userService.getUser(deactivationDto.getDelegationUser()));
        deactivation.setNotificationUser(userService.getUser(deactivationDto.getNotificationUser()));
        deactivation.setReportUser(userService.getUser(deactivationDto.getReportUser()));
        deactivation.setViewUser(userService.getUser(deactivationDto.getViewUser()));
        deactivation.setOtherAcitivitiesUser(userService.getUser(deactivationDto.getOtherActivitiesUser()));
        deactivation.setFavouriteSetsUser(userService.getUser(deactivationDto.getFavouriteSetsUser()));
        deactivation.setSkipSubstitutions(deactivationDto.getSkipSubstitutions());
        deactivation.setSkipNotifications(deactivationDto.getSkipNotifications());
        // A null performConcurrently becomes false, while the two skip flags are passed through
        // unchanged, null included.
        deactivation.setPerformConcurrently(BooleanUtils.toBooleanDefaultIfNull(deactivationDto.getPerformConcurrently(), false));
        // Maps each extra transfer id to the user named by its value; Collectors.toMap throws
        // IllegalStateException when two entries share an id.
        deactivation.setExtraTransfers(
                deactivationDto.getExtraTransfers().stream()
                        .collect(Collectors.toMap(
                                ExtraTransferParamDto::getId,
                                item -> userService.getUser(item.getValue()))
                        )
        );
        // This task always asks for a run that is not in the background.
        deactivation.setRunInBackground(false);

        return deactivation;
    }

    /**
     * Builds one activity and attaches its assignments as groups when the DTO's group flag is set,
     * otherwise as users. Each name is tried in the cache first, then looked up, and names that
     * resolve to nothing are dropped without error. For example, group assignments ops, ops, ghost
     * fetch ops once, pass it to addGroup twice and skip ghost.
     */
    private DeactivationActivity getActivity(ActivityTypeParamDto activityTypeDto, Map<String, User> cachedUsers, Map<String, UserGroup> cachedGroups) {
        DeactivationActivity activity = new DeactivationActivity(
                activityTypeDto.getName(),
                activityTypeDto.getActivityDefId(),
                activityTypeDto.isAssigned()
        );

        if (activityTypeDto.isGroup()) {

            for (String groupName : activityTypeDto.getAssignments()) {
                UserGroup group = cachedGroups.get(groupName);

                if (group == null) {
                    group = userGroupFinder.findOneByProperty("name", groupName);
                    // Unknown groups are skipped
                    if (group == null) {
                        continue;
                    }

                    // Cached under the found group's own name, so a later cache hit needs the
                    // assignment string to equal that name exactly.
                    cachedGroups.put(group.getName(), group);
                }

                activity.addGroup(group);
            }

        } else {

            for (String username : activityTypeDto.getAssignments()) {
                User user = cachedUsers.get(username);

                if (user == null) {
                    user = userService.getUser(username);
                    // Unknown users are skipped
                    if (user == null) {
                        continue;
                    }

                    // Cached under the user's own user name; an assignment spelled differently
                    // misses the cache and triggers another lookup.
                    cachedUsers.put(user.getUserName(), user);
                }

                activity.addUser(user);
            }
        }

        return activity;
    }

}
