/*
 * Fills a workflow activity's context with the requester, their supervisor, organizational unit,
 * client id and a delegation id, then saves that one map as both the process and the activity
 * context. The requester comes from the "Initiator" entry, and their first position decides the
 * supervisor. That is the higher position or, for a position named "Prezes", the first position
 * named "Dyr. Finansowy". Missing supervisor data does not stop the run but adds an "admin"
 * comment to the process. Any exception thrown inside the try skips the final saves and is
 * recorded as a comment carrying its message.
 */
package com.valdador.pwfl.util.extension.P0066.del.auto;

import com.talrarex.database.CommentsTable;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * 
 * Uzupełnia w zmiennych kontekstowych dane wnioskującego, jego przełożonego, jednostkę organizacyjną
 * oraz id delegacji
 *
 */
public class uzupelnijPrzelozonego {
	
	private static Logger log = Logger.getLogger(uzupelnijPrzelozonego.class);
	
	/**
	 * Takes the process and activity ids wrapped as parameters and returns nothing; any failure
	 * inside the try ends as a process comment instead of propagating.
	 */
	public static void execute(AppParameter proces_id, AppParameter activity_id)
	{
		
		String procesid = proces_id.the_value.toString();
		String activityid = activity_id.the_value.toString();
		
		try
		{
			ActivityService activityService = ServiceFactory.getActivityService();
			// All reads and writes below go to this one map; nothing reaches the workflow until it
			// is passed to setProcessContext and setActivityContext at the end.
			Map<String, Object> activityContextMap = activityService.getActivityContext(procesid, activityid);
			
			// The login in "Initiator" is stored under "wnioskujacy_login". Tools turns it into
			// the name stored under "wnioskujacy" and the employee number stored under
			// "kod_pracownika".
			String Initiator = (String) activityContextMap.get("Initiator");
			log.debug("initiator: "+Initiator);
			String rejestrujacy = Tools.getRealNameForUserId(Initiator);
			activityContextMap.put("wnioskujacy", rejestrujacy);
			activityContextMap.put("wnioskujacy_login", Initiator);
			
			
			String kodPracownika = Tools.getEmployeeNo(Initiator);
			activityContextMap.put("kod_pracownika", kodPracownika);
			
			// Reads back the login just stored, so it equals Initiator.
			String login_wnioskujacego = (String) activityContextMap.get("wnioskujacy_login");
			
			/*
			 * wyliczenie przez Java
			 */
			PositionFinder pf = FinderFactory.getPositionFinder();
			log.info("Pobieram listę stanowisk dla "+login_wnioskujacego);
			// The requested names match the associations read later: the user, the higher position
			// and the organizational unit.
			List<Position> listaStanowisk = pf.findByUserName(login_wnioskujacego, new String[] { "user", "higherPosition", "organizationalUnit"});
			// An empty list throws; the catch below turns the message into a process comment and
			// no context is saved.
			if(listaStanowisk.size()==0)
			{
				throw new Exception("Brak podpiętego stanowiska dla wnioskującego");
			}
			
			//przykładowo jeżeli ktoś ma więcej niż 1 stanowisko to weźmie pierwsze 
			Position pWnioskujacego = listaStanowisk.get(0);
			
			log.info("Pobieram stanowisko przelozonego ");
			Position pPrzelozonego = null;
			
			// A null position name throws here and takes the same path. Any name other than
			// "Prezes" uses the higher position.
			if(!pWnioskujacego.getName().toString().equals("Prezes"))
			{
				Position temp = pWnioskujacego.getHigherPosition();
				
				if(temp==null)
				{
					log.warn("Brak stanowiska nadrzędnego");
				}else
				{
					StructureService structService = ServiceFactory.getStructureService();
					// Loads the higher position again by its id, asking for "user", because
					// getUser is read from pPrzelozonego below.
					pPrzelozonego = structService.getPosition(temp.getId(), new String[] {"user"});
				}
			}else
			{
				// If no position is named "Dyr. Finansowy", get(0) throws and the outer catch
				// records it.
				List<Position> lTempListaStanowisk = pf.findByName("Dyr. Finansowy",new String[] { "higherPosition", "user"});
				pPrzelozonego = lTempListaStanowisk.get(0);
			}
				
			
			// pPrzelozonego stays null only when a position other than "Prezes" has no higher
			// position.
			if(pPrzelozonego != null)
			{
				User uPrzelozony = pPrzelozonego.getUser();
				
				// A supervisor position without a user sets neither "przelozony" key and adds a
				// timestamped comment instead; processing continues.
				if(pPrzelozonego.getUser()!=null)
				{
					String przelozony = uPrzelozony.getFullName();
					activityContextMap.put("przelozony", przelozony);
					log.info("Pełne imie i nazwisko przełożonego "+przelozony);
					
					String przelozony_login = uPrzelozony.getUserName();
					activityContextMap.put("przelozony_login", przelozony_login);
					
					log.info("Login przełożonego "+przelozony_login);
				}else
				{
					log.debug("brak przelozonego");
					Date dDate = new Date();
					Long lTime = dDate.getTime();
					CommentsTable ctComment = new CommentsTable(procesid,activityid, "admin", "Brak przełożonego" , lTime);
					CommentDAO.addComment(ctComment);
				}
			}else
			{
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(procesid,activityid, "admin", "Brak stanowiska nadrzędnego" , lTime);
				CommentDAO.addComment(ctComment);
			}
			
			// The unit name is written only when both the unit and its name exist; otherwise only
			// a warning is logged.
			if(pWnioskujacego.getOrganizationalUnit()!=null && pWnioskujacego.getOrganizationalUnit().getName()!=null)
			{
				String jo = pWnioskujacego.getOrganizationalUnit().getName();
				activityContextMap.put("jednostka_organzacyjna", jo);
				log.info("Jednostka organizacyjna  "+jo);
			}else
			{
				log.warn("Brak jednostki oranizacyjnej dla "+login_wnioskujacego);
			}
			
			/*
			 * Pobranie id klienta
			 * 
			 */
			String idKlientaPobrane = Tools.getClientIdByUser(login_wnioskujacego);
			activityContextMap.put("id_klienta", idKlientaPobrane);
			
			// Only an empty string draws a new id, so an id already in the context is kept and
			// uses no sequence number. A missing key makes equals throw, and the catch records it
			// without saving anything.
			String id_delegacji = (String) activityContextMap.get("id_delegacji");
			if(id_delegacji.equals(""))
			{
				String sIdDelegacji = getIdDelegacji();
				id_delegacji = sIdDelegacji;
				log.debug("id_delegacji: "+id_delegacji);
				activityContextMap.put("id_delegacji", id_delegacji);
			}
			
			// The same map is set as the process context first, then as the activity context.
			ProcessService processService = ServiceFactory.getProcessService();
			processService.setProcessContext(procesid, activityContextMap);
			activityService.setActivityContext(procesid, activityid, activityContextMap);
		}
		catch(Exception e)
		{
			// The exception message becomes the comment text, with author "admin" and the current
			// time.
			log.error(e.getMessage(),e);
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(procesid,activityid, "admin", e.getMessage() , lTime);
			CommentDAO.addComment(ctComment);
		}

	}
	
