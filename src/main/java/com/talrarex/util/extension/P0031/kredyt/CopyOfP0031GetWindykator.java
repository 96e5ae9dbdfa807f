/*
 * Fills a credit workflow process's context with the users holding each approval role and with the
 * company's amount limits. execute connects to Shark's execution administration, reads the process
 * context and resolves each role into a semicolon-joined list of user names. It then writes the
 * context back, disconnects in finally and records any error as a comment against the activity.
 * Here the string-returning helpers fetch the process definition themselves and pass its package
 * and definition ids to pobierzOsobyPoRoli, which only maps a role id to its users.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CopyOfP0031GetWindykator 
{
	public static Logger log = Logger.getLogger(CopyOfP0031GetWindykator.class);
	
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
	{
		log.trace("*************** kredyt.P0031GetWindykator *****************");
		SharkTransaction t = (SharkTransaction) trans.the_value;
		String sProcessId = ((String) processId.the_value);
		String sActivityId = ((String) activityId.the_value);

		String sError = null;
		// Declared outside the try so that finally can disconnect it. It stays null if obtaining
		// the interface fails, and in that case no disconnect is attempted.
		ExecutionAdministration ea = null;

		try
		{
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();

			// The session is opened on transaction t, the same transaction used by every read and
			// by the final context write.
			ea.connect(t, username, password, "KlientTestowy", null);

			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);

			WfProcess wfProcess = currentActivity.container(t);

			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);

			String spolka = (String) processContextMap.get("spolka");
				
			String windykator = PobierzOsobyPoRoli("kkWindykacja", spolka, sProcessId);
				
			String przydzielonyWindykator = (String) processContextMap.get("pracownikWindykacji");
				
			// A non-empty pracownikWindykacji overrides the role-derived collectors.
			// oldAssignmentWind always receives the role-derived list.
			if (przydzielonyWindykator.equals(""))
			processContextMap.put("windykator", windykator);
				else
			processContextMap.put("windykator", przydzielonyWindykator);
				
			processContextMap.put("oldAssignmentWind", windykator);
				
			log.debug("Windykator: "+windykator);
				
			String kierownikWindykacji = PobierzOsobyPoRoli("kkKierownikWindyk", spolka, sProcessId);
				
			processContextMap.put("osobaKierownikWindykacji",kierownikWindykacji);
				
			log.debug("Kierownik windykacji w spółce: "+kierownikWindykacji);

				
				// The extra head-of-collections lookup for "ZŁ" runs only for other companies; for
				// "ZŁ" itself the key is never set.
				if(!spolka.equals("ZŁ")){
					String kierWindZlomrex = PobierzOsobyPoRoli("kkKierownikWindyk", "ZŁ", sProcessId);
					processContextMap.put("kierWindZlomrex",kierWindZlomrex);
					
					log.debug("Kierownik windykacji w Firmex: "+kierWindZlomrex);
				}
				
			String akceptujacyWstepnie = PobierzOsobyPoRoli("kkAkceptWstepnie", spolka, sProcessId);
				
			processContextMap.put("osobaAkceptujacaWstepnie",akceptujacyWstepnie);
			processContextMap.put("oldAssignmentWste",akceptujacyWstepnie);
				
			log.debug("Akceptujacy wstępnie: "+akceptujacyWstepnie);
				
			String akceptujacyOstatecznie = PobierzOsobyPoRoli("kkAkceptOstatecznie", spolka, sProcessId);
				
			processContextMap.put("osobaAkceptujacaKoncowo", akceptujacyOstatecznie);
			processContextMap.put("oldAssignmentKonc", akceptujacyOstatecznie);
				
			log.debug("Akceptujący ostatecznie: "+akceptujacyOstatecznie);
				
			// This lookup is not filtered by company, so all holders of the holding board role are
			// listed.
			String akceptujacyHolding = PobierzOsobyPoRoliBezPodanejSpolki("kkZarzadHoldingu", sProcessId);
				
			processContextMap.put("osobaHolding", akceptujacyHolding);
			processContextMap.put("oldAssignmentHold", akceptujacyHolding);
				
			log.debug("Akceptujący Holding: "+akceptujacyHolding);
				
				String osobaOpiniujacyFinansowo = PobierzOsobyPoRoli("kkOpinFin", spolka, sProcessId);
				processContextMap.put("osobaOpiniujacyFinansowo",osobaOpiniujacyFinansowo);
				log.debug("Opiniujący finansowo: "+osobaOpiniujacyFinansowo);
				
				// A failure in this block sets its own message but still lets the role results be
				// written by set_process_context below.
				try{
					
					Long limitWindykacja = null;
					Long limitSpolka = null;
					Long limitZUbezp = null;
					
					if (VTable.exists("tab_limit_kredyt"))
					{
						// With several records for the company, the last one's values are kept.
						// With none, or with no table, both limits become null in the context.
						ArrayList<Record> alRecords = VRecord.getRecordsWhere("tab_limit_kredyt", "kol_spolka", spolka);
						 
			        	for (int i = 0; i < alRecords.size(); i++)
			        	{
			        		Record rekord = alRecords.get(i);
			        		limitWindykacja = (Long) rekord.getValue("kol_parametr");
			        		limitSpolka = (Long) rekord.getValue("kol_parametr2");
			        	}
					}
		        		processContextMap.put("limit_windykacja", limitWindykacja);	
		        		processContextMap.put("limit_spolka", limitSpolka);
		        		
				}catch (Exception e)
				{
					log.error(e.getMessage(), e);
		            sError = "Wystąpił błąd podczas pobierania limitów kwotowych, od których zależna jest ścieżka procesu.";
				}
			// Writes the edited map back in a single call; if any earlier lookup throws, this line
			// is skipped and nothing is saved.
			wfProcess.set_process_context(t, processContextMap);
		}
		catch (Exception e)
		{
		       sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
		       log.error(e.getMessage(), e);
		}
		finally
       	{
			// Disconnecting happens before the error comment is saved. A disconnect failure is
			// only logged, so it neither stops the comment from being written nor replaces sError.
			if (ea != null)
			{
				try
				{
					ea.disconnect(t);
				}
				catch (Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
			// The comment is attributed to "admin" with the current time in milliseconds. An outer
			// failure replaces the limits message.
			if (sError != null)
			{
			 DBManagement dbm = new DBManagement();
			 Date dDate = new Date();
			 Long lTime = dDate.getTime();
			 CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId,"admin",sError, lTime);
			 dbm.addComments(ctComment);
			}
        } 
		log.trace("*************** kredyt.P0031GetWindykator finished ********");
	}
	
	/**
	 * Loads the process definition itself to get the package and definition ids. It then joins the
	 * names of all holders of the role with ";", adding no separator for empty names. Example: "a"
	 * and "b" give ";a;b", which becomes "a;b".
	 */
	public static String PobierzOsobyPoRoliBezPodanejSpolki(String idRoli, String sProcessId){
		
		String answer="";
		List<User> alUsersByRole = new ArrayList<User>();
		
		ProcessService processService = ServiceFactory.getProcessService();
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(sProcessId,"processDefinition");
		
		ProcessDefinition processDef = process.getProcessDefinition();
		
		String packageId = processDef.getPackageId();
		String processDefId = processDef.getProcessDefinitionId();
			
    	List<User> usersByRole = pobierzOsobyPoRoli(packageId,processDefId, idRoli);
    		
	    	for (User user : usersByRole)
		    {
	    		String answerTemp = user.getUserName();
	    		
	    		if(!answerTemp.equals("")){
	    			answer = answer+";"+user.getUserName();
	    		}else{
	    			answer = answer+user.getUserName();
	    		}				
			}			
    		
    	if (answer.startsWith(";")) answer = answer.substring(1, answer.length());
    	return answer;
	}

	/**
	 * Keeps the role's users whose unit's direct higher unit has the symbol spolka. Names are not
	 * checked against earlier entries, so for each matching unit the names from all of that user's
	 * non-null positions are appended again. Example: a user with two positions and two units
	 * under a matching parent contributes four entries.
	 */
	public static String PobierzOsobyPoRoli(String idRoli, String spolka, String sProcessId){
				
		String answer = "";
		
		 log.debug("Rozpoczynam działannie funkcji 'PobierzOsobyPoRoli' ");
		 
		 com.valdador.pwfl.administration.structure.PositionFinder positionFinder=FinderFactory.getPositionFinder();
			com.valdador.pwfl.administration.structure.OrganizationalUnitFinder organizationalUnitFinder=FinderFactory.getOrganizationalUnitFinder();

			// The process is loaded here to obtain the package and definition ids that scope the
			// role lookup.
			ProcessService processService = ServiceFactory.getProcessService();
			com.valdador.pwfl.workflow.process.Process process = processService.getProcess(sProcessId,"processDefinition");

			String processDefId = process.getProcessDefinition().getProcessDefinitionId();
			log.debug("Pobrane ProcessDefinitionId : "+processDefId);
			String packageId = process.getProcessDefinition().getPackageId();
			log.debug("Pobrane PackageId : "+packageId);
		 
		    List<User> alUsersByRole = pobierzOsobyPoRoli(packageId,processDefId, idRoli);
		    
		    log.debug("Pobrałem : "+String.valueOf(alUsersByRole.size())+" obiektów 'User' na podstawie roli : "+idRoli);
		   		
		    for(int i=0; i<alUsersByRole.size(); i++){

				String userName = alUsersByRole.get(i).getUserName();
				List<Position> positions = positionFinder.findByUserName(userName, "user", "organizationalUnit.higherOrganizationalUnit");
				List<OrganizationalUnit> organizationalUnitList= organizationalUnitFinder.findByUserName(userName, "higherOrganizationalUnit");
				
				for(int j=0; j<organizationalUnitList.size(); j++){
					
					Long orgUnitId = organizationalUnitList.get(j).getId();
					
					if ((orgUnitId != null)&&(!orgUnitId.equals(""))){
						OrganizationalUnit higherOrganizationalUnit = organizationalUnitList.get(j).getHigherOrganizationalUnit();
							if(higherOrganizationalUnit != null){
								
								Long higherOrgUnitId = higherOrganizationalUnit.getId();
								// A null higher-unit id skips the unit; otherwise the comparison
								// with spolka decides.
								if((higherOrgUnitId != null) &&(!higherOrgUnitId.equals("")))
								{
									String symbolSpolki = higherOrganizationalUnit.getSymbol();
									
									if(symbolSpolki.equals(spolka)){
									for(int z=0; z<positions.size(); z++){
										Position userPosition = positions.get(z);
											
											if(userPosition != null){
				
												
												// The emptiness test is made on the user's object
												// id, while the appended text is the user name. A
												// non-empty id puts ";" before the name, and the
												// leading one is trimmed at the end.
												String answerTemp = userPosition.getUser().getObjectId().toString();
												
												if(!answerTemp.equals("")){
													answer = answer+";"+userPosition.getUser().getUserName().toString();
												}else{
													answer = answer+userPosition.getUser().getUserName().toString();
												}								
										}			
									}
								}				
							}
						}
				}
				}
		    }
		  
		   // Example: ";jan;jan;ewa" becomes "jan;jan;ewa", and with no matches the result stays
		   // empty.
		   if (answer.startsWith(";")) answer = answer.substring(1, answer.length());
		return answer;
	}
	
	
	/**
	 * Takes the package and definition ids directly, so callers must first resolve them from the
	 * process. The method returns whatever the user finder gives for the role's numeric id.
	 */
	public static List<User> pobierzOsobyPoRoli(String packageId, String processDefId,  String roleId)
    {
		RoleService rs = ServiceFactory.getRoleService();
		Role role = rs.getRole(packageId, processDefId, roleId);

		UserFinder uf = FinderFactory.getUserFinder();
		Long lRoleId = role.getId();
		return uf.findByRoleId(lRoleId);
    }
}
