package com.talrarex.util.extension.P0031.Methods;

import com.talrarex.database.DBManagement;

import org.apache.log4j.Logger;

/*
Generowanie kolejnej wartosci z sekwencji bazodanowej "seq_<sValue>"
*/
public class GenerateSeqValue {

	public static Logger log =org.apache.log4j.Logger.getLogger("GenerateSeqValue.class");

	//iPosNr - minimalna liczba cyfr wyniku (uzupełnienie zerami z lewej)
	public static String generateNextValue(String sValue, int iPosNr){
		log.trace("*************** generateNextValue *******************");
		
		String sResult="";
		
		sValue = sValue.replace("-", "_");
		
		Long lNr = DBManagement.getNextSequenceValue("seq_" + sValue);
		
		lNr = (lNr + 1);
		
		sResult = String.format("%0" + iPosNr + "d", lNr);
		
		log.debug("Value from generateNextValue: " + sResult);
		
		return sResult;
	}

}
