/*
 * Adds users to a Shark group through the user-group administration.
 */
package com.talrarex.util.extension.P0031;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class P0031SchedulerTask {

	public static Logger log =org.apache.log4j.Logger.getLogger(P0031SchedulerTask.class);
	
	/**
	 * Adds to groupName every user not already in the group "Pracownik", whatever groupName is. An
	 * exception is logged and stops the loop, leaving the users added before it in the group.
	 */
	public static void addAllUserToGroup(String groupName){
		
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		try {
			String [] currentUsr = uga.getAllUsers("Pracownik");
			List<String> currentUsrList = Arrays.asList(currentUsr);
			
			String[] users = uga.getAllUsers();
			List<String> usersList = Arrays.asList(users);
			
			for(String user: usersList){
				if(currentUsrList.indexOf(user)==-1){
					uga.addUserToGroup(groupName, user);
				}
			}
		}catch (BaseException e) {
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		
		
	}
	
	
}
