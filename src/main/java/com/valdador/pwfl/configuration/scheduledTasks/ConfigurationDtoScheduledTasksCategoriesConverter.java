/*
 * Converts scheduled task categories, together with their tasks, into export DTOs, and builds a
 * bare category entity back from a DTO for import.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoScheduledTasksCategoriesConverter {

    public static List<ConfigurationDtoScheduledTaskCategory> convertToDto(List<ScheduledTaskCategory> scheduledTaskCategories) {
        // Each category is converted with its tasks, categories for which getOnlySelectedElements
        // is empty are dropped, and the rest are sorted by name in ascending order.
        return scheduledTaskCategories.stream()
                .map(ConfigurationDtoScheduledTasksCategoriesConverter::convertToDto)
                .filter(configurationDtoScheduledTaskCategory -> !configurationDtoScheduledTaskCategory.getOnlySelectedElements().isEmpty())
                .sorted(DtoComparator.of(ConfigurationDtoScheduledTaskCategory.class, "name", SortDirection.ASC))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoScheduledTaskCategory convertToDto(ScheduledTaskCategory scheduledTaskCategory) {
        List<ConfigurationDtoScheduledTask> scheduledTasks;
        // A category with an ID loads its own tasks; one without an ID, such as the unsaved
        // placeholder built during export, collects the tasks that have no category.
        if (scheduledTaskCategory.getId() != null) {
            scheduledTasks = ScheduledTasksTableDAO.getByCategory(scheduledTaskCategory.getId()).stream()
                    .map(ConfigurationDtoScheduledTaskConverter::convertToDto)
                    .collect(Collectors.toList());
        } else {
            scheduledTasks = ScheduledTasksTableDAO.getUnassigned().stream()
                    .map(ConfigurationDtoScheduledTaskConverter::convertToDto)
                    .collect(Collectors.toList());
        }

        ConfigurationDtoScheduledTaskCategory configurationDtoScheduledTaskCategory = new ConfigurationDtoScheduledTaskCategory(scheduledTaskCategory.getName());
        configurationDtoScheduledTaskCategory.setList(scheduledTasks);

        return configurationDtoScheduledTaskCategory;
    }

    public static ScheduledTaskCategory toEntity(ConfigurationDtoScheduledTaskCategory category) {
        // Only the name is carried over; the new entity has no ID and no tasks, and the caller
        // must save it.
        return new ScheduledTaskCategory(category.getName());
    }
}
