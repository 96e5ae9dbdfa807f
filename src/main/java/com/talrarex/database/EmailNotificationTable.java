package com.talrarex.database;

import com.talrarex.util.Tools;

/**
 * Obiektrelacyjnydanychtabeliemail_notification
 *
 */
public class EmailNotificationTable {
	/**
	 * Id
	 */
	private Long id;
	
	/**
	 * Nazwa procesu do którego zostanie przypisane powiadomienie
	 */
	private String sProcessTypeName;

	/**
	 * Nazwa aktywności procesu do której zostanie przypisane powiadomienie
	 */
	private String sTaskName;
	
	
	/**
	 * Identyfikator grupy lub użytkownika do którego będzieskierowanypowiadomienie
	 */
	private String sUserName;
	
	
	/**
	 * rodzajpowiadomienia: create, start, end
	 */
	private String sNotificationType;

	/*
	 * sIsGruopwpisuje jeśli uzytkownik jest grupą.
	 */
	private String sIsGroup;
	/**
	 * Konstruktor domyślny
	 */
	public EmailNotificationTable() {
		
	}

	/**
	 * Konstruktor inicjalizujący pola obiektu
	 */
	public EmailNotificationTable(String processTypeName, String taskName,
			String userName, String notificationType, String isGroup) {
		super();
		this.sProcessTypeName = processTypeName;
		this.sTaskName = taskName;
		this.sUserName = userName;
		this.sNotificationType = notificationType;
		this.sIsGroup = isGroup;
	}


	public Long getId() {
		return id;
	}


	public void setId(Long id) {
		this.id = id;
	}

	public String getSIsGroup() {
		return sIsGroup;
	}

	public void setSIsGroup(String sIsGroup) {
		this.sIsGroup = sIsGroup;
	}

	public String getSProcessTypeName() {
		return sProcessTypeName;
	}


	public void setSProcessTypeName(String processTypeName) {
		sProcessTypeName = processTypeName;
	}


	public String getSTaskName() {
		return sTaskName;
	}


	public void setSTaskName(String taskName) {
		sTaskName = taskName;
	}


	public String getSUserName() {
		return Tools.decodeJavaUTF8String(sUserName);
	}


	public void setSUserName(String userName) {
		sUserName = userName;
	}

	
	public String getSNotificationType() {
		return sNotificationType;
	}

	
	public void setSNotificationType(String notificationType) {
		sNotificationType = notificationType;
	}
}
