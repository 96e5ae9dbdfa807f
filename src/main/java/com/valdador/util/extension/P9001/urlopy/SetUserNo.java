/*
 * Form setter for an acceptance activity. It looks up the requester by "osoba_wnioskujaca_login",
 * stores that user's number as "osoba_wnioskujaca_pesel", and builds "numer_segregatora" from the
 * context's client id, the fixed code "KA" and that number. It then returns the same context map
 * it changed.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;

import java.util.Map;

@Setter(description = "")
public class SetUserNo implements VariablesSetter {

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> set(AcceptanceActivityForm acceptanceActivityForm, CustomParameter... customParameters) {

		Map<String, Object> mProcessMap = acceptanceActivityForm.getProcessContext();

		UserFinder userFinder = FinderFactory.getUserFinder();
		String sUserLogin = (String) mProcessMap.get("osoba_wnioskujaca_login");
		User user = userFinder.findByUserName(sUserLogin);
		String sPesel = user.getNumber();
		mProcessMap.put("osoba_wnioskujaca_pesel", sPesel);
		
		String sIdKlient = (String) mProcessMap.get("id_klienta");
		// This needs "id_klienta" to be set already, which RozpoczecieProcesu does at process
		// start.
		String sNrSegregatora = Tools.getBinderLabel(sIdKlient, "KA", sPesel);
		mProcessMap.put("numer_segregatora", sNrSegregatora);
				
		return mProcessMap;
	}

}
