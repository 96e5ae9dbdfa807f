/*
 * Maps pm_scheduled_task_component, linking a scheduled task id to the plug-in id it comes from.
 */
package com.valdador.pwfl.administration.scheduledtask.domain;

import jakarta.persistence.Column;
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
 * The plug-in that a scheduled task of a component comes from, one row per task.
 */
@Entity
@Table(name = "pm_scheduled_task_component")
@SequenceGenerator(name = "pm_scheduled_task_component_id_seq", sequenceName = "pm_scheduled_task_component_id_seq")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskComponentEntity {

    /**
     * Ids come from pm_scheduled_task_component_id_seq with JPA's default allocation size, since
     * none is set.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_scheduled_task_component_id_seq")
    private Long id;

    /**
     * Required: a row always names its task.
     */
    @Column(name = "scheduled_task_id", nullable = false)
    private Long scheduledTaskId;

    /**
     * May be null, as the column has no not-null constraint.
     */
    @Column(name = "plugin_id")
    private String pluginId;
}
