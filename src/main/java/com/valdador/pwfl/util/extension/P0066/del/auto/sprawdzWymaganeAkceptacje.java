/*
 * Workflow tool step that decides the next state of a delegation after each stage, writing the
 * results back into its AppParameter objects. On the first pass it resolves the applicant's
 * supervisor. Then, keyed by the previous stage, it sets the all-approved flag, appends the
 * approving user to the request or cost approver lists, and sets the status text. Any exception is
 * logged and attached as a process comment instead of being rethrown.
 */
package com.valdador.pwfl.util.extension.P0066.del.auto;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class sprawdzWymaganeAkceptacje {
	private static String prezes = "Prezes*";
	private static Logger log = Logger.getLogger(sprawdzWymaganeAkceptacje.class);

  /**
   * Output is returned by assigning the_value on the passed parameters; several inputs, such as
   * koszt and limit_akceptujacych, are never read.
   */
  public static void execute (AppParameter login_wnioskujacego,
  		AppParameter login_przelozonego,
	  	AppParameter koszt,
	  	AppParameter liczba_przelozonych, 			
	  	AppParameter przelozony,
  		AppParameter id_delegacji,
  		AppParameter zaakceptowali_koszty,
      AppParameter zaakceptowali_koszty_login,
  		AppParameter zaakceptowali_wniosek,
      AppParameter zaakceptowali_wniosek_login,
  		AppParameter poprzedni_etap,
  		AppParameter wszyscy_zaakceptowali,
      AppParameter zaakceptowal_login,
      AppParameter limit_akceptujacych,
      AppParameter procesid,
      AppParameter activityid,
      AppParameter koszt_akceptacji,
     	AppParameter status,
      AppParameter akceptacja
      ){

    log.debug("************* Sprawdzanie wymaganych akceptacji - delegacje *************");
    try {
    	// An empty acceptance cost is replaced by the Double 0.0, so later steps see a number
    	// rather than an empty string.
    	if(koszt_akceptacji.the_value.toString().equals("")){
    		koszt_akceptacji.the_value = 0.;
    	}
  	  	
  	  	UserService us = ServiceFactory.getUserService();
  	  	PositionFinder pf = FinderFactory.getPositionFinder();
  	  	// W pierwszym przebiegu pobieramy informacje nt przelozonego wnioskodawcy
  	  	if(przelozony.the_value.equals("")){
  	  		// Wszystkie pozycje osoby
  	  		List<Position> listaStanowiskPrzelozonego = pf.findByUserName(login_przelozonego.the_value.toString(), new String[] { "user", "higherPosition" });
  	  		// With no position for the supervisor login, the exception skips all later steps and
  	  		// ends up as a process comment.
  	  		if(listaStanowiskPrzelozonego.size() == 0){
 	 				log.error("Brak stanowiska osoby, która ma zaakceptowac wniosek");
 	 				throw new Exception("Brak stanowiska osoby, która ma zaakceptować wniosek.");
 	 			}
  	  		// Pierwsza pozycja
 	 			Position pPrzelozonego = listaStanowiskPrzelozonego.get(0);	 				
 	 			// Only the first returned position is used; its user overwrites the supervisor
 	 			// login and fills the supervisor full name.
 	 			User uPrzelozony = pPrzelozonego.getUser();
 	 			login_przelozonego.the_value = uPrzelozony.getUserName();
 	 			przelozony.the_value = uPrzelozony.getFullName();
 	 			log.debug("login_przelozonego: " + uPrzelozony.getUserName());
 	 		}

  	 		log.debug("poprzedni_etap: " + poprzedni_etap.the_value);
  	 		// The stages are compared as exact strings; a stage that matches none of them changes
  	 		// neither the flag nor the status.
  	 		if(poprzedni_etap.the_value.toString().equals("wnioskowanie_o_delegacj")){
  	 		//////////////////////////
  	 		// Wypelnianie wniosku
  	 		//////////////////////////
    			wszyscy_zaakceptowali.the_value = "NIE";
    		}
				//////////////////////////
      	// Akceptacja wniosku
      	//////////////////////////  
    		else if(poprzedni_etap.the_value.toString().equals("akceptacja_delegacji")){   		  	  		    		    				
    			// Zaakceptowali
    			User poprzednio_zaakceptowal = us.getUser(zaakceptowal_login.the_value.toString(), new String[]{"positions"});

    			// The approver is the user named in zaakceptowal_login; if that user cannot be
    			// found, the lists and status stay unchanged.
    			if (poprzednio_zaakceptowal == null) {
    				log.warn("Brak osoby ktora poprzednio zaakceptowala wniosek");
    				throw new Exception("Brak osoby ktora poprzednio zaakceptowala wniosek");
    			}
    			// A null login list leaves both approver lists untouched, while the status and the
    			// flag are still set below.
    			if (zaakceptowali_wniosek_login.the_value != null) {
      	  		zaakceptowali_wniosek.the_value = dodajTekst(zaakceptowali_wniosek.the_value.toString(), poprzednio_zaakceptowal.getFullName());
    				zaakceptowali_wniosek_login.the_value = dodajTekst(zaakceptowali_wniosek_login.the_value.toString(),	 poprzednio_zaakceptowal.getUserName());
      	  	}
				status.the_value = "3 Rozliczenie delegacji";

    			wszyscy_zaakceptowali.the_value = "TAK";
      	} 

    		//////////////////////////
      	// Rozliczanie delegacji
      	//////////////////////////  	  	
      	else if(poprzedni_etap.the_value.toString().equals("rozliczenie_delegacji")){
      		// Na tym etapie nic nie zmieniamy
      	} 
      	
     	//////////////////////////
      // Akceptacja kosztów
     	//////////////////////////
      else if(poprzedni_etap.the_value.toString().equals("akceptacja_kosztow")){
      	log.debug("akceptacja: " + akceptacja.the_value);
  			// Any answer containing 'nie' in any letter case counts as a rejection; every other
  			// value, including null rendered as 'null', counts as approval.
  			if(String.valueOf(akceptacja.the_value).toLowerCase().contains("nie")){
  				wszyscy_zaakceptowali.the_value = "NIE";
  			}
  			else
  				wszyscy_zaakceptowali.the_value = "TAK";
  			
				// The flag is already set before this lookup, so it keeps its new value even when
				// the lookup fails and an exception is thrown.
				User poprzednio_zaakceptowal = us.getUser(zaakceptowal_login.the_value.toString(), new String[]{"positions"});
	  			if (poprzednio_zaakceptowal == null) {
				log.warn("Brak osoby ktora poprzednio zaakceptowala wniosek");
				throw new Exception("Brak osoby ktora poprzednio zaakceptowala wniosek");
			}
			if (zaakceptowali_koszty_login.the_value != null) {
  	  		zaakceptowali_koszty.the_value = dodajTekst(zaakceptowali_koszty.the_value.toString(), poprzednio_zaakceptowal.getFullName());
				zaakceptowali_koszty_login.the_value = dodajTekst(zaakceptowali_koszty_login.the_value.toString(), poprzednio_zaakceptowal.getUserName());
  	  	}
				status.the_value = "5 Rozliczenie zaakceptowane";
    	}
			
    	// Staly parametr
    	if(id_delegacji.the_value.equals("")){
    		// Pobieramy id delegacji
    		String sIdDelegacji = uzupelnijPrzelozonego.getIdDelegacji();
    		// Only filled when empty, so an id set on an earlier pass is kept.
    		id_delegacji.the_value = sIdDelegacji;
    		log.debug("id_delegacji: " + id_delegacji.the_value);
    	}
    			
  	 	log.debug("wszyscy_zaakceptowali: " + wszyscy_zaakceptowali.the_value);
  	 	log.debug("status: " + status.the_value);
    } 
    catch (Exception e) {
      log.error(e.getMessage(), e);
      Date dDate = new Date();
			Long lTime = dDate.getTime();
	    String sProcessId = procesid.the_value.toString();
	    String sActivityId = activityid.the_value.toString();

			// The comment is attached to this process and activity under the author 'admin', with
			// the exception message as text and the current time in milliseconds.
			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", e.getMessage(), lTime);
			CommentDAO.addComment(ctComment);
    }
  }
    
  /**
   * Appends a value to a comma-separated list: "" and "B" give "B", and "A" and "B" give "A, B". A
   * null tekst throws NullPointerException.
   */
  public static String dodajTekst(String tekst, String wartoscDodawana) {
      if (!tekst.equals("")) 
        tekst += ", ";				
      return tekst += wartoscDodawana;
  }
}
