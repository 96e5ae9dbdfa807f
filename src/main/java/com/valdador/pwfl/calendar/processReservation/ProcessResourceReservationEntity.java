/*
 * Maps one reservation of a calendar resource by a workflow process to a database row. The row
 * holds the process, the resource, an all-day flag, the start and end times and an optional name
 * template.
 */
package com.valdador.pwfl.calendar.processReservation;

import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@SequenceGenerator(name = "pm_process_cal_res_rsrv_id_seq", sequenceName = "pm_process_cal_res_rsrv_id_seq")
@Table(name = "pm_process_cal_res_reservation")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
class ProcessResourceReservationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_process_cal_res_rsrv_id_seq")
    private Long id;

    /**
     * Loaded eagerly with the reservation, so the mapper's getProcess().getProcessId() needs no
     * further fetch.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "process_id", nullable = false)
    private ProcessEntity process;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "resource_id", nullable = false)
    private CalendarResourceEntity calendarResource;

    @Column(name = "all_day", nullable = false)
    private boolean allDay;

    @Column(name = "start_datetime_utc", nullable = false)
    private LocalDateTime startDateTimeUTC;

    @Column(name = "end_datetime_utc", nullable = false)
    private LocalDateTime endDateTimeUTC;

    /**
     * This is the only nullable column, so a reservation may have no name template.
     */
    @Column(name = "name_template")
    private String nameTemplate;

}
