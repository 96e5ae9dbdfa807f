package com.talrarex.database;

/**
 * Obiekt relacyjny dla tabeli talrarex_reports_shares
 */
public class ReportsProtectionTable {

	/**
	 * Id
	 */
	private Long id;

	/**
	 * Identyfikator raportu którego uprawnienia są definiowane
	 */
	private String reportId;

	/**
	 * Identyfikator użytkownika dla którego nadajemy uprawnienia
	 */
	private String shareUserId;

	/**
	 * Przechowuje wartość true, jeśli chcemy udostępnić
	 * kalendarz grupie
	 */
	private String isGroup;

	/**
	 * Konstruktor przypisujący wszystkie pola obiektu
	 * @param reportId
	 * @param shareUserId
	 * @param isGroup
	 */
	public ReportsProtectionTable(String reportId, String shareUserId,
			String isGroup) {
		super();
		this.reportId = reportId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}

	/**
	 * Konstruktor domyślny
	 */
	public ReportsProtectionTable() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getShareUserId() {
		return shareUserId;
	}

	public void setShareUserId(String shareUserId) {
		this.shareUserId = shareUserId;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public String getIsGroupView() {
		if (this.isGroup != null
				&& this.isGroup.compareTo("true") == 0) {
			return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
		} else {
			return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
		}
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}
}
