/*
 * Maps one share of a calendar set to a row that points at the set and at either a user or a
 * group. CalendarSetSetEntity.shares is the inverse side of the calendarSet link, and the share
 * mapper decides which target column is filled.
 */
package com.valdador.pwfl.calendar.calendarSet.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.calendarSet.CalendarSetEntity;

import jakarta.persistence.Entity;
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
@Table(name = "pm_calendar_set_share")
@SequenceGenerator(name = "pm_calendar_set_share_id_seq", sequenceName = "pm_calendar_set_share_id_seq")
@NoArgsConstructor(force = true)
@Getter
@AllArgsConstructor
@Setter
@Builder
public class CalendarSetShareEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_set_share_id_seq")
    private Long id;

    /**
     * Required link to the shared set.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "calendar_set_id", nullable = false)
    private CalendarSetEntity calendarSet;

    /**
     * Both target columns are nullable, and the mapper fills only the one matching the share
     * target's type.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;
}
