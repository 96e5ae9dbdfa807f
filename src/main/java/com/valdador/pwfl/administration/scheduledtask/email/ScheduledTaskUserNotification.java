/*
 * JPA entity for table pm_st_user_notif, linking a scheduled task to a User through the task_id
 * and user_id foreign keys. Ids come from the pm_st_user_notif_seq sequence, and Lombok provides
 * the accessors, constructors and a builder.
 */
package com.valdador.pwfl.administration.scheduledtask.email;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.user.User;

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
@Table(name = "pm_st_user_notif")
@SequenceGenerator(name = "pm_st_user_notif_seq", sequenceName = "pm_st_user_notif_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ScheduledTaskUserNotification {
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_st_user_notif_seq")
	private Long id;
	
	/**
	 * Both links are many-to-one, so a task may have several user rows and a user may be attached
	 * to several tasks.
	 */
	@ManyToOne
	@JoinColumn(name = "task_id")
	private ScheduledTasksTable task;
	
	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

}
