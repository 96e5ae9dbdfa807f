/*
 * Prepares the process context for an automatically created process. When type, brand, product
 * code and version are all filled in, it reads the acceptance and verification unit paths from the
 * activity context. For both paths it builds parallel semicolon-joined lists of units, statuses
 * and placeholder persons, and it gathers candidate users. All of this is written back in one
 * setActivityContext call, and the action "do_akceptacji" is returned. If any of the four fields
 * is blank, the context is left alone and the action is an empty string. Failures are logged and
 * rethrown.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.springframework.beans.factory.annotation.Autowired;

public class P0013GetInitData
{
	public static Logger log = Logger.getLogger(P0013GetInitData.class);

	/**
	 * Dla procesu utworzonego automatycznie: tworzenie paczek dzialow akceptujacych
	 * i pobieranie osob akceptujacych pierwszego dzialu,
	 * tworzenie paczek dzialow weryfikujacych
	 * i pobieranie listy osob weryfikujacych z kazdego dzialu
	 * 
	 * @throws Exception
	 */
	@Autowired
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction, 
			AppParameter i_initiator, 
			AppParameter s_typ, AppParameter s_marka, AppParameter s_kod_prod, AppParameter s_wersja, 
			AppParameter s_akcja) throws Exception
    {
	    // The ids are read outside the try so they can be logged. A wrong parameter type fails
	    // here without reaching the error log below.
	    String sProcessId = (String)s_processid.the_value;
	    String sActivityId = (String)s_activityid.the_value;
	    String sAkcja  = "";
	    log.debug("P0013GetInitData - processid: "+sProcessId +", activityid: "+sActivityId);
	    try
	    {
			//Pobranie zmiennych procesowych
			String sTyp = (String)s_typ.the_value;
			String sMarka = (String)s_marka.the_value;
			String sKodProduktu = (String)s_kod_prod.the_value;
			String sWersja = (String)s_wersja.the_value;
			
			//Sprawdzenie czy zostal poprawnie utworzony proces
			if(StringUtils.isNotBlank(sTyp) && StringUtils.isNotBlank(sMarka) && StringUtils.isNotBlank(sKodProduktu) && StringUtils.isNotBlank(sWersja))
			{
				log.info("P0013GetInitData - PROCES UTWORZONY AUTOMATYCZNIE processid: "+sProcessId +", activityid: "+sActivityId);
				
				//Utworzenie obiektu kontekstu procesu
				Map<String,Object> mProcessMap = ServiceFactory.getActivityService().getActivityContext(sProcessId, sActivityId);
				
				//Pobranie dzialow akceptujacych
				String dzial_akc = (String)mProcessMap.get("dzial_akc");
				
				// Both paths are mandatory. Throwing here skips the save, and the outer catch
				// rethrows the exception to the caller.
				if (StringUtils.isBlank(dzial_akc))
				{
					throw new Exception("Brak \u015bcie\u017cki akceptacji dzial_akc");
				}
				else
				{
					log.debug("P0013GetInitData - sciezka akceptacji - "+dzial_akc);
				}
				
				//Pobranie dzialow weryfikujacych
				String dzial_wer = (String)mProcessMap.get("dzial_wer");
				
				if (StringUtils.isBlank(dzial_wer))
				{
					throw new Exception("Brak \u015bcie\u017cki weryfikacji dzial_wer");
				}
				else
				{
					log.debug("P0013GetInitData - sciezka weryfikacji - "+dzial_wer);
				}
				
					//Rozdzielenie sciezki akceptacji
					String[] sepSpecificationAkcOus = dzial_akc.split(";");
					
					// These builders grow in step, one entry per unit: the unit, status "NIE",
					// person "brak" and name "brak". A separator is added only once a builder is
					// non-blank, so no list starts with ";".
					StringBuilder akc_ou_StringBuilder = new StringBuilder();
					StringBuilder akc_ou_status = new StringBuilder();
					StringBuilder akc_users_StringBuilder = new StringBuilder();
					StringBuilder users_akceptanceStringBuilder = new StringBuilder();
					StringBuilder users_Name_akceptanceStringBuilder = new StringBuilder();
					
					String currentOu = "";
					
					log.debug("Iteracja po wynikach zworconych z tabeli specifikation_akc_ou.");
					
					String akc_ou = "";
					for (String specificationAkcOu :  sepSpecificationAkcOus)
					{
						// currentOu ends up as the first non-blank unit of the path and is stored
						// as the current acceptance unit.
						akc_ou = specificationAkcOu;
						
						//Ustawienie dzialu przetwarzanego
						if(StringUtils.isBlank(currentOu))
							currentOu = akc_ou;
						
						if(StringUtils.isNotBlank(akc_ou_StringBuilder.toString()))
							akc_ou_StringBuilder.append(";");
						
						if(StringUtils.isNotBlank(akc_ou_status.toString()))
							akc_ou_status.append(";");
						
						if(StringUtils.isNotBlank(users_akceptanceStringBuilder.toString()))
							users_akceptanceStringBuilder.append(";");
						
						if(StringUtils.isNotBlank(users_Name_akceptanceStringBuilder.toString()))
							users_Name_akceptanceStringBuilder.append(";");
						
						users_Name_akceptanceStringBuilder.append("brak");
						
						users_akceptanceStringBuilder.append("brak");
						
						akc_ou_status.append("NIE");
						
						akc_ou_StringBuilder.append(akc_ou);
						
						//Uzupelenie lsity uzytkownikow akceptujacych
						if(!StringUtils.isNotBlank(akc_users_StringBuilder.toString()))
						{
							// Users are fetched only while none have been collected, so the
							// candidates come from the first unit that yields at least one
							// non-blank user. For example, with path "A;B;C" and no users in A,
							// the list is filled from B and C is never queried.
							log.debug("Pobranie u\u017cytkownikow dla dzialu : "+akc_ou);
							
							List<String> usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", akc_ou, "os_ack_spec");
							
							for(String userInOu : usersInOu)
							{
								if(StringUtils.isBlank(userInOu))
									continue;
								if(StringUtils.isNotBlank(akc_users_StringBuilder.toString()))
									akc_users_StringBuilder.append(";");
								
								akc_users_StringBuilder.append(userInOu);
							}
						}
					}
				
				//Iteracja po dzialach weryfikujacych
				
				log.debug("Pobranie dzialow weryfikujacych");
				
				String[] specificationVerOus = dzial_wer.split(";");
					
				StringBuilder ver_ou_StringBuilder = new StringBuilder();
				StringBuilder ver_ou_status = new StringBuilder();
				StringBuilder ver_users_StringBuilder = new StringBuilder();
				StringBuilder users_verifyStringBuilder = new StringBuilder();
				StringBuilder users_Name_verifyStringBuilder = new StringBuilder();
				
				String ver_ou = "";
				// Unlike acceptance, every verification unit is queried here, with a different
				// role. All users go into one flat list that does not record which unit each came
				// from.
				for (String specificationVerOu :  specificationVerOus)
				{
					ver_ou = specificationVerOu;
					
					log.debug("ver_ou:"+ver_ou);
					
					if(StringUtils.isNotBlank(ver_ou_StringBuilder.toString()))
						ver_ou_StringBuilder.append(";");
					
					if(StringUtils.isNotBlank(ver_ou_status.toString()))
						ver_ou_status.append(";");
					
					if(StringUtils.isNotBlank(users_verifyStringBuilder.toString()))
						users_verifyStringBuilder.append(";");
					
					if(StringUtils.isNotBlank(users_Name_verifyStringBuilder.toString()))
						users_Name_verifyStringBuilder.append(";");
					
					users_Name_verifyStringBuilder.append("brak");
					
					users_verifyStringBuilder.append("brak");
					
					ver_ou_status.append("NIE");
					
					ver_ou_StringBuilder.append(ver_ou);
					
					log.debug("user"+ver_users_StringBuilder.toString());
					
					
					//Uzupelenie lsity uzytkownikow weryfikujacych
					log.debug("Pobranie u\u017cytkownikow dla dzialu : "+ver_ou);
					
					List<String> usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", ver_ou, "osob_weryf");
					
					for(String userInOu : usersInOu)
					{
						if(StringUtils.isBlank(userInOu))
							continue;
						if(StringUtils.isNotBlank(ver_users_StringBuilder.toString()))
							ver_users_StringBuilder.append(";");
						
						ver_users_StringBuilder.append(userInOu);
					}
				}
				
				//Umieszczenie w kontekscie procesui dzialow akceptujacych-
				mProcessMap.put("dzial_akc", akc_ou_StringBuilder.toString());
				
				//Umieszczenie w kontekscie procesui statusu akceptacji dzialow
				mProcessMap.put("stat_akc", akc_ou_status.toString());
				
				//Umieszczenie w kontekscie wszystkich osub akceptujacych
				mProcessMap.put("osoby_akc", akc_users_StringBuilder.toString());
				
				//Umieszczenie w kontekscie osub zaakceptowanych
				mProcessMap.put("zaakc_osob", users_akceptanceStringBuilder.toString());
				// The accepted-person and name lists start as "brak" placeholders, keeping
				// positions aligned with dzial_akc until real acceptors are filled in.
				mProcessMap.put("zaakc_osob_name", users_Name_akceptanceStringBuilder.toString());
				
				//Umieszczenie dzialu akceptujacego
				mProcessMap.put("dzial", currentOu);
				
				//Umieszczenie w kontekscie procesui dzialow weryfikujacych-
				mProcessMap.put("dzial_wer", ver_ou_StringBuilder.toString());
				
				//Umieszczenie w kontekscie procesui statusu wer dzialow
				mProcessMap.put("status_wer", ver_ou_status.toString());
				
				//Umieszczenie w kontekscie wszystkich osub wer
				mProcessMap.put("osoby_wer", ver_users_StringBuilder.toString());
				
				//Umieszczenie w kontekscie osub zaveryfikowanych
				mProcessMap.put("zwer_osob", users_verifyStringBuilder.toString());
				mProcessMap.put("zwer_osob_name", users_Name_verifyStringBuilder.toString());
				
				//Ustawienie domyslnego typu przetarzania
				mProcessMap.put("os_type", "auto");
				
				// Example: dzial_akc "A;B" and dzial_wer "X" give dzial_akc "A;B", stat_akc
				// "NIE;NIE", zaakc_osob "brak;brak", dzial "A", status_wer "NIE" and zwer_osob
				// "brak". osoby_akc and osoby_wer hold the users found.
				ServiceFactory.getActivityService().setActivityContext(sProcessId, sActivityId, mProcessMap);
				
				// The action is set only after the context was saved, so a non-empty action means
				// the lists are in place.
				sAkcja = "do_akceptacji";
			}
	    }
	    catch (Exception e)
	    {
	    	// The exception is logged and rethrown, so the workflow engine sees the failure and
	    	// s_akcja keeps its previous value.
	    	log.error(e.getMessage(),e);
	    	sAkcja  = "";
	    	throw e;
	    }
	    
	    // This is reached only without an exception. An empty value means the process was not
	    // created automatically.
	    s_akcja.the_value = sAkcja;
    }
}
