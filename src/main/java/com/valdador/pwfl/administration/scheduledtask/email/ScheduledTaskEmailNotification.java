/*
 * JPA entity for table pm_st_email_notif: each row links one email address to a scheduled task
 * through the task_id foreign key. Its id is drawn from the pm_st_email_notif_seq sequence, and
 * Lombok generates the accessors, both constructors and a builder.
 */
package com.valdador.pwfl.administration.scheduledtask.email;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
@Table(name = "pm_st_email_notif")
@SequenceGenerator(name = "pm_st_email_notif_seq", sequenceName = "pm_st_email_notif_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ScheduledTaskEmailNotification {
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_st_email_notif_seq")
	private Long id;
	
	/**
	 * Many-to-one: several email rows may point to the same task.
	 */
	@ManyToOne
	@JoinColumn(name = "task_id")
	private ScheduledTasksTable task;
	
	@Column
	private String email;

}
