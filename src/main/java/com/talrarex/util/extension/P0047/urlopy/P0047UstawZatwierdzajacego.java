/*
 * Picks who approves a leave request. It reads "przedsiebiorstwo" from the process context and
 * chooses one of two role names from it. It then looks up the users for that role with
 * P0047Tools.getUsersForRole and stores the result in "zatwierdzajacy_login" before saving the
 * context. Any exception is only logged, and the process context stays unchanged.
 */
package com.talrarex.util.extension.P0047.urlopy;

import com.talrarex.util.extension.P0047.P0047Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0047UstawZatwierdzajacego {

	private static Logger log = Logger.getLogger(P0047UstawZatwierdzajacego.class);
	
	public static void execute(AppParameter transaction,AppParameter s_activityid,AppParameter s_processid)
	{
		String sProcessId = (String)s_processid.the_value;
		
		
		try
		{

			ProcessService ps = ServiceFactory.getProcessService();
			Map contextMap = ps.getProcessContext(sProcessId);
			
			String sZatwierdzajacy = "";
			
			String sPrzedsiebiorstwo = (String)contextMap.get("przedsiebiorstwo");
			
			log.debug(sPrzedsiebiorstwo);
			
			// The match is exact and case-sensitive, so any other value gets the instytut role. A
			// null value throws and nothing is saved.
			if (sPrzedsiebiorstwo.equals("Laboratorium Kosmetyczne"))
			{
				sZatwierdzajacy = P0047Tools.getUsersForRole("ie_wniosek_urlopowy", "wniosek_urlopowy", "zatwierdzajacy_urlop_laboratorium");
			}
			else
			{
				sZatwierdzajacy = P0047Tools.getUsersForRole("ie_wniosek_urlopowy", "wniosek_urlopowy", "zatwierdzajacy_urlop_instytut");
			}
			
			contextMap.put("zatwierdzajacy_login", sZatwierdzajacy);
			
			// The context is written back only after the approver is set, so an earlier failure
			// leaves the stored context untouched.
			ps.setProcessContext(sProcessId, contextMap);
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
}
