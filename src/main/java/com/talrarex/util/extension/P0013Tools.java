/*
 * Static helpers over the workflow engine's organization structure. They find which users of a
 * named unit hold a given process role, and which units a user name belongs to. No state is kept,
 * and each call fetches its finders and services again.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0013Tools {

	static public Logger log = Logger.getLogger(P0013Tools.class);
	
	public static boolean addDocumentToArchiveAndProcess(	Map<String, Object> mProcessMap,
			                                                    String sProcessId,
                                                                String sPath,
                                                                String sTopic,
                                                                String sMail) {
		return false;
	}
	
	/**
	 * Return users with role in OU.
	 * @param packageId - package id
	 * @param processDefId - process def id
	 * @param OUName - name of OU
	 * @param roleName - role assigned to the pairs
	 * @return List of userIds with 'roleName ' role
	 * @throws Exception 
	 */
	public static ArrayList<String> GetUserInOUWithRole(String packageId, String processDefId, String OUName, String roleName) throws Exception{
		
		ArrayList<String> usersIds = new ArrayList<String>();
		try{			
			OrganizationalUnitFinder ouf = FinderFactory.getOrganizationalUnitFinder();
			// Only the first unit returned for the name is used. A name with no match makes get(0)
			// throw, and that exception reaches the caller.
			List<OrganizationalUnit> allOUIds = ouf.findByName(OUName);			
			String orgUnitId = allOUIds.get(0).getSymbol();
			
			UserFinder userFinder = FinderFactory.getUserFinder();
			List<User> users = userFinder.findByOU(orgUnitId);
			
			RoleService roleService = ServiceFactory.getRoleService();
			// The role is resolved for the given package and process definition. Only users for
			// whom doesUserHasRole is true for its id are kept, in the order the user finder
			// returns them.
			Role role = roleService.getRole(packageId, processDefId, roleName);
			
			
			for(User user : users){
                if(roleService.doesUserHasRole(user.getUserName(), role.getId())){
                	usersIds.add(user.getUserName());
                }

            }
		}catch(Exception e){
			throw e;
		}
        		
		return usersIds;
	}
	
	/**
	 * Returns the units the finder reports for this user name as objects. The RefreshData method
	 * of the same name returns unit symbols instead.
	 */
	public static List<OrganizationalUnit> GetUserUnitId(String userId) {
				
		OrganizationalUnitFinder ouf = FinderFactory.getOrganizationalUnitFinder();
		return ouf.findByUserName(userId);
	}
	
}
