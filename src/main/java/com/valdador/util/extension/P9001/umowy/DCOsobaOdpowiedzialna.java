/*
 * Supplies responsible-person rows for a form chooser by delegating to UserChooser.
 */
package com.valdador.util.extension.P9001.umowy;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.cuf.form.datachooser.UserChooser;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * User chooser for the responsible person. It delegates to UserChooser, for the rows and for their
 * count.
 */
public class DCOsobaOdpowiedzialna implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCOsobaOdpowiedzialna.class);

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return new UserChooser().getDataChooserResultSize(mCriteria, mCustomKeys);
	}

	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		UserChooser userChooser = new UserChooser();
		// The caller's sOrderProperty and sOrder are ignored; rows always come sorted by firstName
		// ascending.
		List<Map<String, String>> resuList = userChooser.getDataChooserResult(nStartItem, nLimit, "firstName", "ASC",
				mCriteria, mCustomKeys);
		// A second UserChooser call counts the rows for the same criteria and stores the total in
		// the static size field, shared by all instances.
		size = userChooser.getDataChooserResultSize(mCriteria, mCustomKeys);

		return resuList;
	}
}
