/*
 * Runs as an automated step that decides who accepts a request next, or whether acceptance is
 * complete. It reads the made and required acceptance counts and a comma-separated list of
 * acceptor roles from the process context. A "ZATWIERDZ" action increments the made count. When
 * made reaches required, the request is marked accepted and routed either to holders of the
 * "wdKsiegowy" role or to the EMAIL step. Otherwise the role at index "made" picks supervisors
 * from the organisational structure, or board members from the "tab_czlon_zarz" virtual table. The
 * code writes "assignment", "osobaAkceptujaca" and "dzialanie" back to the context, and any error
 * text is stored as an "admin" comment.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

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

public class P0031ChooseAcceptingPerson 
{
	public static Logger log = Logger.getLogger(P0031ChooseAcceptingPerson.class);

	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
	{
		log.trace("*************** P0031ChooseAcceptingPerson *****************");

		SharkTransaction t 	= 	(SharkTransaction)trans.the_value;
		String sProcessId  	= 	(String)processId.the_value;
		String sActivityId 	= 	(String)activityId.the_value;

		ExecutionAdministration ea = null;
		WfActivity currentActivity;
		
		String sError = null;
		
		try
		{
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username , password, "KlientTestowy", null);
			
			currentActivity 					=	SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			WfProcess wfProcess 				=	currentActivity.container(t);
			Map <String,Object> processContextMap 		= 	SharkFunctions.GetProcessContext(t, wfProcess);
			
			// Both counts must be Long values in the context. A null count throws when it is
			// unboxed for the increment or the comparison.
			Long lLiczbaDokonanychAkceptacji	=	(Long) processContextMap.get("iloscDokonanychAkceptacji");
			Long lLiczbaWymaganychAkceptacji	=	(Long) processContextMap.get("iloscWymaganychAkceptacji");
			String sOsobyAkceptujace			=	(String) processContextMap.get("osobyAkceptujace");
			String sObecnieAkceptujacy = "";
			
			String sRodzajWniosku				=	(String) processContextMap.get("rodzajWniosku");
			String sDzialanie					=	(String) processContextMap.get("dzialanie");
			
			// Only "ZATWIERDZ" counts as an acceptance. For example, made 1, required 2 and
			// "ZATWIERDZ" give 2 >= 2, so the request is complete.
			if (sDzialanie.equals("ZATWIERDZ"))
			{
				lLiczbaDokonanychAkceptacji++;
				processContextMap.put("iloscDokonanychAkceptacji", lLiczbaDokonanychAkceptacji);
			}
			
			if (lLiczbaDokonanychAkceptacji	>=	lLiczbaWymaganychAkceptacji)
			{
				log.debug("Dokonano wszystkich akceptacji");
				processContextMap.put("status", "Zaakceptowany");
				// Both listed types move on to an approval by "wdKsiegowy" role holders. Any other
				// type has its status overwritten to "Gotowy do rozliczenia" and goes to EMAIL.
				if (sRodzajWniosku.equals("Zaliczka") || sRodzajWniosku.equals("Delegacja z zaliczką"))
				{		
					//przekazujemy na kolejny etap - zatwierdzenie przez windykatora
					processContextMap.put("dzialanie", "ZATWIERDZENIE");
					String spolka=(String)processContextMap.get("spolka");
					
					String sAssignment=P0031GetWindykator.PobierzOsobyPoRoli("wdKsiegowy", spolka, sProcessId);
					processContextMap.put("assignment", sAssignment);
				}
				else
				{
					processContextMap.put("status", "Gotowy do rozliczenia");
					processContextMap.put("dzialanie", "EMAIL");		
				}
			}
			else
			{
				
				Boolean czyPominacCzlonkaZarzadu	=	false;
				
				// The made count selects the next role. With "przełożony,przełożony
				// przełożonego,członek zarządu" and one acceptance made, the next role is
				// "przełożony przełożonego". Entries are not trimmed, and an index past the end
				// throws into the outer catch.
				String[] sTemp 						= 	(sOsobyAkceptujace.split(","));
				String sNastepnyAkceptujacy 		=	sTemp[lLiczbaDokonanychAkceptacji.intValue()];
				String listaAkceptujacych			=	"";
				
				if(sNastepnyAkceptujacy.equals("przełożony"))
				{
					try
					{
						// The direct supervisor is searched for the employee the request concerns.
						sObecnieAkceptujacy =	(String) processContextMap.get("idPracownika");
						String sSpolka		=	(String) processContextMap.get("spolka");
							
						log.debug("Obecnie akceptujący: "+sObecnieAkceptujacy);
						listaAkceptujacych		=	ZnajdzPrzelozonychUzytkownikaWSpolce(sSpolka, sObecnieAkceptujacy);
						log.debug("Lista przypisań: "+listaAkceptujacych);
						
						if(!listaAkceptujacych.equals(""))
						{
							
							processContextMap.put("osobaAkceptujaca", listaAkceptujacych);
							
							processContextMap.put("assignment", listaAkceptujacych);
							
						}
						else
						{
							log.debug("Dla "+sObecnieAkceptujacy+" brak przełożonego lub przełożony GWIAZDKA");
							// With no supervisor found, the step falls through to the board-member
							// branch. Required drops to 1, so the next "ZATWIERDZ" (made 1 >= 1)
							// completes the request.
							sNastepnyAkceptujacy = "członek zarządu";
							lLiczbaWymaganychAkceptacji = new Long(1);
							processContextMap.put("iloscWymaganychAkceptacji", lLiczbaWymaganychAkceptacji);
						}
					}
					
					catch (Exception e)
					{
						// The error is recorded and execution continues; because sError is set,
						// "dzialanie" becomes "ERROR" further down.
						sError		= 	 "Wystąpił błąd przy pobieraniu przełożonego";
						log.error(e.getMessage(), e);
					}
				}
				else if(sNastepnyAkceptujacy.equals("przełożony przełożonego"))
				{
					try
					{
						// The second-level search starts from the previous acceptor stored in the
						// context, not from the employee.
						sObecnieAkceptujacy =	(String) processContextMap.get("osobaAkceptujaca");
						String sSpolka		=	(String) processContextMap.get("spolka");
							
						log.debug("Obecnie akceptujący: "+sObecnieAkceptujacy);
						listaAkceptujacych		=	ZnajdzPrzelozonychUzytkownikaWSpolce(sSpolka, sObecnieAkceptujacy);
						log.debug("Lista przypisań: "+listaAkceptujacych);
						
						if(!listaAkceptujacych.equals(""))
						{
							
							processContextMap.put("osobaAkceptujaca", listaAkceptujacych);

							processContextMap.put("assignment", listaAkceptujacych);
						}
						else
						{
							log.debug("Dla "+sObecnieAkceptujacy+" brak przełożonego lub przełożony GWIAZDKA");
							sNastepnyAkceptujacy = "członek zarządu";
							// Required is set to 2, so one more acceptance after the board
							// member's completes the request. At 2, the board branch also excludes
							// the previous acceptor.
							lLiczbaWymaganychAkceptacji = new Long(2);
							processContextMap.put("iloscWymaganychAkceptacji", lLiczbaWymaganychAkceptacji);
						}
					}
					catch (Exception e)
					{
						sError		= 	 "Wystąpił błąd przy pobieraniu przełożonego";
						log.error(e.getMessage(), e);
					}
				}
				
				if(sNastepnyAkceptujacy.equals("członek zarządu"))
				{
					//w przypisaniach muszą być tylko ci członkowie zarządu , którzy jeszcze nie akceptowali
					if(lLiczbaWymaganychAkceptacji == 2 || lLiczbaWymaganychAkceptacji == 3)
					{
						sObecnieAkceptujacy = (String)processContextMap.get("osobaAkceptujaca");
					}
					
					try
					{
						//1. Pobranie danych
						String spolka 			= (String)processContextMap.get("spolka");
						String czlonkowieZarzadu 	= "";
						
	
						
						
						// If the table does not exist, no assignment is written and no error is
						// set, so the step still ends with "AKCEPTACJA".
						if(VTable.exists("tab_czlon_zarz"))
						{
							ArrayList<Record> alRecords = VRecord.getRecordsWhere("tab_czlon_zarz", "kol_spolka", spolka);
							
							for(int i = 0; i < alRecords.size(); i++)
							{
								Record rekord = alRecords.get(i);
								String czlonek = (String)rekord.getValue("kol_login");
								String wnioskujacy = (String) processContextMap.get("idPracownika");
								
								// Empty logins and the applicant's own login are never assigned.
								// The remaining logins are joined with ";".
								if(czlonek == null || czlonek.equals(""))
									continue;			
								
								if(czlonek.equals(wnioskujacy))
									continue;
								
								if(!czlonek.equals(sObecnieAkceptujacy))
								{
									if(!czlonkowieZarzadu.equals(""))
									{
										czlonkowieZarzadu = czlonkowieZarzadu+";";
									}
									czlonkowieZarzadu = czlonkowieZarzadu+czlonek;
								}
								else if(lLiczbaWymaganychAkceptacji != 3)
								{
									continue;
								}
								else
								{
									czyPominacCzlonkaZarzadu = true;
									break;
								}
							}
							
							// Every remaining login is filtered out, the empty string is still
							// written as the assignment.
							if(!czyPominacCzlonkaZarzadu)
							{
								log.debug("Członkowie zarządu: "+czlonkowieZarzadu);
								processContextMap.put("osobaAkceptujaca", czlonkowieZarzadu);	
								processContextMap.put("assignment", czlonkowieZarzadu);	
							}
							else
							{
								log.info("Akceptacja Członka Zarządu będzie pominięta, gdyż odpowiednia osoba zaakceptowała już jako przełożony przełożonego");
							}
							
						} 
					}
					catch (Exception e)
					{
						log.error(e.getMessage(), e);
						sError	=	"Wystąpił błąd podczas przypisywania Członka Zarządu do zadania.";
					}
				}
				if(sError == null)
				{
					if(czyPominacCzlonkaZarzadu)
					{
						// Setting made equal to required marks the request complete. The routing
						// then repeats the completion branch above.
						processContextMap.put("iloscDokonanychAkceptacji", lLiczbaWymaganychAkceptacji);
						processContextMap.put("status", "Zaakceptowany");
						
						if (sRodzajWniosku.equals("Zaliczka") || sRodzajWniosku.equals("Delegacja z zaliczką"))
						{		
							//przekazujemy na kolejny etap - zatwierdzenie przez windykatora
							processContextMap.put("dzialanie", "ZATWIERDZENIE");
							String spolka=(String)processContextMap.get("spolka");
							
							String sAssignment=P0031GetWindykator.PobierzOsobyPoRoli("wdKsiegowy", spolka, sProcessId);
							processContextMap.put("assignment", sAssignment);
							log.debug("Kolejny etap - ZATWIERDZENIE, przypisanie: "+sAssignment);
						}
						else
						{
							processContextMap.put("status", "Gotowy do rozliczenia");
							processContextMap.put("dzialanie", "EMAIL");		
							log.debug("Kolejny etap - EMAIL");
						}
					}
					else
					{
						processContextMap.put("dzialanie", "AKCEPTACJA");
					}
				}
				else
				{					
					// "ERROR" is set whenever any inner step recorded a message.
					processContextMap.put("dzialanie", "ERROR");					
				}
				
			}

			// The context is written only on the normal path. After an exception in the outer
			// catch, nothing is saved.
			wfProcess.set_process_context(t, processContextMap);
		}
		catch (Exception e)
		{
			sError	=	"Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e ;
			log.error(e.getMessage(), e);
		}
		finally
		{
			if (sError != null)
			{
				DBManagement dbm	=	new DBManagement();
				Date dDate			=	new Date();
				Long lTime			=	dDate.getTime();
				CommentsTable ctComment	=	new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
				dbm.addComments(ctComment);
			}
		}

		log.trace("*************** P0031ChooseAcceptingPerson finished ********");
	}
	
	/**
	 * Funkcja wyszukuje przełożonych użytkownika w podanej spółce
	 *
	 * @param spolka 					Symbol spółki
	 * @param pracownik 				Login użytkownika, dla którego szukani są przełożeni
	 * @return loginy przełożonych zakończone średnikami
	 */
	private static String ZnajdzPrzelozonychUzytkownikaWSpolce(String spolka, String pracownik)
	{
		
		
		String przelozeni="";
		
		DBManagement dbm		= 	new DBManagement();
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();	
		
		// Each unit the user belongs to is loaded together with its higher unit.
		List <OrganizationalUnit> organizationalUnitsList = organizationalUnitFinder.findByUserName(pracownik, new String[]{"higherOrganizationalUnit"});
		
		for(int i = 0; i < organizationalUnitsList.size(); i++)
		{
			OrganizationalUnit currentOrganizationalUnt = organizationalUnitsList.get(i);
			OrganizationalUnit higherOrganizationalUnit = currentOrganizationalUnt.getHigherOrganizationalUnit();	
			// Units with no higher unit cannot supply supervisors, so they are skipped.
			if(higherOrganizationalUnit == null)
				continue;
			String higherOrganizationalUnitSymbol = higherOrganizationalUnit.getSymbol();
			
			// Only a higher unit whose symbol equals the company symbol counts. All of its users
			// are taken as supervisors.
			if(higherOrganizationalUnitSymbol.equals(spolka))
			{	
				List<User> higherUsersList = userFinder.findByOU(higherOrganizationalUnitSymbol);
				for(int j = 0; j < higherUsersList.size();j++)
				{
					User currentUser = higherUsersList.get(j);
					String przelozony  = currentUser.getUserName();
					// porównanie całych loginów, aby login nie był pomijany jako fragment innego
					if(!(";"+przelozeni).contains(";"+przelozony+";"))
					{
						przelozeni+=przelozony+";";
					}
				}
			}
			
			
		}
		log.debug("Przełożeni: "+przelozeni);
		// An empty string means no supervisor was found, which the caller treats as the trigger
		// for the board-member fallback.
		return przelozeni;
	}
}
