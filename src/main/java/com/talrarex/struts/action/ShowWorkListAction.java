package com.talrarex.struts.action;

import org.apache.struts.action.Action;

/**
 * The user's task box action (ShowWorkListAction.do, which the menu names). The program's code
 * only makes one (P0031SaveProcessVariable, where the user holds no assignment); the task box page
 * itself is not built, and nothing maps it.
 */
public class ShowWorkListAction extends Action {
}
