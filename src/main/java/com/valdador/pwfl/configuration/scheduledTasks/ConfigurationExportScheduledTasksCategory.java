/*
 * Builds the scheduled-task part of a configuration export: every stored category with its tasks,
 * plus, when some tasks have no category, an extra category that gathers them.
 */
package com.valdador.pwfl.configuration.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportScheduledTasksCategory {

    @Autowired
    private MessageHelperBean messageHelper;

    public List<ConfigurationDtoScheduledTaskCategory> exportConfiguration() {
        List<ScheduledTaskCategory> scheduledTaskCategories = ScheduledTaskCategoryDAO.getAll();
        List<ConfigurationDtoScheduledTaskCategory> categoryDtos = ConfigurationDtoScheduledTasksCategoriesConverter.convertToDto(scheduledTaskCategories);

        // The placeholder category is never saved, so it has no ID and the converter fills it with
        // unassigned tasks; its name is the localized message for the given key. It is appended
        // after the sorted categories and flagged as the default system category, which import
        // maps back to no category.
        if (!ScheduledTasksTableDAO.getUnassigned().isEmpty()) {
            ScheduledTaskCategory unassignedCategory = new ScheduledTaskCategory(messageHelper.getMessage("Nieprzypisane"));
            ConfigurationDtoScheduledTaskCategory unassignedCategoryDto = ConfigurationDtoScheduledTasksCategoriesConverter.convertToDto(unassignedCategory);
            unassignedCategoryDto.setDefaultSystemCategory(true);
            categoryDtos.add(unassignedCategoryDto);
        }

        return categoryDtos;
    }
}