	/*
	 * Id delegacji: dwie ostatnie cyfry roku + numer z sekwencji dopełniony zerami
	 */
	public static String getIdDelegacji(){
		
		String sWynik = "";
		
		Calendar cData = Calendar.getInstance();
		Integer iRok = cData.get(Calendar.YEAR);
		
		String sAktualnyRok = Integer.toString(iRok);
		// substring(2, 4) keeps the last two digits of the four-digit year.
		sWynik = sAktualnyRok.substring(2, 4);
		
		// Each call draws a new value from the sequence, whether or not the caller stores the
		// result.
		Long lIdDelegacji = SequenceUtils.nextValue("sequence_id_delegacji");
		String sIdDelegacji = Long.toString(lIdDelegacji);
		// Adds one zero for each of 10000, 1000, 100, 10 and 1 that exceeds the value, so 1 to
		// 99999 come out as five digits. For 42, the values 10000, 1000 and 100 exceed it but 10
		// does not, giving "00042". For 7, four values exceed it, giving "00007". Values above
		// 99999 are appended unpadded.
		for(Long lMaxNrDelegacji = (long)10000; lMaxNrDelegacji>lIdDelegacji; lMaxNrDelegacji = lMaxNrDelegacji/10)
		{
			sWynik += "0";
		}
		sWynik += sIdDelegacji;
		
		return sWynik;
		
	}

}
