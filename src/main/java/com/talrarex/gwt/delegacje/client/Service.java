/*
 * Declares the server calls that the delegation settlement client makes over GWT RPC, at the path
 * the annotation gives relative to the module's base URL.
 */
package com.talrarex.gwt.delegacje.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.HashMap;

/**
 * The RPC service of the delegation settlement module (/gwt/Delegacje/), served by DelegacjeServerImp.
 */
@RemoteServiceRelativePath("delegacje")
public interface Service extends RemoteService {

	/**
	 * A change of signature here needs the same change in the matching asynchronous interface that
	 * GWT RPC requires, and every parameter and return type must stay GWT-serializable.
	 */
	void stworz_rozliczenia_del_zagra(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa,
			HashMap<String, Double> obliczenia, HashMap<String, String> zm_procesu, boolean delDoc);

	void stworz_rozliczenia_del_kraj(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa,
			HashMap<String, Double> obliczenia, HashMap<String, String> zm_procesu, boolean delDoc);

	String get_link(HashMap<String, String> zm_procesu, String ContextPath);

	HashMap<String, String> pobierz_kurs_waluty(HashMap<String, String> data_waluta, String spolka);

	HashMap<String, String[][]> odczytZmiennych();
}
