/*
 * Holds one link between a notification definition and a process definition plus activity
 * definition, all three held as string ids. The default constructor leaves every field null, and
 * the three-argument one fills every field except id.
 */
package com.talrarex.database;

/**
 * Obiektrelacyjnydanychtabeliplusmpm_nt_procact
 *
 */
public class NotificationProcActTable {
	
	/**
	 * Id
	 */
	private Long id;
	
	/**
	 * Id powiadomienia
	 */
	private String notificationDefId;
	
	/**
	 * Id definicji procesu
	 */
	private String processDefId;
	
	/**
	 * Id definicji aktywności
	 */
	private String activityDefId;

	/**
	 * Konstruktor domyślny
	 */
	public NotificationProcActTable() {
	}

	/**
	 * Konstruktor inicjalizujący pola obiektu
	 * @param notificationDefId
	 * @param processDefId
	 * @param activityDefId
	 */
	public NotificationProcActTable(String notificationDefId,
			String processDefId, String activityDefId) {
		super();
		this.notificationDefId = notificationDefId;
		this.processDefId = processDefId;
		this.activityDefId = activityDefId;
	}

	/**
	 * id is filled only through setId, so a newly constructed object returns null here until setId
	 * is called.
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNotificationDefId() {
		return notificationDefId;
	}

	public void setNotificationDefId(String notificationDefId) {
		this.notificationDefId = notificationDefId;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getActivityDefId() {
		return activityDefId;
	}

	public void setActivityDefId(String activityDefId) {
		this.activityDefId = activityDefId;
	}
}
