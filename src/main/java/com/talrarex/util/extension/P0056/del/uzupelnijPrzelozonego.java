/*
 * Finds the superior of the user who filed a request and fills the workflow output parameters with
 * that superior's full name and login, the requester's organisational unit name, and a default
 * CPK/SBU pair. The first position found for the requester login is used. For the position named
 * "Prezes" the superior comes from the position named "Dyr. Finansowy"; for any other position it
 * comes from the higher position. Any failure is logged and stored as an "admin" comment on the
 * process activity instead of being rethrown.
 */
package com.talrarex.util.extension.P0056.del;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class uzupelnijPrzelozonego {
	public static Logger log = Logger.getLogger(uzupelnijPrzelozonego.class);
	
	public static void execute(AppParameter login_wnioskujacego, AppParameter jednostka_organizacyjna, AppParameter przelozony_login, AppParameter przelozony, AppParameter procesid, AppParameter activityid, AppParameter cpk_i_sbu){
		
		try{
			PositionFinder pf = FinderFactory.getPositionFinder();
			StructureService structService = ServiceFactory.getStructureService();
			
			log.info("Pobieram listę stanowisk dla "+login_wnioskujacego.the_value.toString());
			List<Position> listaStanowisk = pf.findByUserName(login_wnioskujacego.the_value.toString(),
					  new String[]{"user", "higherPosition", "organizationalUnit"});
			
			// Only the first matching position is used, so a requester holding several positions
			// is resolved through whichever one the finder returns first.
			if (listaStanowisk.size() == 0){
				throw new Exception("Brak podpiętego stanpowiska dla wnioskującego");
			}
			
			Position pWnioskujacego = listaStanowisk.get(0);
			log.info("Pobieram stanowisko przelozonego ");
			
			Position pPrzelozonego = null;
			
			if (!pWnioskujacego.getName().toString().equals("Prezes")){
				//Jesli wnioskuj¹cy nie jest Prezesem

				
				Position pWyzszeWnioskujacego = pWnioskujacego.getHigherPosition();	
				
				if(pWyzszeWnioskujacego == null) {
					log.warn("Brak stanowiska nadrzędnego");
				}else {
					// The higher position is loaded again with "user" requested, which gives
					// access to the superior's user on the next steps.
					pPrzelozonego = structService.getPosition(pWyzszeWnioskujacego.getId(),
							  new String[]{"user"});
				}		
				
			}else {
				
				// The first position with this exact name becomes the superior, and its higher
				// position is not consulted.
				List<Position> lTempListaStanowisk = pf.findByName("Dyr. Finansowy",
						  new String[]{"higherPosition", "user"});
				
				pPrzelozonego = lTempListaStanowisk.get(0);
				
			}
			
			if (pPrzelozonego == null){
				throw new Exception("Brak stanowiska nadrzędnego");
			}
			
			// Name and login are assigned one after the other, so a failure later in the method
			// leaves these outputs already set.
			User uPrzelozony = pPrzelozonego.getUser();
			przelozony.the_value = uPrzelozony.getFullName();
			log.info("Pełne imie i nazwisko przełożonego "+przelozony.the_value.toString());
			przelozony_login.the_value = uPrzelozony.getUserName();
			log.info("Login przełożonego "+przelozony_login.the_value.toString());
			
			if (pWnioskujacego.getOrganizationalUnit().getName() != null){
				jednostka_organizacyjna.the_value = pWnioskujacego.getOrganizationalUnit().getName();
				log.info("Jednostka organizacyjna  "+jednostka_organizacyjna.the_value.toString());
			}else{
				log.warn("Brak jednostki oranizacyjnej dla "+login_wnioskujacego.the_value.toString());
			}	
			
			// The CPK/SBU lookup has its own try, so a failure here is only logged and never
			// becomes a process comment, and the values set above stay in place.
			try {
				String wynikCPKiSBU = DelIntegration.getDefaultCpkSbu(login_wnioskujacego.the_value.toString()); //CPK;SBU
				log.info("Domyslna wartosc CPK i SBU zwrocona przez funkcje wynosi "+wynikCPKiSBU);
				
				// An empty result or a lone ";" separator counts as no data, and cpk_i_sbu then
				// keeps its incoming value.
				if (wynikCPKiSBU.equals("") || wynikCPKiSBU.equals(";")){
					log.error("Blad podczas pobierania CPK i SBU");
				}else{
					cpk_i_sbu.the_value = wynikCPKiSBU;
				}
				
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
			
			// The comment is stamped with the current time in epoch milliseconds and carries the
			// exception message as its text.
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			String sProcessId = procesid.the_value.toString();
			String sActivityId = activityid.the_value.toString();
			
			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin",
					  e.getMessage() , lTime);

			CommentDAO.addComment(ctComment);
		}
		
	}

}
