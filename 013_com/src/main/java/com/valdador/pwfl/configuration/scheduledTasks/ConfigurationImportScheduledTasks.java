/*
 * Imports scheduled tasks from configuration DTOs grouped by category, inserting each selected
 * task whose static id is not already stored. importConfiguration reads the existing tasks once
 * and resolves or creates a category for each DTO category. It then builds one ScheduledTasksTable
 * per task and hands plan mode and period fields to applyTaskPeriodicity. That method uses the
 * nested OldPeriodUnit enum to turn a legacy millisecond period into a value and a unit. Each
 * inserted task is saved through the DAO and recorded in the import audit.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportScheduledTasks {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportScheduledTasks.class);

    /**
     * Converters for the per-task notification lists; both receive the new task row so each
     * notification entity is tied to it.
     */
    @Autowired
    private ConfigurationDtoScheduledTaskUserNotificationsConverter userNotificationsConverter;

    @Autowired
    private ConfigurationDtoScheduledTaskEmailNotificationsConverter emailNotificationsConverter;

    /**
     * Used only for the initial read of all existing tasks.
     */
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Runs in one Spring transaction, so a runtime exception from any save rolls back the
     * categories and tasks written earlier in the same call. Existing tasks are never updated: a
     * match on static id skips the DTO with no audit entry.
     */
    @Transactional
    public void importConfiguration(List<ConfigurationDtoScheduledTaskCategory> categories, boolean deactivateScheduledTasks,
                                    ConfigurationTransferAudit importAudit) {
        // Read once before the loop, so tasks saved during this call are not in the list and the
        // duplicate check below only sees rows that existed beforehand.
        List<ScheduledTasksTable> tasksInBase = transactionWrapper.doInHibernateTransaction(ScheduledTasksTableDAO::getAll);

        for (ConfigurationDtoScheduledTaskCategory category: categories) {
            ScheduledTaskCategory taskCategory;
            // Tasks of a default system category are stored with a null category. Other categories
            // are looked up by name and reused if present, otherwise created from the DTO and
            // saved first so the tasks can reference them.
            if (!category.isDefaultSystemCategory()) {
                ScheduledTaskCategory scheduledTaskCategory = ScheduledTaskCategoryDAO.getByName(category.getName());
                if (scheduledTaskCategory != null) {
                    log.info(String.format("Category with name %s already exists", category.getName()));
                    taskCategory = scheduledTaskCategory;
                } else {
                    taskCategory = ConfigurationDtoScheduledTasksCategoriesConverter.toEntity(category);
                    ScheduledTaskCategoryDAO.save(taskCategory);
                }
            } else {
                taskCategory = null;
            }

            // Only the elements marked as selected in the DTO are imported.
            for (ConfigurationDtoScheduledTask scheduledTask : category.getOnlySelectedElements()) {
                String staticId;
                // A non-blank static id identifies the task, and if any existing row has that id
                // the DTO is skipped. A blank or missing id gets a random UUID, so such tasks are
                // always inserted even when a matching task already exists.
                if (StringUtils.isNotBlank(scheduledTask.getStaticId())) {
                    staticId = scheduledTask.getStaticId();
                    boolean foundTask = tasksInBase.stream()
                            .anyMatch(taskInBase -> staticId.equals(taskInBase.getStaticId()));
                    if (foundTask) {
                        continue;
                    }
                } else {
                    staticId = UUID.randomUUID().toString();
                }
                ScheduledTasksTable scheduledTasksTable = new ScheduledTasksTable();
                scheduledTasksTable.setName(scheduledTask.getName());
                scheduledTasksTable.setDescription(scheduledTask.getDescription());
                scheduledTasksTable.setStaticId(staticId);
                // With the deactivate flag set, every imported task is inactive. Otherwise the DTO
                // value decides, and a null value counts as inactive through
                // BooleanUtils.toBoolean.
                scheduledTasksTable.setIs_active(!deactivateScheduledTasks && BooleanUtils.toBoolean(scheduledTask.getActive().getValue()));
                // A new row starts as not processing, whatever state the source task was in.
                scheduledTasksTable.setIs_processing(false);
                scheduledTasksTable.setSaveHistory(scheduledTask.getSaveHistory());
                scheduledTasksTable.setClass_name(scheduledTask.getClassName());
                scheduledTasksTable.setMethod_name(scheduledTask.getMethodName());
                scheduledTasksTable.setFirst_run(scheduledTask.getFirstRun());
                scheduledTasksTable.setNext_run(scheduledTask.getNextRun());
                scheduledTasksTable.setStartingHour(scheduledTask.getStartingHour());
                scheduledTasksTable.setEndingHour(scheduledTask.getEndingHour());
                scheduledTasksTable.setCategory(taskCategory);

                // Must run before the save so that plan mode and period fields are on the row when
                // it is stored.
                applyTaskPeriodicity(scheduledTask, scheduledTasksTable);

                // Child converters receive the parent row so each parameter and notification
                // entity references it; the lists are attached before the task is passed to the
                // DAO.
                List<ScheduledTasksParametersTable> scheduledTasksParameters =
                        ConfigurationDtoScheduledTaskParametersConverter.toEntity(scheduledTask.getScheduledTaskParameters().getList(), scheduledTasksTable);
                scheduledTasksTable.setScheduled_tasks_parameters(scheduledTasksParameters);

                scheduledTasksTable.setUserNotifications(userNotificationsConverter.toEntity(scheduledTask.getUserNotifications().getList(), scheduledTasksTable));
                scheduledTasksTable.setEmailNotifications(emailNotificationsConverter.toEntity(scheduledTask.getEmailNotifications().getList(), scheduledTasksTable));

                ScheduledTasksTableDAO.save(scheduledTasksTable);
                log.trace("[CONFIG TRANSFER] Scheduled task {} added", scheduledTask.getName());
                // Only inserted tasks reach the audit; skipped ones leave the loop iteration
                // earlier.
                importAudit.addElement(ConfigurationTransferAudit.ElementType.SCHEDULED_TASKS, scheduledTask.getName());
            }
        }
    }

    /**
     * Sets plan mode and the period fields. Plan mode comes from the DTO when present; when it is
     * absent, the DTO's run-once flag picks RUN_ONCE or PERIODIC, and the period is then read
     * either from the legacy millisecond field or from value and unit.
     */
    private void applyTaskPeriodicity(ConfigurationDtoScheduledTask scheduledTask, ScheduledTasksTable scheduledTasksTable) {
        PlanMode planMode = scheduledTask.getPlanMode();
        Boolean runOnce = scheduledTask.getRunOnce();
        if (planMode != null) {
            scheduledTasksTable.setPlanMode(planMode);
        } else {
            scheduledTasksTable.setPlanMode(runOnce ? PlanMode.RUN_ONCE : PlanMode.PERIODIC);
        }
        Long periodMilliseconds = scheduledTask.getPeriodMilliseconds();
        if (planMode != null) {
            switch (planMode) {
                case PERIODIC:
                    scheduledTasksTable.setPeriodValue(scheduledTask.getPeriodValue());
                    // The unit arrives as a name, and PeriodUnit.valueOf throws for a name that
                    // matches no constant, which fails the whole import.
                    scheduledTasksTable.setPeriodUnit(PeriodUnit.valueOf(scheduledTask.getPeriodUnit()));
                    break;
                case AT_THE_END_OF_MONTH:
                    scheduledTasksTable.setTargetHour(scheduledTask.getTargetHour());
                    scheduledTasksTable.setTargetMinute(scheduledTask.getTargetMinute());
                    scheduledTasksTable.setDaysFromMonthEnd(scheduledTask.getDaysFromMonthEnd());
                    scheduledTasksTable.setPeriodValue(null);
                    scheduledTasksTable.setPeriodUnit(null);
                    break;
                case RUN_ONCE:
                    scheduledTasksTable.setPeriodValue(null);
                    scheduledTasksTable.setPeriodUnit(null);
                    break;
            }
        } else if (periodMilliseconds != null) {
            // legacy format: the period is stored in milliseconds only
            OldPeriodUnit periodUnit = OldPeriodUnit.estimateUnit(periodMilliseconds);
            // Example: 7,200,000 ms is not a whole number of days (86,400,000) but is a whole
            // number of hours (3,600,000), so the unit is HOURS and the value is 2. Run-once tasks
            // keep no period even in this format.
            long periodValue = periodMilliseconds / periodUnit.getUnitPeriodMilliseconds();
            scheduledTasksTable.setPeriodValue(runOnce ? null : periodValue);
            // Conversion by name requires PeriodUnit to have constants named MINUTES, HOURS and
            // DAYS.
            scheduledTasksTable.setPeriodUnit(runOnce ? null : PeriodUnit.valueOf(periodUnit.name()));
        } else {
            // With neither a plan mode nor milliseconds, the DTO's value and unit are copied as
            // they are unless the task runs once.
            scheduledTasksTable.setPeriodValue(runOnce ? null : scheduledTask.getPeriodValue());
            scheduledTasksTable.setPeriodUnit(runOnce ? null : PeriodUnit.valueOf(scheduledTask.getPeriodUnit()));
        }
    }

    /**
     * Units of the legacy millisecond period format. Declaration order matters, because
     * estimateUnit reverses the natural enum order to try DAYS, then HOURS, then MINUTES.
     */
    private enum OldPeriodUnit {
        MINUTES("minute", 1000 * 60),
        /**
         * Each larger unit is built from the previous constant, which already exists because enum
         * constants are created in declaration order: HOURS is 3,600,000 ms and DAYS is 86,400,000
         * ms.
         */
        HOURS("hour", MINUTES.getUnitPeriodMilliseconds() * 60),
        DAYS("day", HOURS.getUnitPeriodMilliseconds() * 24);

        /**
         * values() returns a new array on every call, so it is cached once; the stream sort in
         * estimateUnit does not reorder this array.
         */
        private static final OldPeriodUnit[] VALUES = OldPeriodUnit.values();

        private final String unitName;

        private final long unitPeriodMilliseconds;

        OldPeriodUnit(String unit, long milliseconds) {
            this.unitName = unit;
            this.unitPeriodMilliseconds = milliseconds;
        }

        // picks the largest unit that divides the period evenly
        public static OldPeriodUnit estimateUnit(long milliseconds) {
            // If no unit divides evenly, MINUTES is returned. For example, 90,000 ms gives
            // MINUTES, and the caller's integer division then yields a value of 1. A period of 0
            // ms divides by every unit, so it gives DAYS with a value of 0.
            return Arrays.stream(VALUES)
                    .sorted(Comparator.reverseOrder())
                    .filter(unit -> milliseconds % unit.getUnitPeriodMilliseconds() == 0)
                    .findFirst()
                    .orElse(MINUTES);
        }

        public String getUnitName() {
            return unitName;
        }

        public long getUnitPeriodMilliseconds() {
            return unitPeriodMilliseconds;
        }
    }
}
