/*
 * Looks up the organizational units set up to accept and to verify one specification type, and
 * hands them back to the workflow as semicolon-joined strings. Each side queries its table by
 * example and walks the rows in the order they come back. Every row adds one entry to parallel
 * lists: the unit name, a "NIE" status, and "brak" placeholders for who accepted or verified and
 * their names. User ids with the required role come from P0013Tools.GetUserInOUWithRole. Output
 * parameters are written only after both passes succeed.
 */
package com.talrarex.util.extension;

import com.talrarex.util.extension.Specification_ou.Specification_akc_ou;
import com.talrarex.util.extension.Specification_ou.Specification_ver_ou;
import com.talrarex.util.extension.Specification_ou.Specifikation_akc_ouManager;
import com.talrarex.util.extension.Specification_ou.Specifikation_ver_ouManager;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Extension that retrieves the OUs that accept and verify a certain type
 * of specification as well as the persons from those OUs that accept/verify 
 * that type of specification
 * 
 */
public class P0013SetAkc_VerOu {
	static public Logger log = Logger.getLogger(P0013SetAkc_VerOu.class);
	
	/**
	 * Accepting users come only from the first unit, in row order, that yields any user with the
	 * acceptance role. Verifying users are gathered from every verifying unit. Example: accepting
	 * units A and B, where only B has users u1 and u2, give o_akc_ous "A;B", o_akc_status
	 * "NIE;NIE", o_zaakceptowanePrzez "brak;brak" and o_akc_users "u1;u2".
	 */
	public static void execute (AppParameter i_typeOfSpec, AppParameter o_akc_ous, AppParameter o_akc_users, AppParameter o_akc_status,
			AppParameter o_ver_ous, AppParameter o_ver_users, AppParameter o_ver_status, 
			AppParameter o_zaakceptowanePrzez, AppParameter o_zaakceptowanePrzezNazwisko, 
			AppParameter o_zweryfikowanePrzez, AppParameter o_zweryfikowanePrzezNazwisko, AppParameter o_dzial)
	{
		// Holds the first non-blank accepting unit name. It stays null when the list is empty or
		// every name is blank, and o_dzial then receives that null.
		String currentOu = null;
		
		try{			
			String type_of_spec = (String)i_typeOfSpec.the_value;
			
			Specification_akc_ou specificationAkcOuEx = new Specification_akc_ou();
			specificationAkcOuEx.setType_of_specyfikation(type_of_spec);
			
			log.debug("Pobranie odzalow akceptujacych dla specyfikacji : " + type_of_spec);
			// Only the type is set on the example, so every accepting row for that type is
			// returned. An empty result makes all accepting outputs empty strings.
			List<Specification_akc_ou> sepSpecificationAkcOus = Specifikation_akc_ouManager.getByExample(specificationAkcOuEx);
			
			StringBuilder akc_ou_StringBuilder = new StringBuilder();		
			StringBuilder akc_ou_status = new StringBuilder();
			StringBuilder akc_users_StringBuilder = new StringBuilder();		
			StringBuilder users_akceptanceStringBuilder = new StringBuilder();
			StringBuilder users_Name_akceptanceStringBuilder = new StringBuilder();
			
			//Iteracja po wszystkich dzialach akceptujacych
			log.debug("Iteracja po wynikach zworconych z tabeli specifikation_akc_ou.");
			
			for(Specification_akc_ou specificationAkcOu : sepSpecificationAkcOus) {
				String akc_ou =specificationAkcOu.getOrg_unit();
				
				//Uzupelnienie aktualne proccesowanego dzialu
				if(StringUtils.isBlank(currentOu))
					currentOu = akc_ou;
				
				//Uzupelnienie nazwy dzialow
				if( ! StringUtils.isBlank(akc_ou_StringBuilder.toString()))
					akc_ou_StringBuilder.append(";");
				
				//Uzupelnienie statusow
				if( ! StringUtils.isBlank(akc_ou_status.toString()))
					akc_ou_status.append(";");
				
				//Uzupelnienie empty users accept
				if( ! StringUtils.isBlank(users_akceptanceStringBuilder.toString()))
					users_akceptanceStringBuilder.append(";");
				
				//Uzupelnienie empty users Name accept
				if( ! StringUtils.isBlank(users_Name_akceptanceStringBuilder.toString()))
					users_Name_akceptanceStringBuilder.append(";");
				
				//Uzupelnienie users name accept default values
				users_Name_akceptanceStringBuilder.append("brak");
				// Placeholders and status are appended before the user-lookup skip below, so these
				// lists keep one entry per unit even when no lookup is done.
				users_akceptanceStringBuilder.append("brak");			
				akc_ou_status.append("NIE");
				
				akc_ou_StringBuilder.append(akc_ou);
				
				//Uzupelnienie users (tylko dopoki zaden uzytkownik nie zostal znaleziony)				
				if(!  StringUtils.isBlank(akc_users_StringBuilder.toString()))
					continue;
				
				log.debug("Pobranie użytkownikow dla dzialu : " + akc_ou);
				// A unit name that matches no organizational unit makes the helper throw. That
				// aborts the whole method before any output is written.
				List<String> usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", akc_ou, "os_ack_spec");
				for(String userInOu : usersInOu) {
					if(StringUtils.isBlank(userInOu))
						continue;
					
					// A separator is added only once the builder has text, so ids are joined as
					// "u1;u2" with no leading semicolon. Blank ids were already skipped above.
					if( ! StringUtils.isBlank(akc_users_StringBuilder.toString()))
						akc_users_StringBuilder.append(";");
					akc_users_StringBuilder.append(userInOu);
				}
			
			}
			
			//Pobieranie danych z tabeli specificationVerOu
			Specification_ver_ou specificationVerOuEx = new Specification_ver_ou();
			specificationVerOuEx.setType_of_specyfikation(type_of_spec);
			
			log.debug("Pobranie dzialow weryfikujacych");
			List<Specification_ver_ou> specificationVerOus = Specifikation_ver_ouManager.getByExample(specificationVerOuEx);
			
			//Przygotowanie obiektow do powtorzenia kroku
			StringBuilder ver_ou_StringBuilder = new StringBuilder();		
			StringBuilder ver_ou_status = new StringBuilder();
			StringBuilder ver_users_StringBuilder = new StringBuilder();		
			StringBuilder users_verifyStringBuilder = new StringBuilder();
			StringBuilder users_Name_verifyStringBuilder = new StringBuilder();
			
			//Iteracja po wszystkich dzialach weryfikujacych
			for(Specification_ver_ou specificationVerOu : specificationVerOus) {
				String ver_ou =specificationVerOu.getOrg_unit();
				log.debug("ver_ou:" +  ver_ou);
				//Uzupelnienie nazwy dzialow
				if(! StringUtils.isBlank(ver_ou_StringBuilder.toString()))
					ver_ou_StringBuilder.append(";");
				
				//Uzupelnienie statusow
				if( ! StringUtils.isBlank(ver_ou_status.toString()))
					ver_ou_status.append(";");
				
				//Uzupelnienie empty users verification
				if( ! StringUtils.isBlank(users_verifyStringBuilder.toString()))
					users_verifyStringBuilder.append(";");
				
				//Uzupelnienie empty users Name verification
				if( ! StringUtils.isBlank(users_Name_verifyStringBuilder.toString()))
					users_Name_verifyStringBuilder.append(";");
				
				//Uzupelnienie users name verification default values
				users_Name_verifyStringBuilder.append("brak");
				users_verifyStringBuilder.append("brak");			
				ver_ou_status.append("NIE");
												
				ver_ou_StringBuilder.append(ver_ou);
				log.debug("user" +  ver_users_StringBuilder.toString());
				log.debug("Pobranie użytkownikow dla dzialu : " + ver_ou);
				// There is no early skip here, so verifying users from all units end up in one
				// list. A user found in two units appears twice.
				List<String> usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", ver_ou, "osob_weryf");
				for(String userInOu : usersInOu) {
					if(StringUtils.isBlank(userInOu))
						continue;
					
					if( ! StringUtils.isBlank(ver_users_StringBuilder.toString()))
						ver_users_StringBuilder.append(";");
					
					ver_users_StringBuilder.append(userInOu);
				}
				
			}
			
			//Uzupelnienie struktur akceptacji			
			o_akc_ous.the_value = akc_ou_StringBuilder.toString();
			// The outputs are assigned together at the end, so a failure anywhere above leaves
			// every output parameter unchanged.
			o_akc_status.the_value = akc_ou_status.toString();
			o_akc_users.the_value = akc_users_StringBuilder.toString();
			o_zaakceptowanePrzez.the_value = users_akceptanceStringBuilder.toString();
			o_zaakceptowanePrzezNazwisko.the_value = users_Name_akceptanceStringBuilder.toString();
			o_dzial.the_value = currentOu;
			
			//Uzupelnienie struktur weryfikacji
			o_ver_ous.the_value = ver_ou_StringBuilder.toString();
			o_ver_status.the_value = ver_ou_status.toString();
			o_ver_users.the_value = ver_users_StringBuilder.toString();
			o_zweryfikowanePrzez.the_value =  users_verifyStringBuilder.toString();
			o_zweryfikowanePrzezNazwisko.the_value = users_Name_verifyStringBuilder.toString();
			
		 }catch(Exception e){
			 // Any exception, including a failed unit or role lookup, is only logged. The caller
			 // gets no error signal.
			 log.error(e.getMessage() ,e);
		 }

	}

}
