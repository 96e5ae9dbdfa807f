package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;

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

/**
 * The activities of an inactive user go to another user instead: those of one process or activity
 * definition, or all of them where the definition is left empty.
 */
@Entity
@Table(name = "pm_activityredirection")
@SequenceGenerator(name = "pm_activityredirection_seq", sequenceName = "pm_activityredirection_seq")
@Getter
@Setter
@NoArgsConstructor
public class ActivityRedirection {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_activityredirection_seq")
    private Long id;

    private String userName;

    @ManyToOne
    @JoinColumn(name = "targetuserid")
    private User targetUser;

    private String processDefId;

    private String activityDefId;
}
