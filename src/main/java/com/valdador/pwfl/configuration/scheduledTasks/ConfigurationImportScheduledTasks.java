/*
 * Imports scheduled task categories and their tasks from DTOs within one transaction. For each
 * category a target is resolved first; then each of its selected tasks is built as a new row with
 * its parameters, saved and recorded in the import audit. Periods arrive either as a value and a
 * unit or, in an older form, as milliseconds converted through OldPeriodUnit.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportScheduledTasks {

    private final static Logger log = LoggerFactory.getLogger(ConfigurationImportScheduledTasks.class);

    @Transactional
    public void importConfiguration(
            List<ConfigurationDtoScheduledTaskCategory> categories,
            boolean deactivateScheduledTasks,
            ConfigurationTransferAudit importAudit
    ) {
        for (ConfigurationDtoScheduledTaskCategory category : categories) {
            ScheduledTaskCategory taskCategory;
            // The default system category stands for tasks without a category, so its tasks are
            // saved with a null category.
            if (category.isDefaultSystemCategory()) {
                taskCategory = null;
            } else {
                // Categories are matched by name: an existing one is reused and receives the
                // imported tasks, otherwise a new one is saved before its tasks reference it.
                ScheduledTaskCategory scheduledTaskCategory = ScheduledTaskCategoryDAO.getByName(category.getName());
                if (scheduledTaskCategory != null) {
                    log.info(String.format("Category with name %s already exists", category.getName()));
                    taskCategory = scheduledTaskCategory;
                } else {
                    taskCategory = ConfigurationDtoScheduledTasksCategoriesConverter.toEntity(category);
                    ScheduledTaskCategoryDAO.save(taskCategory);
                }
            }

            for (ConfigurationDtoScheduledTask scheduledTask : category.getOnlySelectedElements()) {
                // Every selected task becomes a new row; tasks are not matched against existing
                // ones, so importing the same task twice stores it twice.
                ScheduledTasksTable scheduledTasksTable = new ScheduledTasksTable();
                scheduledTasksTable.setName(scheduledTask.getName());
                scheduledTasksTable.setDescription(scheduledTask.getDescription());
                // A task is active only when deactivation was not requested and its exported flag
                // parses as true; BooleanUtils.toBoolean treats null or unrecognised text as
                // false.
                scheduledTasksTable.setIs_active(
                        !deactivateScheduledTasks
                                && BooleanUtils.toBoolean(scheduledTask.getActive().getValue())
                );
                // Imported tasks start as not processing.
                scheduledTasksTable.setIs_processing(false);
                scheduledTasksTable.setSaveHistory(scheduledTask.getSaveHistory());
                scheduledTasksTable.setClass_name(scheduledTask.getClassName());
                scheduledTasksTable.setMethod_name(scheduledTask.getMethodName());
                scheduledTasksTable.setFirst_run(scheduledTask.getFirstRun());
                scheduledTasksTable.setCategory(taskCategory);
                scheduledTasksTable.setRun_once(scheduledTask.isRunOnce());
                Long periodMilliseconds = scheduledTask.getPeriodMilliseconds();
                if (periodMilliseconds != null) { // period given in milliseconds is converted to a value and unit
                    OldPeriodUnit periodUnit = OldPeriodUnit.estimateUnit(periodMilliseconds);
                    // Integer division: 7,200,000 ms picks HOURS and gives 2, while 90,000 ms
                    // divides evenly by no unit, falls back to MINUTES and gives 1.
                    long periodValue = periodMilliseconds / periodUnit.getUnitPeriodMilliseconds();
                    scheduledTasksTable.setPeriodValue(scheduledTask.isRunOnce() ? null : Long.valueOf(periodValue));
                    // PeriodUnit.valueOf by name requires PeriodUnit to declare a constant with
                    // the same name as the chosen OldPeriodUnit; run-once tasks get neither value
                    // nor unit.
                    scheduledTasksTable.setPeriodUnit(scheduledTask.isRunOnce() ? null : PeriodUnit.valueOf(periodUnit.name()));
                } else {
                    scheduledTasksTable.setPeriodValue(scheduledTask.isRunOnce() ? null : scheduledTask.getPeriodValue());
                    // For a recurring task the unit string must name a PeriodUnit constant;
                    // valueOf throws on a null or unknown name.
                    scheduledTasksTable.setPeriodUnit(scheduledTask.isRunOnce() ? null : PeriodUnit.valueOf(scheduledTask.getPeriodUnit()));
                }

                // Parameter rows are built with a reference to the new task row and attached to it
                // before the save.
                List<ScheduledTasksParametersTable> scheduledTasksParameters = ConfigurationDtoScheduledTaskParametersConverter.toEntity(scheduledTask.getScheduledTaskParameters().getList(), scheduledTasksTable);

                scheduledTasksTable.setScheduled_tasks_parameters(scheduledTasksParameters);

                ScheduledTasksTableDAO.save(scheduledTasksTable);
                log.trace(
                        "[CONFIG TRANSFER] Scheduled task {} added",
                        scheduledTask.getName()
                );
                // The audit lists each task by name under SCHEDULED_TASKS, once per saved task.
                importAudit.addElement(ConfigurationTransferAudit.ElementType.SCHEDULED_TASKS, scheduledTask.getName());
            }
        }
    }

    // Units used to convert a period given in milliseconds
    private enum OldPeriodUnit {
        MINUTES("minute", 60 * 1000L),
        /**
         * HOURS and DAYS are derived from constants declared before them, which are already
         * initialised at that point: 3,600,000 and 86,400,000 ms.
         */
        HOURS("hour", 60 * MINUTES.getUnitPeriodMilliseconds()),
        DAYS("day", 24 * HOURS.getUnitPeriodMilliseconds());
        /**
         * values() is cached because it returns a new array on each call.
         */
        private static final OldPeriodUnit[] VALUES = values();
        private final String unitName;
        private final long unitPeriodMilliseconds;

        OldPeriodUnit(String unit, long milliseconds) {
            this.unitName = unit;
            this.unitPeriodMilliseconds = milliseconds;
        }

        public static OldPeriodUnit estimateUnit(long milliseconds) {
            // Reverse natural order of an enum is reverse declaration order, so units are tried
            // from DAYS down to MINUTES and the largest that divides evenly wins, with MINUTES as
            // the fallback. Zero ms divides by every unit and yields DAYS.
            return Arrays.stream(VALUES)
                    .sorted(Comparator.reverseOrder())
                    .filter(unit -> milliseconds % unit.getUnitPeriodMilliseconds() == 0)
                    .findFirst().orElse(MINUTES);
        }

        public String getUnitName() {
            return unitName;
        }

        public long getUnitPeriodMilliseconds() {
            return unitPeriodMilliseconds;
        }
    }

}
