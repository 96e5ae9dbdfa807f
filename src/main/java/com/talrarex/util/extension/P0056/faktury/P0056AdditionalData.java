/*
 * Enriches the process context of an invoice workflow in one read-modify-write pass: it derives
 * the branch code from the document barcode, sets the invoice status from the cost type, and fills
 * the reviewer login list from a group when no reviewer is named. The group members come from an
 * SQL query over the user, group, position and unit tables. A failure writes an "admin" comment
 * for the activity and is then rethrown, so the calling workflow still sees it.
 */
package com.talrarex.util.extension.P0056.faktury;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0056AdditionalData {

	public static Logger log = Logger.getLogger(P0056AdditionalData.class);
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)throws ClassNotFoundException, Exception{
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		ProcessService ps = ServiceFactory.getProcessService();
		log.trace("P0056AdditionalData - processid: "+sProcessId+", activityid: "+sActivityId);
		try{

			Map<String, Object> processContext = ps.getProcessContext(sProcessId);
			String kod_kreskowy = (String)processContext.get("id_dokumentu");
			
			String oddzial = ""; 
			// Other codes take their first three characters as the branch, so "123XYZ" gives
			// "123"; a code shorter than three characters makes substring throw.
			if (kod_kreskowy.startsWith("E")) {
				//dla kodow zaczynajacych sie od E ustawiamy oddzial 500
				oddzial = "500";
			}else {
				oddzial = kod_kreskowy.substring(0, 3);
			}
			
			
			processContext.put("oddzial", oddzial);
			
			String id_typu_kosztu = (String)processContext.get("id_typu_kosztu");
			
			// Cost type "99" means the type is still undetermined, so the invoice goes to
			// cost-type assignment first; any other value moves it on to the substantive
			// description.
			if (id_typu_kosztu.compareTo("99")==0){
				processContext.put("status_faktury", "Określenie typu kosztu");
			}else{
				processContext.put("status_faktury", "Opis merytoryczny faktury");
			}
			
			String osoba_merytoryczna = (String)processContext.get("osoba_merytoryczna");
			
			// An empty reviewer name means the task goes to the whole department group, whose
			// logins are stored in osoba_merytoryczna_login.
			if (osoba_merytoryczna.compareTo("")==0){
				String grupa = (String)processContext.get("dzial");
				processContext.put("osoba_merytoryczna_login", pobierzOsobyZGrupy(grupa));
			}
			
			// The modified map is written back in one call; keys that were not changed are saved
			// again as they were read.
			ps.setProcessContext(sProcessId, processContext);
			
			log.trace("P0056AdditionalData finished - processid: "+sProcessId+", activityid: "+sActivityId);
			
		}catch (Exception e){

			Date dDate = new Date();
			Long lTime = dDate.getTime();
			
			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin",
					  e.getMessage() , lTime);

			CommentDAO.addComment(ctComment);
			
			// Unlike the superior lookup, this rethrows after saving the comment.
			throw e;
		}
	}
	
	/**
	 * Returns the distinct logins of the group members, without "admin", joined by ";" in the
	 * order of their real names; an empty group gives "".
	 */
	private static Object pobierzOsobyZGrupy(String grupa) {
		String query = "select distinct utab.userid as userid, (utab.firstname || ' ' || utab.lastname) as userRealNameReverse, organizationalunitsymbol as userOU"
				+ " from usertable as utab"
				+ " JOIN usergrouptable as ugtab ON (utab.ObjectId=ugtab.userid)"
				+ " JOIN grouptable as gtab ON (ugtab.groupid=gtab.ObjectId)"
				+ " JOIN pm_userposition as uptab ON utab.userid=uptab.userid"
				+ " JOIN pm_positions as postab ON uptab.positionid=postab.id"
				+ " JOIN pm_organizationalunits as orgtab ON postab.organizationalunitid = orgtab.id"
				+ " where utab.userid != 'admin' and gtab.groupid = '@grupa@'"
				+ " ORDER BY userRealNameReverse ASC";
		
		// apostrofy w nazwie grupy sa podwajane, aby nie zmienialy zapytania
		query = query.replace("@grupa@", grupa.replace("'", "''"));
		
		List<HashMap<String, String>> wiersze = P0056Tools.executeInternalQuery(query);

		String answer = "";
		Set<String> dodaneLoginy = new HashSet<String>();
		
		for(HashMap<String, String> wiersz : wiersze){
			
			// DISTINCT covers the name and unit as well, so a user with positions in two units
			// yields two rows; the set keeps only the first, e.g. rows u1, u2, u1 give "u1;u2".
			if(!dodaneLoginy.add(wiersz.get("USERID"))){
				continue;
			}
			
			if(answer.compareTo("")==0){
				answer = wiersz.get("USERID");
			}else{
				answer = answer.concat(";").concat(wiersz.get("USERID"));
			}			
			
		}		
		
		return answer;
	}
	
}
