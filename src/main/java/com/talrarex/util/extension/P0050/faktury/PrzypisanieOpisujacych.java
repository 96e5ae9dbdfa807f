/*
 * Fills the process variable osoba_merytoryczna_login, when it is empty, with the users holding
 * the matching role in the process's organisational unit. execute reads the context through the
 * Shark transaction and picks the role from rodzaj_faktury. It queries users with Hibernate
 * criteria joined through positions, organisational unit and roles, and stores their distinct
 * logins joined by semicolons before writing the context back. Any exception is logged and
 * rethrown wrapped in RuntimeException.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class PrzypisanieOpisujacych {
	
	public static Logger log = Logger.getLogger(PrzypisanieOpisujacych.class);
	
	public static String commentForRepeatBarcode = "Dla tego numeru barcode został już wcześniej dodany document w systemie PlusWorkflow, dla identfikatora procesu: ";
	
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId){
		log.debug("****** StartProces void execute ******");
		
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		//Pobierz dane procesowe
		Map<String, Object> mProcessMap = null;
		try {
			mProcessMap = SharkClientFunctions.getProcessContextMap(st, sProcessId);
			//Jeżeli pole nie jest puste to zakończ obsługę
			String sLogin = (String)mProcessMap.get("osoba_merytoryczna_login");
			String sOuSymbolValue = (String)mProcessMap.get("dzial_symbol");
			String sRodzajFaktury = (String)mProcessMap.get("rodzaj_faktury");
			// Only magazynowa selects the warehouse-invoice role; any other value selects the
			// general role, and a null value throws and ends in the RuntimeException below.
			String sRoleId = sRodzajFaktury.equals("magazynowa") ? "mof_osoba_merytoryczna___faktury_magazynowe" : "mof_osoba_merytoryczna";
			
			// A non-empty login means someone is already assigned, so nothing is queried or saved.
			if(sLogin.isEmpty()){
				//Znajdź użytkowników o danej roli w danym dziale
				DetachedCriteria dc = DetachedCriteria.forClass(User.class);
				dc.createAlias("positions", "pos");
				dc.createAlias("pos.organizationalUnit", "ou");
				dc.createAlias("pos.roles", "ro");
				
				dc.add(Restrictions.eq("ou.symbol", sOuSymbolValue));
				dc.add(Restrictions.eq("ro.roleId", sRoleId));
				
				UserFinder userFinder = FinderFactory.getUserFinder();
				List<User> users = userFinder.findByCriteria(dc,0,1000,true);
				// The set drops logins repeated when a user matches through several positions; its
				// order is not fixed, and no matches store an empty string.
				Set<String> resultLogins = new HashSet<String>();
				
				for(User user : users){
					resultLogins.add(user.getUserName());
				}
				
				String result = PrzypisanieOpisujacych.getMPMList(resultLogins);
				log.debug("Wygenerowałem następującą listę wartości: "+result); 
				
				mProcessMap.put("osoba_merytoryczna_login", result);
				
				//Zapisz dane procesowe
				SharkClientFunctions.setProcessContextMap(st, sProcessId, mProcessMap);
			}
		} catch (Exception ex) {
			log.error("Nie powiodło się wykonanie zadania automatycznego start process", ex);
			throw new RuntimeException(ex);
		}
		
	}
	
	/**
	 * Joins values with semicolons and cuts the trailing one: a and b give a;b, an empty
	 * collection gives "".
	 */
	public static String getMPMList(Collection<String> list){
		StringBuilder sb = new StringBuilder();
		
		for(String inLoop: list){
			sb.append(inLoop).append(";");
		}
		
		String result ="";
		if(sb.length()>0){
			result = sb.substring(0, sb.length()-1);
		}
		
		return result;
	}

}
