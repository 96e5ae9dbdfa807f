/*
 * Mutable bean for one user's leave counters: an id, the user name, three Double day counts with a
 * parallel set suffixed NP, and the new accounting period as text. Each field has a plain getter
 * and setter with no checks, so any value, including null, is stored as given.
 */
package com.valdador.pwfl.tools;

public class UserHoliday 
{
	private Long id;
	private String userName;
	/**
	 * The counts are boxed Doubles, so an unset count reads as null, and unboxing it into a double
	 * throws NullPointerException.
	 */
	private Double dayHolidayNo;
	private Double dayHolidayRequestNo;
	private Double dayHolidayParentNo;
	/**
	 * Held as a String, and no date or period format is parsed or checked here.
	 */
	private String newAccountingPeriod;
	/**
	 * Each NP field mirrors the field of the same name without the suffix, and the class keeps no
	 * rule linking the two sets.
	 */
	private Double dayHolidayNoNP;
	private Double dayHolidayRequestNoNP;
	private Double dayHolidayParentNoNP;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public Double getDayHolidayNo() {
		return dayHolidayNo;
	}
	public void setDayHolidayNo(Double dayHolidayNo) {
		this.dayHolidayNo = dayHolidayNo;
	}
	public Double getDayHolidayRequestNo() {
		return dayHolidayRequestNo;
	}
	public void setDayHolidayRequestNo(Double dayHolidayRequestNo) {
		this.dayHolidayRequestNo = dayHolidayRequestNo;
	}
	public Double getDayHolidayParentNo() {
		return dayHolidayParentNo;
	}
	public void setDayHolidayParentNo(Double dayHolidayParentNo) {
		this.dayHolidayParentNo = dayHolidayParentNo;
	}
	public String getNewAccountingPeriod() {
		return newAccountingPeriod;
	}
	public void setNewAccountingPeriod(String newAccountingPeriod) {
		this.newAccountingPeriod = newAccountingPeriod;
	}
	public Double getDayHolidayNoNP() {
		return dayHolidayNoNP;
	}
	public void setDayHolidayNoNP(Double dayHolidayNoNP) {
		this.dayHolidayNoNP = dayHolidayNoNP;
	}
	public Double getDayHolidayRequestNoNP() {
		return dayHolidayRequestNoNP;
	}
	public void setDayHolidayRequestNoNP(Double dayHolidayRequestNoNP) {
		this.dayHolidayRequestNoNP = dayHolidayRequestNoNP;
	}
	public Double getDayHolidayParentNoNP() {
		return dayHolidayParentNoNP;
	}
	public void setDayHolidayParentNoNP(Double dayHolidayParentNoNP) {
		this.dayHolidayParentNoNP = dayHolidayParentNoNP;
	}
}
