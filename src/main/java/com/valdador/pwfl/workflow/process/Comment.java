package com.valdador.pwfl.workflow.process;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * A comment that a user wrote on an activity of a process, with the time it was written.
 */
@Entity
@Table(name = "pm_activitycomments")
@Getter
@Setter
public class Comment {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processid")
	private String processId;

	@Column(name = "processdefid")
	private String processDefId;

	@Column(name = "activityid")
	private String activityId;

	@Column(name = "activitydefid")
	private String activityDefId;

	@Column(name = "userid")
	private String userId;

	@Column(name = "activity_comment", length = 4000)
	private String comment;

	/** When the comment was written, in milliseconds since the epoch. */
	private long timestamp;

	@Transient
	public Date getCommentDate() {
		return new Date(timestamp);
	}
}
