/*
 * Records that the given person has verified the next pending unit in a verification path, then
 * looks up who should verify the unit after it. The status, verifier login and verifier name lists
 * arrive as semicolon-joined strings with one position per unit. The first position whose status
 * is not "TAK" is marked "TAK" and filled in, then each list is re-joined and written back. The
 * end flag becomes "TAK" once no following unit can be resolved and stays "NIE" otherwise.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0013AddUnitVerification
{
	public static Logger log = Logger.getLogger(P0013AddUnitVerification.class);

	
	public static void execute(AppParameter i_osobaVer,AppParameter i_dzialVer,AppParameter io_stat, AppParameter io_weryfOsob, AppParameter io_osobyWeryf, AppParameter o_kon_wer,AppParameter io_weryfOsobNazwisko)
	{
		log.trace(" ****************** P0013AddUnitVeryfication ****************");
		try
		{
			//Pobranie danych
			String osobaWer    		 = (String)i_osobaVer.the_value;
			String dzialWerTab[]     = ((String)i_dzialVer.the_value).split(";");
			String weryfOsobTab[] 	 = ((String)io_weryfOsob.the_value).split(";");
			String weryfOsobNazwiskoTab[] 	 = ((String)io_weryfOsobNazwisko.the_value).split(";");
			String statTab[]  	 	 = ((String)io_stat.the_value).split(";");
			String koniec_weryf 	 = "NIE";
	
			// A blank verifier aborts the whole step. The exception is caught below and logged,
			// and no output parameter is written.
			if(StringUtils.isBlank(osobaWer))
				throw new NullPointerException("Brak akceptuj\u0105cego");
			
			log.debug("Pobranie jednostek organizacyjnych osoby veryfikujacej");
				
			List<String> usersInOu = null;
				
			int i=0;
			for (i=0;i<dzialWerTab.length;i++)
			{
				// Units already marked "TAK" are skipped. Because of the break below, at most one
				// unit is changed per call.
				if(statTab[i].compareTo("TAK")==0)
					continue;
				else
				{
					statTab[i] = "TAK";
					
					weryfOsobTab[i] = osobaWer;
					
					weryfOsobNazwiskoTab[i] = ServiceFactory.getUserService().getUser(osobaWer).getFullName();
					
					try
					{
						// Looks up the users of the unit after the one just verified. Past the
						// last unit, index i+1 is out of range and the exception lands in this
						// catch, which is how the end of the path is detected. For example, with
						// statuses "TAK;TAK;NIE" and three units, i is 2 and index 3 does not
						// exist, so the end flag becomes "TAK".
						usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", dzialWerTab[i+1], "os_ack_spec");
					}
					catch(Exception ex)
					{
						log.warn("Koniec dzialow akceptujacych");
						koniec_weryf	 	= "TAK";
					}
					
					
					break;
				}
			}
				
			StringBuilder stat_akc = new StringBuilder();
			// Re-joins with ";" but drops blank entries, so a blank position moves every later
			// entry one place left.
			for(String stat : statTab)
			{
				if(!StringUtils.isBlank(stat))
				{
					if(!StringUtils.isBlank(stat_akc.toString()))
						stat_akc.append(";");
					stat_akc.append(stat);
				}
			}
			
			StringBuilder weryfOsobNazwisko = new StringBuilder();
			for(String osoba : weryfOsobNazwiskoTab)
			{
				if(!StringUtils.isBlank(osoba))
				{
					if(!StringUtils.isBlank(weryfOsobNazwisko.toString()))
						weryfOsobNazwisko.append(";");
					weryfOsobNazwisko.append(osoba);
				}
			}
			
			StringBuilder zaakcOsob = new StringBuilder();
			for(String osoba : weryfOsobTab)
			{
				if(!StringUtils.isBlank(osoba))
				{
					if(!StringUtils.isBlank(zaakcOsob.toString()))
						zaakcOsob.append(";");
					zaakcOsob.append(osoba);
				}
			}
			
			StringBuilder osoby_akc = new StringBuilder();
			// Stays null when the lookup failed or no pending unit was found, which gives an empty
			// verifier list.
			if(usersInOu != null)
			{
				for(String osoba : usersInOu)
				{
					if(StringUtils.isBlank(osoba))
						continue;
					if(!StringUtils.isBlank(osoby_akc.toString()))
						osoby_akc.append(";");
					osoby_akc.append(osoba);
				}
			}
			
			io_stat.the_value = stat_akc.toString();
			
			io_weryfOsob.the_value = zaakcOsob.toString();
			
			io_osobyWeryf.the_value = osoby_akc.toString();
			
			o_kon_wer.the_value = koniec_weryf.toString();
			
			io_weryfOsobNazwisko.the_value = weryfOsobNazwisko.toString();
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(),ex);
		}
	}
}
