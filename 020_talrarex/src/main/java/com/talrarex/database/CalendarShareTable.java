/*
 * Holds one calendar share row: the owner's id, the id the calendar is shared with, a string flag
 * for a group share, and an id that neither constructor sets. getIsGroupView turns the flag into
 * an HTML image tag for display.
 */
package com.talrarex.database;

/**
 * ObiektrelacyjnydanychtabeliCalendartb_calendar_shares
 */
public class CalendarShareTable {

	/**
	 * Id
	 */
	private Long id;

	/**
	 * Identyfikator użytkownika który udostępnia swój kalendarz
	 */
	private String ownerId;

	/**
	 * Identyfikator użytkownika dla którego udostępniamy kalendarz
	 */
	private String shareUserId;

	/**
	 * Przchowuje wartość true, jeśli chcemy udostępnić kalendarz grupie
	 */
	private String isGroup;

	public CalendarShareTable(String ownerId, String shareUserId,
			String isGroup) {
		super();
		this.ownerId = ownerId;
		this.shareUserId = shareUserId;
		this.isGroup = isGroup;
	}

	public CalendarShareTable() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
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

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	/**
	 * Only the exact string "true" gives the yes image. Null, "TRUE" or any other value gives the
	 * no image, because compareTo is case-sensitive.
	 */
	public String getIsGroupView() {
		if (this.isGroup != null
				&& this.isGroup.compareTo("true") == 0) {
			return "<IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG>";
		} else {
			return "<IMG id=\"img\" src=\"pages/images/no.gif\"></IMG>";
		}
	}

}
