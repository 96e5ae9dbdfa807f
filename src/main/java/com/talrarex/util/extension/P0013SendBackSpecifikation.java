/*
 * Steps an acceptance path back by one unit when a request is returned. The status, acceptor and
 * acceptor-name lists arrive as semicolon-joined strings with one position per unit. If the first
 * unit is still "NIE", the request goes back to registration and no list changes. Otherwise, the
 * last accepted unit before the first pending one is reset to "NIE" and "brak", its unit is
 * output, and the lists are re-joined. The finally block writes the action text and the person the
 * request returns to.
 */
package com.talrarex.util.extension;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0013SendBackSpecifikation
{
	public static Logger log = Logger.getLogger(P0013SendBackSpecifikation.class);
	
	public static void execute(AppParameter i_dzialAkc, AppParameter io_stat, AppParameter io_zaakceptOsob, AppParameter io_zaakceptOsobNazwisko, AppParameter ioakcja, AppParameter o_osobyAkc, AppParameter o_dzial)
	{
		log.trace(" ****************** P0013SendBackSpecifikation ****************");
		
//Pobranie zmiennych
			String dzialAkcTab[]     = ((String)i_dzialAkc.the_value).split(";");
			String zaakcOsobTab[] 	 = ((String)io_zaakceptOsob.the_value).split(";");
			String zaakceptOsobNazwiskoTab[] 	 = ((String)io_zaakceptOsobNazwisko.the_value).split(";");
			String statTab[]  	 	 = ((String)io_stat.the_value).split(";");
			String akcja		 = "Cofniecie do akceptacji";
			String osobCof			 = null;
		try
		{			
				
				// Index 0 exists even for an empty string, because split returns one empty entry.
				if(statTab[0].compareTo("NIE")==0)
				{
					log.debug("Cofniecie do rejestracji");
					akcja = "Cofniecie do rejetstracji";
				}
				else	
				{
				
				int i=0;
				for (i=0;i<dzialAkcTab.length;i++)
				{
					try
					{
						// Finds the first i whose next status is "NIE". When i+1 runs past the
						// status list, the catch treats unit i as the last one. Example:
						// "TAK;TAK;NIE" resets i=1 and gives "TAK;NIE;NIE". "TAK;TAK" reaches
						// index 2, and the catch gives "TAK;NIE".
						if(statTab[i+1].compareTo("NIE")==0 )
						{
							// The acceptor being removed becomes the person the request returns
							// to.
							osobCof = zaakcOsobTab[i];
							zaakcOsobTab[i] = "brak";
							statTab[i] = "NIE";
							zaakceptOsobNazwiskoTab[i] = "brak";
							o_dzial.the_value = dzialAkcTab[i];
							
							break;
						}
					}
					catch(IndexOutOfBoundsException ex)
					{
						osobCof = zaakcOsobTab[i];
						zaakcOsobTab[i] = "brak";
						statTab[i] = "NIE";
						zaakceptOsobNazwiskoTab[i] = "brak";
						o_dzial.the_value = dzialAkcTab[i];
						
						break;
					}
				}

				StringBuilder stat_akc = new StringBuilder();
				// Re-joins with ";" and drops blank entries, the same way for all three lists.
				for(String stat : statTab)
				{
					if(!StringUtils.isBlank(stat))
					{
						if(!StringUtils.isBlank(stat_akc.toString()))
							stat_akc.append(";");
						stat_akc.append(stat);
					}
				}
				
				StringBuilder zaakcOsob = new StringBuilder();
				for(String osoba : zaakcOsobTab)
				{
					if(!StringUtils.isBlank(osoba))
					{
						if(!StringUtils.isBlank(zaakcOsob.toString()))
							zaakcOsob.append(";");
						zaakcOsob.append(osoba);
					}
				}
				
				StringBuilder zaakcOsobNazwisko = new StringBuilder();
				for(String osoba : zaakceptOsobNazwiskoTab)
				{
					if(!StringUtils.isBlank(osoba))
					{
						if(!StringUtils.isBlank(zaakcOsobNazwisko.toString()))
							zaakcOsobNazwisko.append(";");
						zaakcOsobNazwisko.append(osoba);
					}
				}
				
				io_stat.the_value = stat_akc.toString();
				io_zaakceptOsob.the_value = zaakcOsob.toString();
				io_zaakceptOsobNazwisko.the_value = zaakcOsobNazwisko.toString();
			 
			}
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(),ex);
		}
		finally
		{
			ioakcja.the_value = akcja;
			
			// Falls back to "admin" when no unit was reset, which includes the return to
			// registration.
			if(StringUtils.isBlank(osobCof))
				osobCof = "admin";
			
			o_osobyAkc.the_value = osobCof;
		}
	}
}
