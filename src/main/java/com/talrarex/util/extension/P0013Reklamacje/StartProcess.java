/*
 * Fills the starting claim data into the context when the process begins. The initiator becomes
 * the reporter, the registration mode is set, the start date and time are stamped, and both
 * statuses get their starting value. It reads the activity context, looks the initiator up through
 * the user service and the role finder, then writes the same map to the activity context and to
 * the process context. Any failure is logged with its stack trace and ends the method quietly.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class StartProcess {
	
	public static Logger log = Logger.getLogger(StartProcess.class);
	
	public static void execute(AppParameter trans, AppParameter process, AppParameter activity) throws ClassNotFoundException {
		log.debug("Rozpoczynam proces obiegu reklamacji");
		 
 		String sProcessId = (String)process.the_value;
 		String sActivityId = (String)activity.the_value;
 		
 		try
 		{
 			Map<String,Object> mProcessMap = ServiceFactory.getActivityService().getActivityContext(sProcessId, sActivityId);
 			String sInitiator = (String)mProcessMap.get("Initiator");
 	        RoleFinder rolefinder = FinderFactory.getRoleFinder();
 	        User user = ServiceFactory.getUserService().getUser(sInitiator,new String[]{});
 	        List<Role> usersRoles = rolefinder.findByUserName(sInitiator);
 	       
 	        mProcessMap.put("zglaszajacy_reklamacje_login", sInitiator);
 	        mProcessMap.put("zglaszajacy_reklamacje", user.getFullName());
 	        // This is the default mode, which the role loop below may override.
 	        mProcessMap.put("sposob_rejestracji", "Normalny");
 	       
 	        // Only the first role with id reklamacje_koordynator matters. The initiator is then
 	        // also recorded as coordinator, the mode becomes "Awaryjny", and break stops further
 	        // checks.
 	        for (Role role : usersRoles) {
 	        	if(role.getRoleId().equals("reklamacje_koordynator")){ // Awaryjma rejestracja
 	        		mProcessMap.put("sposob_rejestracji", "Awaryjny");
 	        		mProcessMap.put("koordynator_login", sInitiator);
 	        		mProcessMap.put("koordynator", P0013DataGeter.getUserRealName(sInitiator));
 	        		break;
 	        	}
			}
 	        
 	        // Split the same way as in SendAboutSolution: the text before the first space is the
 	        // date and the next part is the time.
 	        String sFullTime = P0013DataGeter.getCurrentFullTime();
 	        mProcessMap.put("data_zgloszenia", sFullTime.split(" ")[0]);
 	        mProcessMap.put("godzina_zgloszenia", sFullTime.split(" ")[1]);
 	        // Both statuses start with a value that matches none of the three statuses
 	        // SendAboutSolution handles.
 	        mProcessMap.put("status_wewnetrzny", "Nie zarejestrowane/Not entered");
 	        mProcessMap.put("status_zgloszenia", "Nie zarejestrowane/Not entered");
 	       
	        // The activity context is written first, so if this call throws, the process context
	        // is left unchanged.
	        ServiceFactory.getActivityService().setActivityContext(sProcessId, sActivityId, mProcessMap);
 	        // Keys set here, such as zglaszajacy_reklamacje_login and koordynator_login, are among
 	        // those SendAboutSolution reads from the process context.
 	        ServiceFactory.getProcessService().setProcessContext(sProcessId, mProcessMap);

		}
		catch (Exception e)
		{
			log.error("Nie powiodło się pobranie mapy kontekstu");
			log.error(e.getMessage(), e);
			return;
		}
	}

}
