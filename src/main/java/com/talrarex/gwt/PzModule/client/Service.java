package com.talrarex.gwt.PzModule.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The RPC service of the goods receipt (PZ) module of the invoice process (/gwt/PzModule/), served by
 * PZServerImp.
 */
@RemoteServiceRelativePath("pzmodule")
public interface Service extends RemoteService {

	HashMap<String, String[][]> PobierzPZzBazy(String NumerDostawcy, String spolka, String processId);

	String ZamknijPodgladPZ(ArrayList<HashMap<String, String>> pztki_podlaczone, HashMap<String, String> mapa_zm_procesu, String ContextPath,
			boolean zapisz, boolean przekroczonaTolerancja);

	HashMap<String, String[][]> PrzeladujPz(HashMap<String, String> mapa_zm_procesu, HashMap<String, String> arg);
}
