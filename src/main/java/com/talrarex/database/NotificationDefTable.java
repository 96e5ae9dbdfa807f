package com.talrarex.database;

/**
 * Obiektrelacyjnydanychtabeliplusmpm_nt_def
 *
 */
public class NotificationDefTable {
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie
	 * powiadomienia w przypadku utworzenia aktywności.
	 */
	public static final String conditionCreate 			= "create";

	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia w przypadku rozpoczęcia aktywności.
	 */
	public static final String conditionStart 			= "start";
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia w przypadku zakończenia aktywności.
	 */
	public static final String conditionEnd				= "end";
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia przed datą przekazaną w zmiennej indeksu.
	 */
	public static final String conditionDeadLine		= "deadline";

	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia równa wartości przekazanej w NotificationDefTable.conditionVal.
	 */
	public static final String conditionEqual 			= "equal";
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia nie równa wartości NotificationDefTable.conditionVal.
	 */
	public static final String conditionNotEqual 		= "notequal";
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia mniejsza od wartości NotificationDefTable.conditionVal.
	 */
	public static final String conditionLess 			= "less";
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia większa od wartości  NotificationDefTable.conditionVal.
	 */
	public static final String conditionGreater 		= "greater";
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie 
	 * powiadomienia większa lub równa wartości NotificationDefTable.conditionVal.
	 */
	public static final String conditionGreaterOrEqual 	= "greaterorequal";
	
	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie
	 * powiadomienia mniejsza lub równa wartości NotificationDefTable.conditionVal.
	 */
	public static final String conditionLessOrEqual 	= "lessorequal";

	/**
	 * Przechowuje wartość określającą warunek, który spowoduje wywołanie
	 * powiadomienia jeśli wprowadzony w polu tekst zawiera się w 
	 * zmiennej reprezentującej indeks.
	 */
	public static final String conditionLike 			= "like";

	/**
	 * Id
	 */
	private Long id;
	
	/**
	 * Nazwa powiadomienia
	 */
	private String name;

	/**
	 * Tytuł wiadomości e-mail
	 */
	private String subject;

	/**
	 * Ścieżka do pliku z szablonem wiadomości
	 */
	private String templatePath;
	
	/**
	 * Typ warunku wywołującego powiadomienie 
	 */
	private String conditionType;
	
	/**
	 * Zmienna lub indeks którego wartości używamy jako warunek wywoania
	 * powiadomienia
	 */
	private String conditionVarName;
	
	/**
	 * Wartość warunku niezbędna do wywołania powiadomienia
	 */
	private String conditionVal;

	private Boolean recipientPerformer;

	public Boolean isRecipientPerformer() {
		return recipientPerformer;
	}

	public Boolean getRecipientPerformer() {
		return recipientPerformer;
	}

	public void setRecipientPerformer(Boolean recipientPerformer) {
		this.recipientPerformer = recipientPerformer;
	}

	/**
	 * Konstruktor inicjalizujący wartości pól obiektu
	 * @param name
	 * @param subject
	 * @param templatePath
	 * @param conditionType
	 * @param conditionVarName
	 * @param conditionVal
	 */
	public NotificationDefTable(String name, String subject,
			String templatePath, String conditionType,
			String conditionVarName, String conditionVal) {
		super();
		this.name = name;
		this.subject = subject;
		this.templatePath = templatePath;
		this.conditionType = conditionType;
		this.conditionVarName = conditionVarName;
		this.conditionVal = conditionVal;
	}
	
	/**
	 * Konstruktor domyślny
	 */
	public NotificationDefTable() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

	public String getConditionVarName() {
		return conditionVarName;
	}

	public void setConditionVarName(String conditionVarName) {
		this.conditionVarName = conditionVarName;
	}

	public String getConditionVal() {
		return conditionVal;
	}

	public void setConditionVal(String conditionVal) {
		this.conditionVal = conditionVal;
	}
}
