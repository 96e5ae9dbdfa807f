/*
 * A JPA entity in pm_useravatar. A user may have several rows, and the mini flag tells the small
 * copy from the full one. UserAvatarDaoImpl looks a row up by the user's login together with that
 * flag.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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

/**
 * A user's avatar, full or mini: the picture the user gave, the one drawn from the initials, and
 * the background color.
 */
@Entity
@Table(name = "pm_useravatar")
@SequenceGenerator(name = "pm_useravatar_seq", sequenceName = "pm_useravatar_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserAvatar {

    /**
     * The id is taken from the pm_useravatar_seq sequence declared on the class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_useravatar_seq")
    private Long id;

    /**
     * Many avatar rows can point at one user, and the userid column is declared not null.
     */
    @ManyToOne
    @JoinColumn(name = "userid", nullable = false)
    private User user;

    private boolean mini;

    @Enumerated(EnumType.STRING)
    private DivanteColor backgroundColor;

    /**
     * The picture the user gave and the one drawn from the initials are kept side by side as raw
     * bytes.
     */
    private byte[] avatar;

    private byte[] generatedAvatar;
}
