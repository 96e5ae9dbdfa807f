/*
 * Adds users to an existing group by name. The user argument is either "*" for every user except
 * admin, or a semicolon-separated login list. Each login is added in its own try, so one failed
 * addition is logged while the rest continue.
 */
package com.talrarex.util.extension.plannedtasks;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PlannedTask
{
	public static Logger log = Logger.getLogger(PlannedTask.class);
	
	/**
	 * When either argument is blank or the group is not found, this only logs an error. Failures
	 * of single additions are logged and not thrown.
	 */
	public static void addUsersToGroup(String groupName, String users)
	{
		if(StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(users))
		{
			//tworzenie obiektów serwisu oraz finderów
			UserService us = ServiceFactory.getUserService();
			UserFinder uf = FinderFactory.getUserFinder();
			
			//sprawdzenie czy grupa o podanej nazwie istnieje
			if(us.getGroup(groupName) != null)
			{
				log.debug("Dodawanie użytkowników do grupy: " + groupName);
				
				List<String> logins = new ArrayList<String>();
				//jeśli parametr = * to dodanie wszystkich użytkowników
				if(users.equalsIgnoreCase("*"))
				{
					log.debug("Dodanie wszystkich użytkowników (parametr = \"*\").");
					
					List<User> allUsers = uf.getAll();
					for(User user : allUsers)
					{
						// In the "*" case the admin account, matched in any letter case, is never
						// added.
						if(!user.getUserName().equalsIgnoreCase("admin"))
							logins.add(user.getUserName());
					}
				}
				else
				{
					// The -1 limit keeps empty pieces, so "a;;b;" gives a, empty, b, empty, and
					// the blank check below skips the empties. Logins are not trimmed, so " a" is
					// passed as it is.
					logins = Arrays.asList(users.split(";", -1));
					log.debug("Lista użytkowników do dodania: " + logins);
				}
				
				for(String login : logins)
				{
					if(StringUtils.isNotBlank(login))
					{
						try
						{
							us.addUserToGroup(login, groupName);
							log.debug("Użytkownik: " + login + " został dodany do grupy: " + groupName);
						}
						catch(Exception e)
						{
							log.error(e.getMessage(), e);
						}
					}
				}
				log.debug("Dodawanie użytkowników do grupy zakończyło się pomyślnie.");
			}
			else
				log.error("Grupa: " + groupName + " nie istnieje.");
		}
		else
			log.error("Nazwa grupy lub lista użytkowników jest pusta.");
	}
}
