package com.talrarex.database;

/**
 * Obiektrelacyjnydanychtabeliplusmpm_nt_recipient
 *
 */
public class NotificationRecipientTable {
	/**
	 * Przechowuje wartość definiującą sposób ustawienia odbiorcy na użytkownika
	 */
	public static final String recipientUser = "user";
	
	
	/**
	 * Przechowuje wartość definiującą sposób ustawienia odbiorcy na użytkownika,
	 * którego login jest przechowywany w zmiennej procesowej
	 */
	public static final String recipientUserVariable = "userVariable";
	
	/**
	 * Przechowuje wartość definiującą sposób ustawienia odbiorcy na grupę
	 */
	public static final String recipientGroup = "group";
	
	/**
	 * Przechowuje wartość definiującą sposób ustawienia odbiorcy na
	 * przypisanie do odbiorcy użytkownika który w aktywności z o określonym identyfikatorze
	 */
	public static final String recipientPosition = "position";
	
	/**
	 * Przechowuje wartość definiującą sposób ustawienia odbiorcy na
	 * przypisanie do odbiorcy przełożonego użytkownika który w 
	 * aktywności z o określonym identyfikatorze
	 */
	public static final String recipientParticipantHigherPosition = "participanthigherposition";
	
	/**
	 * Przechowuje wartość definiującą sposób ustawienia odbiorcy na
	 * grupę przypisaną do aktywności z o określonym identyfikatorze
	 */
	public static final String recipientParticipant = "participant";
	
	/**
	 * Przechowuje wartość definiującą sposób ustawienia odbiorcy na
	 * wszyscy opiekuni ścieżki.
	 */
	public static final String recipientAllParticipants = "allparticipants";

	/**
	 * Id
	 */
	private Long id;

	/**
	 * Id powiadomienia
	 */
	private String notificationDefId;
	
	/**
	 * Rodzaj odbiorcy
	 */
	private String recipientType;
	
	/**
	 * Login użytkownika, grupy lub await_name
	 */
	private String recipientVal;
	
	/**
	 * Zmienna ta przyjmuje wartość true w przypadku gdy
	 * użytkownik który ma zostać wykluczony z odbiorców powiadomienia
	 */
	private String recipientExcluded;

	/**
	 * Konstruktor domyślny
	 */
	public NotificationRecipientTable() {
	}

	/**
	 * Konstruktor inicjalizujący pola obiektu
	 * @param notificationDefId
	 * @param recipientType
	 * @param recipientVal
	 * @param recipientExcluded
	 */
	public NotificationRecipientTable(String notificationDefId,
			String recipientType, String recipientVal,
			String recipientExcluded) {
		super();
		this.notificationDefId = notificationDefId;
		this.recipientType = recipientType;
		this.recipientVal = recipientVal;
		this.recipientExcluded = recipientExcluded;
	}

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

	public String getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	public String getRecipientVal() {
		return recipientVal;
	}

	public void setRecipientVal(String recipientVal) {
		this.recipientVal = recipientVal;
	}

	public String getRecipientExcluded() {
		return recipientExcluded;
	}

	public void setRecipientExcluded(String recipientExcluded) {
		this.recipientExcluded = recipientExcluded;
	}
}
