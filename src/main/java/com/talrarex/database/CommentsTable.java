/*
 * JPA entity for the pm_comments table. The database assigns the id on insert (IDENTITY strategy),
 * so a newly built object has a null id until it is persisted. The timestamp, stored in the
 * comment_time column, counts milliseconds since the epoch, and getCommentDate turns it into a
 * Date. The no-argument constructor is the one JPA needs to build loaded rows.
 */
package com.talrarex.database;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A comment that a user left on a process or one of its activities, at a time in milliseconds.
 */
@Entity
@Table(name = "pm_comments")
public class CommentsTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String processId;

	private String activityId;

	private String userId;

	/**
	 * The column is declared with room for at most 4000 characters of comment text.
	 */
	@Column(length = 4000)
	private String comment;

	@Column(name = "comment_time")
	private Long timestamp;

	public CommentsTable() {
	}

	public CommentsTable(String processId, String activityId, String userId, String comment, Long timestamp) {
		this.processId = processId;
		this.activityId = activityId;
		this.userId = userId;
		this.comment = comment;
		this.timestamp = timestamp;
	}

	/**
	 * Null until the entity has been inserted, because the database fills it in.
	 */
	public Long getId() {
		return id;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The time of the comment as a date.
	 */
	public Date getCommentDate() {
		// A null timestamp gives null rather than failing when the Long is unboxed. For example, 0
		// becomes 1970-01-01T00:00:00Z.
		return timestamp == null ? null : new Date(timestamp);
	}
}
