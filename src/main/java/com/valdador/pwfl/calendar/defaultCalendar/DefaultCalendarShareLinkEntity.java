/*
 * JPA entity storing a user's share link token for their default calendar, in the
 * pm_default_calendar_share_link table. Its id comes from a dedicated sequence. The user and token
 * columns are both required.
 */
package com.valdador.pwfl.calendar.defaultCalendar;

import com.valdador.pwfl.administration.user.User;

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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Entity
@Builder
@AllArgsConstructor
@Table(name = "pm_default_calendar_share_link")
@SequenceGenerator(name = "pm_def_cal_share_link_id_seq",
        sequenceName = "pm_def_cal_share_link_id_seq")
public class DefaultCalendarShareLinkEntity {

    /**
     * Assigned from the pm_def_cal_share_link_id_seq generator on persist.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_def_cal_share_link_id_seq")
    @Getter
    @Setter
    private Long id;

    /**
     * Eager fetch means the user is loaded with the link, which the service relies on when it maps
     * a token to its user.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id", nullable = false)
    @Getter
    @Setter
    private User user;

    @Column(name = "share_link_id", nullable = false)
    @Getter
    @Setter
    private String shareLinkId;

    /**
     * Leaves the id null so it is generated when the entity is saved.
     */
    public DefaultCalendarShareLinkEntity(User user, String shareLinkId) {
        this.user = user;
        this.shareLinkId = shareLinkId;
    }

    /**
     * No-argument constructor for JPA instantiation, since the builder's all-args constructor
     * alone would not satisfy it.
     */
    public DefaultCalendarShareLinkEntity() {
    }
}
