/*
 * Prepares incoming mail for the workflow: it derives the company from the submitter id, fetches
 * the people holding the ppKancelaria role for that company, and assigns a new incoming-mail
 * number. Results are written into the AppParameter values io_spolka, o_assignment and o_idPoczty.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.database.DBManagement;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031InMailPreprocessData {

	public static Logger log = Logger.getLogger(P0031InMailPreprocessData.class);

	/**
	 * Ustalenie spółki, osób z roli ppKancelaria oraz nadanie numeru poczty przychodzącej.
	 */
	public static void execute(AppParameter i_idSkladajacego, AppParameter io_spolka, AppParameter o_idPoczty, AppParameter o_assignment, AppParameter i_processId) {
		log.trace("******************** inoutMail.P0031InMailPreprocessData ********************");
		String sProcessId = (String) i_processId.the_value;

		String sSkladajacy = (String) i_idSkladajacego.the_value;
		String assignment = "";
		if (!sSkladajacy.equals("SYSTEM")) {
			// The company is the first two letters of the id, upper-cased, with ZL and WL mapped
			// to their Polish spellings. An id shorter than two characters throws, and for SYSTEM
			// the company already in io_spolka is kept.
			String spolka = sSkladajacy.substring(0, 2).toUpperCase();

			if (spolka.equals("ZL")) {
				spolka = "ZŁ";
			} else if (spolka.equals("WL")) {
				spolka = "WŁ";
			}

			io_spolka.the_value = spolka;

			assignment = P0031GetWindykator.PobierzOsobyPoRoli("ppKancelaria", spolka, sProcessId);
		} else {
			assignment = P0031GetWindykator.PobierzOsobyPoRoli("ppKancelaria", (String) io_spolka.the_value, sProcessId);
		}

		o_assignment.the_value = assignment;

		String kancelaria = "";
		//////////////////////////////////////////////////////////////////
		// NADANIE NUMERU PUDŁA
		//////////////////////////////////////////////////////////////////
		Long lNr = DBManagement.getNextSequenceValue("seq_idpoczty_wch_" + kancelaria);
		// The sequence value is incremented and zero-padded to ten digits, e.g. 42 becomes 43 and
		// then "0000000043", before the "1" prefix is added.
		lNr = lNr + 1;
		DecimalFormat df = new DecimalFormat("0000000000");
		String idPudla = "1" + kancelaria + df.format(lNr);
		o_idPoczty.the_value = idPudla;

		log.trace("******************** inoutMail.P0031InMailPreprocessData finished********************");
	}
}
