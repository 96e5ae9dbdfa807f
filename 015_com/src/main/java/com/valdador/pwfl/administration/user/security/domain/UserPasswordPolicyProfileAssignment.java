/*
 * Join entity linking one password policy profile to one user group, with both foreign keys
 * required. Both sides are fetched eagerly, so loading an assignment always brings its profile and
 * group along. Lombok's builder and all-args constructor let callers create instances without
 * setters.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_userpswdprofileassign")
@SequenceGenerator(name = "pm_userpswdprofileassign_seq", sequenceName = "pm_userpswdprofileassign_seq")
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class UserPasswordPolicyProfileAssignment {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_userpswdprofileassign_seq")
    @Getter
    @Setter
    private Long id;

    /**
     * Owning side of the profile's assignedGroups mapping, so the userprofileid column is written
     * from this field and not from the collection.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "userprofileid", nullable = false)
    @Getter
    @Setter
    private UserPasswordPolicyProfile userProfile;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "groupid", nullable = false)
    @Getter
    @Setter
    private UserGroup group;

}
