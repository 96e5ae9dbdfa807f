/*
 * A JPA entity for the pm_scheduled_tasks_cat table, numbered from the pm_scheduled_tasks_cat_seq
 * sequence, with Lombok accessors.
 */
package com.talrarex.database.scheduledTasks;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group of scheduled tasks, under the name that the administration lists them by.
 */
@Entity
@Table(name = "pm_scheduled_tasks_cat")
@SequenceGenerator(name = "pm_scheduled_tasks_cat_seq", sequenceName = "pm_scheduled_tasks_cat_seq")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskCategory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduled_tasks_cat_seq")
    private Long id;

    /**
     * ScheduledTaskCategoryDAO.getByName looks categories up by this value and takes the first
     * hit, so the code does not require names to be unique.
     */
    private String name;

    public ScheduledTaskCategory(String name) {
        this.name = name;
    }
}
