package com.talrarex.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Untyped list whose helper methods cast each element to TaskList. Any other element type throws
 * ClassCastException, and an index out of range throws IndexOutOfBoundsException.
 */
public class TasksList extends ArrayList {

  /**
   * Builds empty <code>TasksList</code>.
   */
  public TasksList() {
    super();
  }
  
  /**
   * Builds empty <code>TasksList</code> with specified capacity.
   * @param capacity of array list
   */
  public TasksList(int capacity) {
    super(capacity);  
  }

  /**
   * Builds <code>TasksList</code> containing the elements of the given collection.
   * 
   * @param c collection of the tasks
   */
  public TasksList(Collection c) {
    super(c);
  }
  
  /**
   * Gets item from current position of list and cast it to 
   * <code>TaskList</code> object
   * @param index - position of object to retrieve in list
   * @return retrieved object cast to <code>TaskList</code>
   */
  public TaskList getItem(int index) {
    return (TaskList)this.get(index);
  }
  
  /**
   * Same as getItem(index).getProcName(), so an empty TaskList gives "".
   */
  public String getProcName(int index) {
    TaskList ts = (TaskList)this.get(index);
    return ts.getProcName();
  }
}
