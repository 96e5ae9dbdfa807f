package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.assignment.TransferType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A record that an activity of one user went to another (the delegated user), and how.
 */
@Entity
@Table(name = "pm_delegatedactivities")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(exclude = "id")
public class DelegatedActivity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "activityid")
	private String activityId;

	/** The user the activity came from. */
	@Column(name = "userid")
	private String userId;

	/** The user the activity went to. */
	@Column(name = "delegateduser")
	private String delegatedUser;

	@Enumerated(EnumType.STRING)
	@Column(name = "transfertype")
	private TransferType transferType;

	/** Whether the activity went on by a redirection of the user's tasks. */
	@Column(name = "redirection")
	private boolean redirection;

	public DelegatedActivity(String activityId, String userId, String delegatedUser) {
		this.activityId = activityId;
		this.userId = userId;
		this.delegatedUser = delegatedUser;
	}

	public DelegatedActivity(String activityId, String userId, String delegatedUser, boolean redirection) {
		this(activityId, userId, delegatedUser);
		this.redirection = redirection;
	}

	public DelegatedActivity(String activityId, String userId, String delegatedUser, TransferType transferType) {
		this(activityId, userId, delegatedUser);
		this.transferType = transferType;
	}
}
