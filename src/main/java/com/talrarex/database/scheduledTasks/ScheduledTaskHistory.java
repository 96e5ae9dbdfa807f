/*
 * A JPA entity with one row per run of a scheduled task, linked to its task through the task_id
 * column; ScheduledTaskHistoryDAO reads them a page at a time per task.
 */
package com.talrarex.database.scheduledTasks;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One run of a scheduled task that keeps its history: when it ran, whether it succeeded, and what
 * it returned.
 */
@Entity
@Table(name = "pm_scheduled_task_history")
@SequenceGenerator(name = "pm_scheduled_task_history_seq", sequenceName = "pm_scheduled_task_history_seq")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduled_task_history_seq")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "task_id")
    private ScheduledTasksTable task;

    /**
     * The default sort key of ScheduledTaskHistoryDAO.getByTaskId, latest first.
     */
    private Date startDate;

    private Date finishDate;

    private boolean success;

    /**
     * A text column, with no length limit set here.
     */
    @Column(columnDefinition = "text")
    private String result;
}
