/*
 * Supplies substitute candidates by delegating to UserChooser with the role filter written into
 * the custom keys. The returned page then goes through checkNoOfResults keyed on fullName.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;
import com.valdador.util.extension.P9001.tools.DataChooserTools;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCOsobaZastepujaca implements DataChooser
{
	/*
	 * Klasa zwraca osoby, które od systemu zostały
	 * przypisane do roli box_urlopy:box_urlopy:zastepca czyli zastępca
	 */
	
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCOsobaZastepujaca.class);
	public static String nameDCKEYColumnForQuery = "fullName";
	/*
	 * Metoda zwracajaca wielkość datachooser'a
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	/*
	 * Metoda zwracajaca wynik datachooser'a
	 */
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		// Writes into the caller's map, so the role filter stays there after the call and replaces
		// any roles value passed in.
		mCustomKeys.put("roles", "box_urlopy:box_urlopy:zastepca");
		UserChooser userChooser = new UserChooser();
		// The requested sort order is not forwarded; this call sorts by firstName ascending
		// regardless of sOrderProperty and sOrder.
		List<Map<String, String>> resuList = userChooser.getDataChooserResult(nStartItem, nLimit, "firstName",  "ASC", mCriteria, mCustomKeys);
		// A second UserChooser call gives the total; if it reports 0, the size of the page
		// returned by checkNoOfResults is used instead.
		size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys);
		resuList = DataChooserTools.checkNoOfResults(nStartItem, nLimit, sOrderProperty, sOrderProperty, mCriteria, mCustomKeys, this, nameDCKEYColumnForQuery, resuList);
		if(size == 0)
		{
			size = resuList.size();
		}
		
		return resuList;
	}
}
