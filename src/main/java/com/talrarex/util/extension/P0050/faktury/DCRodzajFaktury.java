/*
 * Returns the two invoice kinds, cost and warehouse, each paired with the logins of users in that
 * kind's accounting role, joined by ToolsFaktury.getMPMList. getDataChooserResult must run before
 * getRecord, because it sets the process and package ids that getRecord reads. It must also run
 * before getDataChooserResultSize, which only returns the static count left by the last fetch.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DCRodzajFaktury implements DataChooser {
	public static int size = 0;
	public static Logger log = Logger.getLogger(DCWarunekPlatnosci.class);
	private String sProcessId = null;
	private String sPackageId = null;
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		// Returns 0 until a result has been built once and 2 after that, whatever the criteria.
		return size;
	}

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		sProcessId = mCriteria.get("processId");
		sPackageId = "millanoFaktury";
		// The paging arguments are ignored, so both records come back on every call.
		result.add(getRecord("kosztowa", "mof_ksiegowosc_faktura_kosztowa"));
		result.add(getRecord("magazynowa", "mof_ksiegowosc_faktura_magazynowa"));
		// The reported total matches the number of records returned.
		size = result.size();
		return result;
	}
	/**
	 * Zwraca rekord (mape zawierająca zestaw danych w dataprovider) dla rodzaju faktury
	 * @param sRodzajFaktury
	 * @param sRoleId
	 * @return
	 */
	private Map<String, String> getRecord(String sRodzajFaktury, String sRoleId)
	{
		Map<String, String> resultRecord = new HashMap<String, String>();
		resultRecord.put("rodzaj_faktury", sRodzajFaktury);
		// The role lookup uses the processId criterion, which is null when absent, together with
		// the fixed package id.
		List<User> sUserList = ToolsFaktury.getUsersByRoleID(sProcessId, sRoleId, sPackageId);
		List<String> lUsersLogins = new ArrayList<String>();
		for(User user: sUserList)
		{
			lUsersLogins.add(user.getUserName());
		}
		String sUsersMPMList = ToolsFaktury.getMPMList(lUsersLogins);
		resultRecord.put("weryfikujacy_fakture_login", sUsersMPMList);
		return resultRecord;
	}
}
