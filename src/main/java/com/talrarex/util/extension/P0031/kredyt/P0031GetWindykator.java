/*
 * Automatic workflow step that looks up who holds each credit role for the company stored in the
 * process context and saves them in the process. It connects to the engine, finds the current
 * activity and its process, and reads the context map. Each role is resolved to a ';'-joined list
 * of logins, and the company's limits are read from a virtual table. All of these go into the map,
 * which set_process_context then writes back. Failures are never thrown; the last error message is
 * stored as a process comment in the finally block.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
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

public class P0031GetWindykator {
	public static Logger log = Logger.getLogger(P0031GetWindykator.class);
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId){
		log.trace("*************** kredyt.P0031GetWindykator *****************");
		SharkTransaction t = (SharkTransaction)trans.the_value;
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		String sError = null;
		try{
			// Quotes are stripped from the configured values. If a property is missing,
			// getProperty returns null and replaceAll throws; the outer catch then turns this into
			// a process comment.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]",""); 	
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]",""); 
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			
			// The connection is made before the activity is looked up through ea, because
			// GetWfActivity receives this connected administration object.
			ea.connect(t, username, password, "KlientTestowy", null);
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t,ea,sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);
			// Values put into this map reach the process only through the set_process_context call
			// at the end of the try block. If an exception escapes before that call, none of the
			// assignments are saved.
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);

			/* Pobieranie osób z konkretnej spółki */
			String spolka = (String)processContextMap.get("spolka");
						
			// The role list is computed before the branch because it is stored as
			// oldAssignmentWind in both cases. For example, with members 'a;b' and an empty
			// pracownikWindykacji, windykator becomes 'a;b'. With pracownikWindykacji 'c',
			// windykator becomes 'c', while oldAssignmentWind stays 'a;b'.
			String windykator = PobierzOsobyPoRoli("kkWindykacja", spolka, sProcessId);
			
			/* Jeśli na ekranie wpisano windykatora, to on jest od razu przypisany,
			 * w przeciwnym razie przypisani są wszyscy windykatorzy z roli */
			String przydzielonyWindykator = (String)processContextMap.get("pracownikWindykacji");
			/* Do zmiennej windykator należy przypisać daną osobę, albo wiele osób jeśli parametr jest pusty */
			if(przydzielonyWindykator.equals("")){
				processContextMap.put("windykator", windykator);
			}else{
				/* W innym wypadku wpisanie windykatora do procesu */
				processContextMap.put("windykator", przydzielonyWindykator);
			}
			
			/* Zapamiętanie domyślnych windykatorów z roli jako pierwotnego przypisania */
			processContextMap.put("oldAssignmentWind", windykator); 
			
			log.debug("Windykator: " + windykator);
			
			
			//dodanie kierownika windykacji w danej spółce
			String kierownikWindykacji = PobierzOsobyPoRoli("kkKierownikWindyk", spolka, sProcessId);
			processContextMap.put("osobaKierownikWindykacji", kierownikWindykacji);
			log.debug("Kierownik windykacji w spółce: " + kierownikWindykacji);
			
			// The extra manager lookup runs only for a company other than "ZŁ". When the company
			// is "ZŁ", the kierWindZlomrex key is left as it was.
			if(!spolka.equals("ZŁ")) {
				//dodanie kierownika windykacji ze spółki ZŁ do procesu
				String kierWindZlomrex = PobierzOsobyPoRoli("kkKierownikWindyk", "ZŁ", sProcessId);
				processContextMap.put("kierWindZlomrex", kierWindZlomrex);
				log.debug("Kierownik windykacji w Acmex: " + kierWindZlomrex);
			}
			
			String akceptujacyWstepnie = PobierzOsobyPoRoli("kkAkceptWstepnie", spolka, sProcessId);
			processContextMap.put("osobaAkceptujacaWstepnie", akceptujacyWstepnie);
			// Roles saved under an oldAssignment key keep the role-derived list alongside the
			// working assignment: Wind, Wste, Konc and Hold.
			processContextMap.put("oldAssignmentWste", akceptujacyWstepnie); 
			log.debug("Akceptujacy wstępnie: " + akceptujacyWstepnie);
			
			String akceptujacyOstatecznie = PobierzOsobyPoRoli("kkAkceptOstatecznie", spolka, sProcessId);
			processContextMap.put("osobaAkceptujacaKoncowo", akceptujacyOstatecznie);
			processContextMap.put("oldAssignmentKonc", akceptujacyOstatecznie); 
			log.debug("Akceptujący ostatecznie: " + akceptujacyOstatecznie);
			
			// This role is not filtered by company, so every member of the role in this process
			// definition is listed.
			String akceptujacyHolding = PobierzOsobyPoRoliBezPodanejSpolki("kkZarzadHoldingu", sProcessId);
			processContextMap.put("osobaHolding", akceptujacyHolding);
			processContextMap.put("oldAssignmentHold", akceptujacyHolding); 
			log.debug("Akceptujący Holding: " + akceptujacyHolding);
			
			//dodanie opiniującego finansowo
			String osobaOpiniujacyFinansowo = PobierzOsobyPoRoli("kkOpinFin", spolka, sProcessId);
			processContextMap.put("osobaOpiniujacyFinansowo", osobaOpiniujacyFinansowo);
			log.debug("Opiniujący finansowo: " + osobaOpiniujacyFinansowo);
			
			try{
				
			    Long limitWindykacja = null;
			    Long limitSpolka = null;
			    Long limitZUbezp = null;

			    // If the table is absent or has no row for the company, both limits stay null, and
			    // null is stored under both keys.
			    if(VTable.exists("tab_limit_kredyt")){
				
				
					ArrayList<Record> alRecords = VRecord.getRecordsWhere("tab_limit_kredyt", "kol_spolka", spolka);
				
					for(int i=0; i<alRecords.size(); i++){
				
						Record rekord = alRecords.get(i);
					    
						// The loop overwrites the values on each pass, so when several rows match
						// the company, the last one returned wins.
						limitWindykacja = (Long)rekord.getValue("kol_parametr");
						limitSpolka = (Long)rekord.getValue("kol_parametr2");
					
					}
			    }
				
				processContextMap.put("limit_windykacja", limitWindykacja);
				processContextMap.put("limit_spolka", limitSpolka);
				
				}
				catch(Exception e){
						// This failure is recorded but does not stop the step. The context with
						// the role assignments is still saved, and the message goes into the
						// process comment.
						log.error(e.getMessage(),e);
						sError = "Wystąpił błąd podczas pobierania limitów kwotowych, od których zależna jest ścieżka procesu.";
						
				}
	
			/* Do procesu kontekstowo przypisanie wartości */
			wfProcess.set_process_context(t, processContextMap);
		}
		catch(Exception e){
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
			log.error(e.getMessage(),e);
		}
		finally{
			// A non-null sError holds the last failure. It is stored as an "admin" comment on this
			// process and activity, timestamped in epoch milliseconds.
			if(sError!=null){
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime); 
				dbm.addComments(ctComment);		
			}
		}
		log.trace("*************** kredyt.P0031GetWindykator finished ********");
	}
	
	
	
	
	/**
	 * Lists every holder of the role in this process's package and definition, joined by ';' with
	 * no leading separator. An empty role gives "", and duplicates returned by the finder are
	 * kept.
	 */
	public static String PobierzOsobyPoRoliBezPodanejSpolki(String idRoli, String sProcessId) {
		String answer = "";
	
		ProcessService processService = ServiceFactory.getProcessService();
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(sProcessId, new String[] {"processDefinition"});
	
		ProcessDefinition processDef = process.getProcessDefinition();
		String packageId = processDef.getPackageId();
		String processDefId = processDef.getProcessDefinitionId();
		
		List<User> usersByRole = pobierzOsobyPoRoli(packageId, processDefId, idRoli);
		String answerTemp;
	
		for(User user : usersByRole) {
			answerTemp = user.getUserName();
			if(!answer.equals("")) answer += ";"+user.getUserName();
			else answer += user.getUserName();
		}
		
		return answer;
	}
	
	
	/**
	 * A role member's logins are added only when one of their organisational units has a higher
	 * unit whose symbol equals spolka. In that case, the user of each of their positions is
	 * appended once. The result is a ';'-joined string, or "" when no one matches.
	 */
	public static String PobierzOsobyPoRoli(String idRoli, String spolka, String sProcessId){
		String answer = "";
		log.debug("Rozpoczynam działannie funkcji 'PobierzOsobyPoRoli' ");
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
		
		com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(sProcessId,new String[]{"processDefinition"});
		String processDefId = process.getProcessDefinition().getProcessDefinitionId();
		log.debug("Pobrane ProcessDefinitionId : " + processDefId);
		String packageId = process.getProcessDefinition().getPackageId();
		log.debug("Pobrane PackageId : " + packageId);
		
		List<User> alPositionRole = pobierzOsobyPoRoli(packageId, processDefId, idRoli);
		log.debug("Pobrałem : " + String.valueOf(alPositionRole.size()) + " obiektów 'User' na podstawie roli : " + idRoli);
		
		for(int i = 0; i < alPositionRole.size() ; i++){
			
			String userName = alPositionRole.get(i).getUserName();
			List<Position> positions = positionFinder.findByUserName(userName, new String[] {"user","organizationalUnit.higherOrganizationalUnit"});
				
			List<OrganizationalUnit> organizationalUnitList = organizationalUnitFinder.findByUserName(userName, new String[] {"higherOrganizationalUnit"});
			
			for(int j = 0; j < organizationalUnitList.size(); j++){
				
				Long orgUnitId = organizationalUnitList.get(j).getId();
				if(orgUnitId != null && !orgUnitId.equals("")){
					
					OrganizationalUnit higherOrganizationalUnit = organizationalUnitList.get(j).getHigherOrganizationalUnit();
					if(higherOrganizationalUnit != null){
						Long higherOrgUnitId = higherOrganizationalUnit.getId();
						if(higherOrgUnitId != null && !higherOrgUnitId.equals("")){
							
							String symbolSpolki = higherOrganizationalUnit.getSymbol();
							// The company is identified by the symbol of the unit directly above
							// the user's unit, not by the unit itself.
							if(symbolSpolki.equals(spolka)){
								for(int z = 0; z < positions.size(); z++){
									Position userPosition = positions.get(z);
									if(userPosition != null){
										// Wrapping answer in ';' makes the check match whole
										// entries only. For example, with answer "ab;cd", the test
										// string ";ab;cd;" skips "cd" but does not skip "c".
										if((";"+answer+";").contains(";"+userPosition.getUser().getUserName().toString()+";")) continue;
										String answerTemp = userPosition.getUser().getObjectId().toString();
										if(!answerTemp.equals("")) answer += ";"+userPosition.getUser().getUserName().toString();
										else answer += userPosition.getUser().getUserName().toString();
									}
								}
							}
						}
					}
				}
			}
			
		}
		// Entries can be appended with a leading ';', so a separator left at the front is removed.
		// For example, ";a;b" becomes "a;b".
		if(answer.startsWith(";"))answer = answer.substring(1, answer.length());
		
		
		return answer;		
	}
	
	
	
// wyciąganie obiektów User dla danej roli
	
	public static List<User> pobierzOsobyPoRoli(String packageId, String processDefId, String roleId){
		// The role is resolved within the given package and process definition, and its numeric id
		// is then used to find the users who hold it.
		RoleService rs = ServiceFactory.getRoleService();
		Role role = rs.getRole(packageId, processDefId, roleId);
		UserFinder uf = FinderFactory.getUserFinder();
		Long lRoleId = role.getId();
		return uf.findByRoleId(lRoleId);
	}
}
