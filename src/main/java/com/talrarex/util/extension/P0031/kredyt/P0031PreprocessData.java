package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031PreprocessData {
	public static Logger log = Logger.getLogger(P0031PreprocessData.class);
	/**
	 * Derives the company from the login in i_idPracownika and returns it in o_spolka. Returns in
	 * o_przelozony the ";"-joined logins of everyone in the matching company unit and all its
	 * sub-units.
	 */
	public static void execute(AppParameter i_idPracownika, AppParameter o_spolka, AppParameter o_przelozony, AppParameter procId, AppParameter actId, AppParameter io_status){
		log.trace("******************** kredyt.P0031PreprocessData ********************");
	try {
		log.debug("Rozpoczynamy działanie zadania automatycznego P00031PreprocessData");
		
		/* Pobrane stringu - loginu pracownika */
		String pracownik = (String)i_idPracownika.the_value;
		log.debug("Pracownik pobrany z parametru zadania : " + pracownik);
		
		/* Wyciagnięcie z ciągu znaków, symbolu spółki */
		String spolka = pracownik.substring(0, 2).toUpperCase();
		log.debug("Spółka pobrana z parametru zadania : " + spolka);
		
		/* Zamiana skrótów na polskie znaki */
		if(spolka.equals("ZL"))
			spolka = "ZŁ";
		else 
			if(spolka.equals("WL"))
				spolka = "WŁ";
		
		// Example: the login "zlabc" gives "ZL", which is mapped to "ZŁ" to match unit symbols. A
		// login shorter than two characters throws, and the catch at the end sets the error status.
		o_spolka.the_value = spolka;
		
		log.debug("Rozpoczynam działanie finderów ");
		OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
		
		/* Na podstawie loginu pracownika pobieram wszystkie jednostki organizacyjne, do których jest przypisany */
		List<OrganizationalUnit> ouList = ouFinder.findByUserName(pracownik, new String[] {"higherOrganizationalUnit","organizationalUnit.higherOrganizationalUnit"});
		log.debug("Na podstawie loginu użytkownika pobrano : " + String.valueOf(ouList.size()) + " jednostek organizacyjnych");
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		
		/* Sprawdzam dla otrzymanej listy jednostek organizacyjnych, czy jednostka nadrzędna jest daną spółką */
		String przelozeni = "";
		for(int i = 0; i < ouList.size(); i++){
			OrganizationalUnit currentOuFromList = ouList.get(i);
			OrganizationalUnit higherOu = currentOuFromList.getHigherOrganizationalUnit();
			if(higherOu == null)
				continue;
			String higherOrgSymbol = higherOu.getSymbol(); 
			if(higherOrgSymbol.equals(spolka)){
				/* Jeśli znalazł to wyciągam wszystkich przełożonych, czyli:
				 * wszystkie osoby, które należą do higherOU bądź do którejkolwiek z podporządkowanych jednostek */
				log.debug("Przechodze do funkcji pobierajacej użytkowników na podstawie jednostki organizacyjnej");
				// The list holds unit symbols, not ids, and that is what findByOUs receives.
				List<String> listOfAllSoubOUs = getOuWithSoubs(higherOu);
				List<User> users = userFinder.findByOUs(listOfAllSoubOUs);
				log.debug("Pobrano : " + String.valueOf(users.size()) + " użytkowników na podstawie jednostek organizacyjnych");
				
				for(int j = 0; j < users.size(); j++ ){
					User currentUser = users.get(j);
					String przelozony = currentUser.getUserName();
					// A name is skipped if it already appears as a whole entry in the joined string.
					// Each added name is followed by ";".
					if(!(";" + przelozeni).contains(";" + przelozony + ";")){
						log.debug("Do listy przełożonych dodano uzytkownika : " + przelozony);
						przelozeni = przelozeni + przelozony + ";";
					}
				}
			}
		}
		
		// Removes the trailing separator: "ab;cd;" becomes "ab;cd".
		if(!przelozeni.equals(""))
			przelozeni = przelozeni.substring(0, przelozeni.length() - 1);
		else {
			String sError = "Brak zdefiniowanego przełożonego dla użytkownika " + pracownik + " w spółce " + spolka + ".";
			
			// On empty, the status blocks continuation and a process comment is added, but
			// o_przelozony is still set to "" below.
			io_status.the_value = "Błąd uniemożliwiający kontynuowanie";
			log.debug(String.valueOf(io_status));
			
			/* Dodanie komentarza do procesu */
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable((String)procId.the_value, (String)actId.the_value, "admin", sError, lTime); 
			new DBManagement().addComments(ctComment);
			
		}
		log.debug("Przełożeni: " + przelozeni);
		o_przelozony.the_value = przelozeni;
	}catch(Exception e){
		log.error(e.getMessage(),e);
		io_status.the_value = "Błąd uniemożliwiający kontynuowanie";
	}
	log.trace("******************** kredyt.P0031PreprocessData finished********************");
	}
	
	
/* Przekazano jednostkę wyższą - zwracamy symbole jej oraz jej podległych jednostek */
	private static List<String> getOuWithSoubs(OrganizationalUnit higherCurrentOU){
		
		log.debug("Pobieram jednostki podrzędne na podstawie jednostki nadrzędnej");
		List<String> allOus = new ArrayList<String>();
		try{	
			OrganizationalUnitFinder ouf = FinderFactory.getOrganizationalUnitFinder();
			
			Long lHigherCurrentOuId = higherCurrentOU.getId();
			List<OrganizationalUnit> subOus = ouf.getSubOrganizationalUnits(lHigherCurrentOuId);
			/* Dodanie jednostki nadrzędnej */
			allOus.add(higherCurrentOU.getSymbol());
			for(OrganizationalUnit subOu : subOus) {
				allOus.add(subOu.getSymbol());
			}
		}catch(OrganizationalUnitNotFoundException e) {}
		log.debug("Pobrałem : " + String.valueOf(allOus.size()) + " jednostek podrzędnych");
		return allOus;
	}
}
