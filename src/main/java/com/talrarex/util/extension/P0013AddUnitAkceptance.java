/*
 * Records one acceptance step in a chain of departments kept as ";"-separated strings that line up
 * by position: i_dzialAkc lists departments, io_stat holds "TAK" per accepted department, and
 * io_zaakceptOsob and io_zaakceptOsobNazwisko hold acceptor logins and full names. execute marks
 * the first department not yet "TAK" as accepted by i_osobaAkcept, then asks
 * P0013Tools.GetUserInOUWithRole for holders of one fixed role in the next department, who become
 * io_osobyAkc, with that department in o_dzial. When no next department can be read, o_kon_akc
 * becomes "TAK". Every list is rejoined with blank entries dropped.
 */
package com.talrarex.util.extension;

import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0013AddUnitAkceptance {

	public static Logger log = Logger.getLogger(P0013AddUnitAkceptance.class);
	
	public static void execute(AppParameter i_osobaAkcept , 
								AppParameter i_dzialAkc, 
								AppParameter io_stat,
								AppParameter io_zaakceptOsob,
								AppParameter io_osobyAkc,
								AppParameter o_kon_akc,
								AppParameter io_zaakceptOsobNazwisko,
								AppParameter o_dzial)
	{
		log.trace(" ****************** P0013AddUnitAkceptance ****************");
		try
		{
			String osobaAkc = (String) i_osobaAkcept.the_value;
			// statTab, zaakcOsobTab and zaakceptOsobNazwiskoTab must reach at least the first
			// non-"TAK" index; a shorter array throws into the outer catch and no output is
			// written.
			String[] dzialAkcTab = ((String) i_dzialAkc.the_value).split(";");
			String[] zaakcOsobTab = ((String) io_zaakceptOsob.the_value).split(";");
			String[] zaakceptOsobNazwiskoTab = ((String) io_zaakceptOsobNazwisko.the_value).split(";");
			
			
			String[] statTab = ((String) io_stat.the_value).split(";");
			String koniec_akc = "NIE";
			
			
			if(StringUtils.isBlank(osobaAkc))
				throw new NullPointerException("Brak akceptującego");
			
			log.debug("Pobranie jednostek organizacyjnych osoby akceptującej");
			List<String> usersInOu = null;
			for (int i = 0; i < dzialAkcTab.length; i++) 
			{
				// With dzialAkc "D1;D2;D3" and stat "TAK;NIE;NIE", index 1 is taken, set to "TAK",
				// and D3 becomes the next department.
				if(statTab[i].compareTo("TAK") == 0)
				{
					continue;
				}
				statTab[i] = "TAK";
				zaakcOsobTab[i] = osobaAkc;
				/** Pobranie imienia i nazwiska akceptującego **/
				zaakceptOsobNazwiskoTab[i] = ServiceFactory.getUserService().getUser(osobaAkc).getFullName();
				try
				{
					// After the last department i+1 is out of range, so the catch ends the chain;
					// any lookup failure ends it the same way, leaving usersInOu null and o_dzial
					// unchanged.
					usersInOu = P0013Tools.GetUserInOUWithRole("FarmFrites", "prospec", dzialAkcTab[i+1], "os_ack_spec");
					o_dzial.the_value = dzialAkcTab[i+1];
				}
				catch (Exception e) {
					log.warn("Koniec dzialow akceptujacych");
					koniec_akc = "TAK";
				}
				
				// Only one department is accepted per call.
				break;
			}
			
			StringBuilder stat_akc = new StringBuilder();
			// Dropping blanks shifts later entries left, so "a;;b" is written back as "a;b".
			for (String stat : statTab) 
			{
				if(StringUtils.isBlank(stat))
					continue;
				
				if(StringUtils.isBlank( stat_akc.toString() ) == false)
				{
					stat_akc.append(";");
				}
				stat_akc.append(stat);
			}
			
			StringBuilder zaakcOsob = new StringBuilder();
			for (String osoba : zaakcOsobTab) 
			{
				if(StringUtils.isBlank(osoba))
					continue;
				
				if(StringUtils.isBlank( zaakcOsob.toString() ) == false)
				{
					zaakcOsob.append(";");
				}
				zaakcOsob.append(osoba);
			}
			
			
			/** Lista imion i nazwisk akceptujących **/
			StringBuilder zaakcOsobNazwisko = new StringBuilder();
			for (String osoba : zaakceptOsobNazwiskoTab) 
			{
				if(StringUtils.isBlank(osoba))
					continue;
				
				if(StringUtils.isBlank( zaakcOsobNazwisko.toString() ) == false)
				{
					zaakcOsobNazwisko.append(";");
				}
				zaakcOsobNazwisko.append(osoba);
			}
			
			StringBuilder osoby_akc = new StringBuilder();
			// Null when the chain ended, so io_osobyAkc becomes "".
			if (usersInOu != null) 
			{
				for (String osoba : usersInOu) 
				{
					if(StringUtils.isBlank(osoba))
						continue;
					
					if(StringUtils.isBlank( osoby_akc.toString() ) == false)
					{
						osoby_akc.append(";");
					}
					osoby_akc.append(osoba);
				}
			}
			io_stat.the_value = stat_akc.toString();
			io_zaakceptOsob.the_value = zaakcOsob.toString();
			io_osobyAkc.the_value = osoby_akc.toString();
			o_kon_akc.the_value = koniec_akc.toString();
			/** Imiona i nazwiska akceptujących, nie same loginy **/
			io_zaakceptOsobNazwisko.the_value = zaakcOsobNazwisko.toString();
		} 
		catch (Exception e) {
			// A failure before the assignments above leaves every in-out and output parameter
			// unchanged.
			log.error( e.getMessage(), e );
		}
	}
}
