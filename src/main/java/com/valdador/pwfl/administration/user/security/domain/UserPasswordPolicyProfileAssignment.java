/*
 * Persistence entity linking one password policy profile to one user group, one row per pair in
 * pm_userpswdprofileassign; it is the owning side of the profile's assignedGroups set.
 */
package com.valdador.pwfl.administration.user.security.domain;

import com.valdador.pwfl.administration.user.UserGroup;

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
@Table(name = "pm_userpswdprofileassign")
@SequenceGenerator(name = "pm_userpswdprofileassign_seq", sequenceName = "pm_userpswdprofileassign_seq")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserPasswordPolicyProfileAssignment {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_userpswdprofileassign_seq")
	private Long id;

	/**
	 * Both references load eagerly with each assignment and their join columns reject null; the
	 * builder leaves id null unless set, letting the sequence assign it on persist.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "userprofileid", nullable = false)
	private UserPasswordPolicyProfile userProfile;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "groupid", nullable = false)
	private UserGroup group;

}
