package com.talrarex.database;

import com.talrarex.i18n.I18N;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Obiektrelacyjnydanychtabeliplusmpm_reports
 *
 */
public class ReportsTable {
	
	public static String REPORT_TYPE_JASPER = "jasper";
	public static String REPORT_TYPE_SQL = "sql";
	public static String REPORT_TYPE_VIEW = "view";
	
	public static String REPORT_ACCESS_PRIVATE = "private";
	public static String REPORT_ACCESS_PUBLIC = "public";
	
	/**
	 * Id
	 */
	private Long id;
	
	/**
	 * Widok z którego " wyciągane" są dane do wygenerowania raportu.
	 * Jeśli parametr ten jest określony rodzaj raportu określamy na jasper 
	 * -> raport jak w "indexach"
	 */
	private Long viewId;
	
	/**
	 * Nazwa raportu
	 */
	private String reportName;

	/**
	 * Opis raportu
	 */
	private String reportDescr;

	/**
	 * Priorytet do raportu. Możliwe wartości: private, public
	 */
	private String accessLevel;
	
	/**
	 * Nazwa użytkownika u nietóego dodano raport
	 */
	private String userName;
	
	/**
	 * przyjmuje wartość 0 lub 1. Określa czy po wygenerowaniu raport
	 * odrazu zostanie otwarty, czy pojawi się przed nim okno pozwulające użytkownikowi na
	 * filtorwanie wyników lub wybranie formatu (PDF, DOC)
	 */
	private String showFormOnResult;
	
	/**
	 * Jeśli true (lub 1) to raport zawierać może formularz do
	 * filtorwania wygenerowanego raportu /
	 * Ten parametr ma działanie analogiczne do parametru showFormOnResult
	 */
	private String canFilterResult;

	private I18N i18n;

	/**
	 * Rodzaj raportu
	 */
	private String reportType;

	/**
	 * Ścieżka z AN / file:// do zapytania
	 */
	private String reportDefinitionPath;

	public ReportsTable(Long viewId, String reportName, String reportDescr, String accessLevel, String userName, String showFormOnResult, String canFilterResult) {
		super();
		this.viewId = viewId;
		this.reportName = reportName;
		this.reportDescr = reportDescr;
		this.accessLevel = accessLevel;
		this.userName = userName;
		this.showFormOnResult = showFormOnResult;
		this.canFilterResult = canFilterResult;
	}

	
	/**
	 * Konstruktor domyślny
	 */
	public ReportsTable() {
		
	}

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getReportName() {
		return reportName;
	}
	
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	public String getReportDescr() {
		return reportDescr;
	}
	
	public void setReportDescr(String reportDescr) {
		this.reportDescr = reportDescr;
	}
	
	public String getAccessLevel() {
		return accessLevel;
	}

	public String getAccessLevelName() {
		if(i18n == null){
			i18n = new I18N(LocaleContextHolder.getLocale());
		}
		if(accessLevel.compareTo("private") == 0){
			return i18n.getString("Prywatny");
		} else if(accessLevel.compareTo("public") == 0){
			return i18n.getString("Publiczny");
		} else {
			return accessLevel;
		}
	}
	
	public void setAccessLevel(String accessLevel) {
		this.accessLevel = accessLevel;
	}

    public String getUserName()
    {
        return this.userName;
    }
	
	public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getShowFormOnResult()
    {
        return this.showFormOnResult;
    }
	
	public void setShowFormOnResult(String showFormOnResult)
    {
        this.showFormOnResult = showFormOnResult;
    }

    public String getCanFilterResult()
    {
        return this.canFilterResult;
    }
	
	public void setCanFilterResult(String canFilterResult)
    {
        this.canFilterResult = canFilterResult;
    }

    public Long getViewId()
    {
        return this.viewId;
    }

    public void setViewId(Long viewId)
    {
        this.viewId = viewId;
    }

    public String getReportType()
    {
        return this.reportType;
    }

    public void setReportType(String reportType)
    {
        this.reportType = reportType;
    }

    public String getReportDefinitionPath()
    {
        return this.reportDefinitionPath;
    }

    public void setReportDefinitionPath(String reportDefinitionPath)
    {
        this.reportDefinitionPath = reportDefinitionPath;
    }

    public I18N getI18n() {
        return i18n;
    }

    public void setI18n(I18N i18n) {
        this.i18n = i18n;
    }
}
