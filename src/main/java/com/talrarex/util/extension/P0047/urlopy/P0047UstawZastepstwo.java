/*
 * Runs as an automatic workflow step that reads a leave request from the activity context and, if
 * a deputy is named, stores a user delegation for the leave period. The yyyy-MM-dd leave dates
 * become epoch milliseconds in the default time zone. The range runs from midnight of the first
 * day to 23:59:59 of the last day. The record is saved through DBManagement.addUsersDelegation. A
 * failure in the save, or any exception, is written as a comment on the process through
 * P0047Tools.dodajKomentarzDzisiaj.
 */
package com.talrarex.util.extension.P0047.urlopy;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.util.extension.P0047.P0047Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0047UstawZastepstwo {

	private static Logger log = Logger.getLogger(P0047UstawZastepstwo.class);
	
	public static void execute(AppParameter transaction,AppParameter s_activityid,AppParameter s_processid) throws ClassNotFoundException
	{
		String processId = (String)s_processid.the_value;
		String activityId = (String)s_activityid.the_value;

		String error = null;
		
		log.info("P0047UstawZastepstwo - processid: "+processId+", activityid: "+activityId);
		
		try
		{
			ActivityService as = ServiceFactory.getActivityService();
			
			Map activityContextMap = as.getActivityContext(processId, activityId);
			String zastepca = (String)activityContextMap.get("zastepca_podczas_nieobecnosci1");
			
			String zastepowany = (String)activityContextMap.get("osoba_wnioskujaca_o_urlop_login");
			
			String urlopOd = (String)activityContextMap.get("urlop_od");
			String urlopDo = (String)activityContextMap.get("do_wlacznie");
			
			// A missing or empty deputy means no delegation is stored and no error comment is
			// added.
			if(zastepca==null || (zastepca!=null && zastepca.equals("")))
			{
				log.debug("we wniosku nie wskazano zastepcy wiec nie ustawiam zastepstwa w systemie");
			}
			else
			{
				log.debug("dodaje zastepstwa dla uzytkownika: ".concat(zastepca));
				log.debug("osoba zastepujaca bedzie ".concat(zastepowany));
				
				// Each date must split on "-" into year, month and day. Fewer parts or non-numeric
				// text throws and ends up as an error comment.
				String[] data1 = urlopOd.split("-");
				String[] data2 = urlopDo.split("-");
				
				Calendar d1 = Calendar.getInstance();
				Calendar d2 = Calendar.getInstance();
				
				// clear() resets every field, time of day included, so d1 is exactly midnight and
				// neither value carries the current clock time.
				d1.clear();
				d2.clear();
				
				d1.set(Calendar.YEAR, Integer.valueOf(data1[0]).intValue());
				// Calendar months start at zero, so a month part of "07" becomes 6, which is JULY.
				d1.set(Calendar.MONTH, Integer.valueOf(data1[1]).intValue()-1);
				d1.set(Calendar.DAY_OF_MONTH, Integer.valueOf(data1[2]).intValue());
				
				d2.set(Calendar.YEAR, Integer.valueOf(data2[0]).intValue());
				d2.set(Calendar.MONTH, Integer.valueOf(data2[1]).intValue()-1);
				d2.set(Calendar.DAY_OF_MONTH, Integer.valueOf(data2[2]).intValue());
				
				// The end is pushed to 23:59:59 so that the whole last day falls inside the range.
				// Milliseconds stay 0 from the clear().
				d2.set(Calendar.HOUR_OF_DAY,23);
				d2.set(Calendar.MINUTE,59);
				d2.set(Calendar.SECOND,59);

				long startDate = 0;
				long finishDate = 0;
				
				startDate = d1.getTimeInMillis();
				finishDate = d2.getTimeInMillis();
				
				UserDelegationsTable userDelegationsTable = new UserDelegationsTable(
						new Long(0),
						"*",
						"*",
						zastepowany,
						zastepca,
						new Long(startDate),
						new Long(finishDate),
						"TRUE"
				);
				
				DBManagement dbm = new DBManagement();
				
				long id = dbm.addUsersDelegation(userDelegationsTable);
				
				// A result of -1 means the delegation was not stored. This is logged and becomes
				// a process comment.
				if(id!=-1)
				{
					log.debug("dodano nowe zastepstwo ");
				}
				else
				{
					log.error("wystapil blad, ktory uniemozliwil dodanie nowego zastepstwa");
					error = "Podczas wykonywania zadania automatycznego wyst\u0105pi\u0142 b\u0142\u0105d.\nwystapil blad, ktory uniemozliwil dodanie nowego zastepstwa";
				}
			}
		}
		catch(Exception e)
		{
			// The text holds the exception's toString, so its class and message end up in the
			// process comment.
			error = "Podczas wykonywania zadania automatycznego wyst\u0105pi\u0142 b\u0142\u0105d.\n"+e;
			log.error(e.getMessage(), e);
		}
		finally
		{
			// A comment is added to the process only when an exception was thrown above or the
			// delegation was not stored.
			if(error!=null)
			{
				P0047Tools.dodajKomentarzDzisiaj(processId, activityId, error);
			}
		}
	}
}
