/*
 * Fills the settlement process context with data about the submitting user, then writes the
 * context back. It stores the company code taken from the login prefix, the user id as idpracd,
 * the full name and the names of the user's positions. Lookup errors are only logged, and the
 * context is saved either way.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class pobranieDanychDotRozliczenia {
	public static Logger log = Logger.getLogger(pobranieDanychDotRozliczenia.class);

	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction){
		log.trace("************************* pobranieDanychDotRozliczenia execute() ********************");
		
		String sProcessId = processId.the_value.toString();
    	String sActivityId = activityId.the_value.toString();
    	SharkTransaction st = (SharkTransaction)transaction.the_value;
		
		log.debug("ProcessId: " + sProcessId + " ActivityId: " + sActivityId);
		
		Map processContext = P00031Util.getProcessContextMap(st, sProcessId);
		if(processContext != null){
			Connection connection = null;
			try {
				String idSkladajacego = processContext.get("idSkladajacego").toString();
				
				// The company code is the first two characters of the submitter's login,
				// uppercased, with ZL and WL mapped to ZŁ and WŁ. For example, "zl1234" gives
				// "ZŁ". A login shorter than two characters throws, and the error is only logged.
				String spolka = idSkladajacego.substring(0, 2).toUpperCase();
				
				if(spolka.equals("ZL")){
					spolka = "ZŁ";
				}
				else if(spolka.equals("WL")){
					spolka = "WŁ";
				}
					
				processContext.put("spolka", spolka);
				processContext.put("idpracd", idSkladajacego);
				
				UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
				String sUserFirstName = userGroupAdministration.getUserFirstName(idSkladajacego);
				String sUserLastName = userGroupAdministration.getUserLastName(idSkladajacego);
				// The full name is the first and last name separated by one space.
				String nazwiskod = sUserFirstName + " " + sUserLastName;
				processContext.put("nazwiskod", nazwiskod);
				
				PositionFinder positionFinder = FinderFactory.getPositionFinder();
				
				List<Position> alPos = positionFinder.findByUserName(idSkladajacego, new String[0]);
				
				// Position names are joined with ", " and the trailing separator is cut, so
				// positions A and B give "A, B, " and then "A, B". Null entries are skipped, and
				// no positions leave an empty string.
				String temp = "";
				if(alPos != null && alPos.size()>0)
				{
					for(int i=0; i < alPos.size(); i++)
					{
						Position upt = alPos.get(i);
						if(upt != null)
						{
							temp += upt.getName().concat(", ");
						}
					}
				}
				if(!temp.equals("")){
					temp = temp.substring(0, temp.length()-2);
				}
				processContext.put("stanowiskod", temp);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			finally{
				if(connection != null){
					IntegrationIFS.disconnect(connection);
				}
			}
			
			// The context is saved even when a lookup above failed, so values put before the
			// exception are kept.
			P00031Util.setProcessContextMap(st, sProcessId, processContext);
		}
		else{
			log.error("ProcessContext = null");
		}
		
	}
}
