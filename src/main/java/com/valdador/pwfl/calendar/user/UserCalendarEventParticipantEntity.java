/*
 * Persists one user's participation in a calendar event as a row of pm_user_cal_event_participant,
 * linking an event and a user with an invitation status. Ids come from their own sequence. Lombok
 * generates accessors, a builder and both constructors, and UserCalendarMapper turns rows into
 * participant and invitation models.
 */
package com.valdador.pwfl.calendar.user;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.event.EventInvitationStatus;
import com.valdador.pwfl.calendar.event.UserCalendarEventEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_user_cal_event_participant")
@SequenceGenerator(name = "pm_usrcaleventprtcpnt_id_seq", sequenceName = "pm_usrcaleventprtcpnt_id_seq")
@Getter @Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UserCalendarEventParticipantEntity {

    /**
     * Holds the name of the event field below, for code that refers to that association by name.
     */
    public static final String JOIN_EVENT = "event";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_usrcaleventprtcpnt_id_seq")
    private Long id;

    /**
     * Every row must reference an event, since the join column is not nullable.
     */
    @ManyToOne
    @JoinColumn(name = "event_id", nullable = false)
    private UserCalendarEventEntity event;

    /**
     * The user is loaded together with the participant, and a row cannot exist without one.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * Stored as the enum constant's name, so renaming a constant breaks existing rows; the
     * no-argument constructor starts at UNKNOWN.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private EventInvitationStatus status = EventInvitationStatus.UNKNOWN;

}
