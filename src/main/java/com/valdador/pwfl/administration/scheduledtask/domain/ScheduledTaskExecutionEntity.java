/*
 * JPA entity for one planned execution of a scheduled task: the task id and the planned time, with
 * the id drawn from a database sequence. Lombok generates its accessors and constructors.
 */
package com.valdador.pwfl.administration.scheduledtask.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_scheduled_tasks_executions")
@SequenceGenerator(name = "pm_scheduled_tasks_executions_id_seq", sequenceName = "pm_scheduled_tasks_executions_id_seq")
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "scheduledTaskId", "plannedExecutionTimeUtc"})))
@NoArgsConstructor
public class ScheduledTaskExecutionEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduled_tasks_executions_id_seq")
    private Long id;
    @Column(name = "scheduled_task_id", nullable = false)
    private Long scheduledTaskId;
    @Column(name = "planned_execution_time_utc", nullable = false)
    private LocalDateTime plannedExecutionTimeUtc;

    // Used for new rows. It leaves id null so that it is generated on persist.
    public ScheduledTaskExecutionEntity(final Long scheduledTaskId, final LocalDateTime plannedExecutionTimeUtc) {
        this.scheduledTaskId = scheduledTaskId;
        this.plannedExecutionTimeUtc = plannedExecutionTimeUtc;
    }
}
