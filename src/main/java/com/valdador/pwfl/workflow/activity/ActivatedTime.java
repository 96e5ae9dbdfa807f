/*
 * Maps table pm_activated_time, recording for an activity the last time it was activated.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * When an activity was last activated, one row an activity.
 */
@Entity
@Table(name = "pm_activated_time")
@Getter
@Setter
public class ActivatedTime {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The column is declared unique, so there is at most one row for each activity id.
	 */
	@Column(name = "activityid", unique = true)
	private String activityId;

	@Column(name = "activatedtime")
	private Date activatedTime;
}
