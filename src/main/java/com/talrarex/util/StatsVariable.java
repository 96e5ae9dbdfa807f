/*
 * Carries one row of aggregated statistics: open, closed and total counts; process, task and user
 * names; average, max, min and total times as floats and as display strings; long durations; and a
 * date. It computes nothing itself. Every value is set from outside, through setters or, for the
 * package-private duration fields, directly.
 */
package com.talrarex.util;

import java.util.Date;

import org.apache.log4j.Logger;

public class StatsVariable  {
  
  /**
   * Public static logger shared by all instances; getM_sProcessName writes to it at debug level on
   * every read.
   */
  public static Logger 	log = Logger.getLogger(StatsVariable.class);

	/**
	 * The three counts are independent; nothing here keeps m_iAllCnt equal to m_iOpenCnt plus
	 * m_iCloseCnt.
	 */
	private int	m_iCloseCnt 	= 0;
	private int m_iOpenCnt 		= 0;
	private int m_iAllCnt 		= 0;
	private String m_sProcessName 	= "";
	private String m_sTaskName 		= "";
	private String m_sUserName 		= "";

	/**
	 * new Float(0) is unboxed to the primitive 0.0f, so each float starts at zero.
	 */
	private float	m_fAvgTime 		= new Float(0);
	private float	m_fMaxTime		= new Float(0);
	private float	m_fMinTime 		= new Float(0);
	private float	m_fTotalTime 	= new Float(0);

	/**
	 * The string forms are kept apart from the floats. Setting a float leaves its string
	 * unchanged, and the two start out different (0.0 versus an empty string).
	 */
	private String	m_sAvgTime 		= "";
	private String	m_sMaxTime		= "";
	private String	m_sMinTime 		= "";
	private String	m_sTotalTime 	= "";
	
	
	/**
	 * These four fields are package-private, so classes in com.talrarex.util can read and write
	 * them directly. lMinDuration starts at 0 like the others, so a running minimum has to be
	 * seeded from the first sample.
	 */
	int iNoZeroDurationCnt  		= 0;
	long lDuration 		  	= 	0 ;
	long lMaxDuration		=	0 ;
	long lMinDuration		=	0 ;
	
	/**
	 * Only the date field starts as null. The other object fields start as empty strings and stay
	 * non-null unless a setter stores null.
	 */
	private Date 	m_dDate 		= null;

	public Date getM_dDate() {
		return m_dDate;
	}
	public void setM_dDate(Date date) {
		m_dDate = date;
	}
	public  float getM_fAvgTime() {
		return m_fAvgTime;
	}
	public void setM_fAvgTime(float avgTime) {
		m_fAvgTime = avgTime;
	}
	public  float getM_fMaxTime() {
		return m_fMaxTime;
	}
	public void setM_fMaxTime(float maxTime) {
		m_fMaxTime = maxTime;
	}
	public float getM_fMinTime() {
		return m_fMinTime;
	}
	public void setM_fMinTime(float minTime) {
		m_fMinTime = minTime;
	}
	public float getM_fTotalTime() {
		return m_fTotalTime;
	}
	public void setM_fTotalTime(float totalTime) {
		m_fTotalTime = totalTime;
	}
	public int getM_iAllCnt() {
		return m_iAllCnt;
	}
	public void setM_iAllCnt(int allCnt) {
		m_iAllCnt = allCnt;
	}
	public int getM_iCloseCnt() {
		return m_iCloseCnt;
	}
	public void setM_iCloseCnt(int closeCnt) {
		m_iCloseCnt = closeCnt;
	}
	public int getM_iOpenCnt() {
		return m_iOpenCnt;
	}
	public void setM_iOpenCnt(int openCnt) {
		m_iOpenCnt = openCnt;
	}
	public  String getM_sProcessName() {
	  log.debug("getM_sProcessName");
		return m_sProcessName;
	}
	public void setM_sProcessName(String processName) {
		m_sProcessName = processName;
	}
	public  String getM_sTaskName() {
		return m_sTaskName;
	}
	public void setM_sTaskName(String taskName) {
		m_sTaskName = taskName;
	}
	public  String getM_sAvgTime() {
		return m_sAvgTime;
	}
	public void setM_sAvgTime(String avgTime) {
		m_sAvgTime = avgTime;
	}
	
	
	public  String getM_sMaxTime() {
		return m_sMaxTime;
	}
	public void setM_sMaxTime(String maxTime) {
		m_sMaxTime = maxTime;
	}
	public  String getM_sMinTime() {
		return m_sMinTime;
	}
	public void setM_sMinTime(String minTime) {
		m_sMinTime = minTime;
	}
	public  String getM_sTotalTime() {
		return m_sTotalTime;
	}
	public void setM_sTotalTime(String totalTime) {
		m_sTotalTime = totalTime;
	}
	public String getM_sUserName() {
		return m_sUserName;
	}
	public void setM_sUserName(String userName) {
		m_sUserName = userName;
	}
	/**
	 * Public accessors for the package-private fields, so code outside the package reaches the
	 * same values the package reads directly.
	 */
	public int getINoZeroDurationCnt() {
		return iNoZeroDurationCnt;
	}
	public void setINoZeroDurationCnt(int noZeroDurationCnt) {
		iNoZeroDurationCnt = noZeroDurationCnt;
	}
	public long getLMaxDuration() {
		return lMaxDuration;
	}
	public void setLMaxDuration(long maxDuration) {
		lMaxDuration = maxDuration;
	}
	public long getLMinDuration() {
		return lMinDuration;
	}
	public void setLMinDuration(long minDuration) {
		lMinDuration = minDuration;
	}
	public long getLDuration() {
		return lDuration;
	}
	public void setLDuration(long duration) {
		lDuration = duration;
	}
}
