/*
 * JPA entity describing a password policy profile: length bounds, character-class requirements,
 * password history, lockout and unblock settings, and a priority. Ids come from a named database
 * sequence. Its two collections are inverse sides mapped by userProfile on the child entities,
 * loaded lazily and cascading every operation, so persisting or removing a profile carries its
 * group assignments and global-profile rows with it.
 */
package com.valdador.pwfl.administration.user.security.domain;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "pm_userpasswordpolicyprofile")
@SequenceGenerator(name = "pm_usrpswdpolicyprof_seq", sequenceName = "pm_usrpswdpolicyprof_seq")
public class UserPasswordPolicyProfile {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_usrpswdpolicyprof_seq")
    @Getter
    @Setter
    private Long id;

    @Column(nullable = false)
    @Getter
    @Setter
    private String profileKey;

    /**
     * Has no nullable=false, unlike the length bounds, so a profile may leave it empty.
     */
    @Getter
    @Setter
    private Long changePasswordTime;

    @Column(nullable = false)
    @Getter
    @Setter
    private Long minPasswordLength;

    @Column(nullable = false)
    @Getter
    @Setter
    private Long maxPasswordLength;

    @Column(nullable = false)
    @Getter
    @Setter
    private Boolean requireVariableLetterSize;

    @Column(nullable = false)
    @Getter
    @Setter
    private Boolean requireNumbers;

    @Column(nullable = false)
    @Getter
    @Setter
    private Boolean requireSpecialCharacters;

    /**
     * Stored under a column name that differs from the field name, so queries written against the
     * table must use numRememberedPasswords.
     */
    @Column(name = "numRememberedPasswords")
    @Getter
    @Setter
    private Long numberOfRememberedBackPasswords;

    /**
     * Both lockout fields are nullable, so callers must handle a profile that sets neither of
     * them.
     */
    @Getter
    @Setter
    private Long blockAfterLoginAttempts;

    @Getter
    @Setter
    private Long unblockAfter;

    @Column(nullable = false)
    @Getter
    @Setter
    private Boolean sendUnblockingEmail;

    @Column(nullable = false)
    @Getter
    @Setter
    private Long priority;

    /**
     * Because of CascadeType.ALL, removing a profile also removes its assignment rows through the
     * assignment's userProfile side.
     */
    @OneToMany(mappedBy = "userProfile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @Getter
    @Setter
    private Set<UserPasswordPolicyProfileAssignment> assignedGroups;

    @OneToMany(mappedBy = "userProfile", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @Getter
    @Setter
    private Set<GlobalPasswordPolicyProfile> globalProfile;

}
