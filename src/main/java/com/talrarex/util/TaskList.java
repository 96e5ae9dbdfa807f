/*
 * Groups StatsVariable rows under one task name and reports the process name taken from the first
 * row.
 */
package com.talrarex.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TaskList {
  
  public static Logger 	log = Logger.getLogger(TaskList.class);

  String sTaskName;
  /**
   * A raw, live list that getAUserViewList returns directly. getProcName casts element 0, so only
   * StatsVariable objects may be added, even through the returned list.
   */
  ArrayList aUserViewList;
  
  public TaskList(String name) {
    sTaskName=name;
    aUserViewList = new ArrayList();
  }
  
  public String getSTaskName() {
    return sTaskName;
  }
  public void setSTaskName(String taskName) {
    sTaskName = taskName;
  }
  public void AddUserStat(StatsVariable asTaskStats) {
    aUserViewList.add(asTaskStats);
  }
  
  public ArrayList getAUserViewList() {
    return aUserViewList;
  }
  
  public String getProcName() {
    log.debug("getProcName");
    // An empty list gives an empty string rather than null.
    if(aUserViewList.size()>0) {
      StatsVariable asTaskStats = (StatsVariable)aUserViewList.get(0);
      return asTaskStats.getM_sProcessName();
    }
    else 
      return "";
  }
  
}
