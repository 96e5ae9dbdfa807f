/*
 * Lists the registering users, those holding the secretariat role in the invoice process, by
 * setting the roles filter and delegating to UserChooser.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCRejestrujacy implements DataChooser 
{
	public static Logger log = Logger.getLogger(DCRejestrujacy.class);
	public DCRejestrujacy() 
	{
	}
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		// Writes the role into the caller's mCustomKeys, replacing any roles value there; the
		// count method writes the same value, so both filter alike. Sorting is always by first
		// name, ascending.
		mCustomKeys.put("roles", "millanoFaktury:proces_faktur:mof_sekretariat");
		UserChooser userChooser = new UserChooser();
		return userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC", mCriteria, mCustomKeys);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		mCustomKeys.put("roles", "millanoFaktury:proces_faktur:mof_sekretariat");
		return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

}
