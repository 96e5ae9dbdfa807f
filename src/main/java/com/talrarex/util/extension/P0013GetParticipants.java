/*
 * Builds the participant list by joining the initiator, acceptors and verifiers with ";" and
 * skipping blank groups. For example, "u1" with acceptors "a;b" and blank verifiers gives
 * "u1;a;b;", ending with a separator. Any exception leaves o_uczestnicy unchanged.
 */
package com.talrarex.util.extension;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0013GetParticipants
{
	public static void execute(AppParameter i_initiator,AppParameter i_osobyVer,AppParameter i_osobyAkc,AppParameter o_uczestnicy)
	{
		try
		{
			//Pobranie wartosci
			String inicjator = (String) i_initiator.the_value;
			String osobyWeryf = (String) i_osobyVer.the_value;
			String osobyAkc = (String) i_osobyAkc.the_value;
			
			StringBuilder participants = new StringBuilder(inicjator);
			participants.append(";");
			if(!StringUtils.isBlank(osobyAkc))
			{
				participants.append(osobyAkc);
				participants.append(";");
			}
			if(!StringUtils.isBlank(osobyWeryf))
				participants.append(osobyWeryf);
			
			//Wpisanie wyniku
			o_uczestnicy.the_value = participants.toString();
		}
		catch(Exception ex)
		{
			
		}
		
	}
}
