package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.LocalDateTime;

/**
 * A user (the substitute) standing in for another (the substituted) from a start to an optional
 * finish, for every process or one process type, and for every role or one. The dates are kept as
 * milliseconds, which the queries compare.
 */
@Entity
@Table(name = "pm_substitution")
@SequenceGenerator(name = "pm_substitution_seq", sequenceName = "pm_substitution_seq")
@Getter
@Setter
@NoArgsConstructor
public class Substitution {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_substitution_seq")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "substitutedid", nullable = false)
    private User substituted;

    @ManyToOne
    @JoinColumn(name = "substituteid", nullable = false)
    private User substitute;

    @ManyToOne
    @JoinColumn(name = "roleid")
    private Role role;

    private String processDefId;

    @Column(name = "lstartdate", nullable = false)
    private Long lStartDate;

    @Column(name = "lfinishdate")
    private Long lFinishDate;

    public LocalDateTime getStartDate() {
        return lStartDate == null ? null : new LocalDateTime(lStartDate);
    }

    public void setStartDate(LocalDateTime startDate) {
        this.lStartDate = startDate == null ? null : startDate.toDateTime().getMillis();
    }

    public LocalDateTime getFinishDate() {
        return lFinishDate == null ? null : new LocalDateTime(lFinishDate);
    }

    public void setFinishDate(LocalDateTime finishDate) {
        setFinishDate(finishDate, false);
    }

    /**
     * @param endOfDay whether the substitution lasts to the end of the finish date's day
     */
    public void setFinishDate(LocalDateTime finishDate, boolean endOfDay) {
        if (finishDate != null && endOfDay) {
            finishDate = finishDate.millisOfDay().withMaximumValue();
        }
        this.lFinishDate = finishDate == null ? null : finishDate.toDateTime().getMillis();
    }
}
