package com.talrarex.util.extension.P0015.ckd.integrations.ws;

import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.DossierKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Klient usługi IPAO (system back office sklepów): dane referencji, zwrotów bonu, dossier i
 * dostawców jako JSON. Adres usługi podaje właściwość systemowa ipao.url; domyślnie to zastępstwo
 * usługi na tym komputerze (stubs/, standin.ipao.IpaoStandIn).
 */
public class IPAO_WServices {

	public static String url = System.getProperty("ipao.url", "http://localhost:8031/ipao/");

	/** Dane referencji w sklepie; obiekt pusty, gdy IPAO jej nie zna. */
	public static JSONObject getAllRefData(int store_no, String ref) throws IOException {
		String body = call("ref/" + store_no + "/" + encode(ref));
		return new JSONObject(body == null ? "{}" : body);
	}

	/** Zwrot (zamówienia i ich linie) dla numeru bonu; null, gdy IPAO go nie zna. */
	public static JSONObject get_rec(int store_no, String nr_bonu) throws IOException {
		String body = call("rec/" + store_no + "/" + encode(nr_bonu));
		return body == null ? null : new JSONObject(body);
	}

	public static JSONObject getDossierData(DossierKey key) throws IOException {
		String body = call("dossier/" + key.getStore_no() + "/" + key.getNr_dossier() + "_"
				+ new SimpleDateFormat("ddMMyyyy").format(key.getIpao_date()));
		return new JSONObject(body == null ? "{}" : body);
	}

	public static JSONObject getSuppilerData(int store_no, int supplier_no) throws IOException {
		String body = call("supplier/" + store_no + "/" + supplier_no);
		return new JSONObject(body == null ? "{}" : body);
	}

	/** Otwarte dossier sklepu: num_dsm i dat_dsm każdego. */
	public static JSONArray getDossierListForShop(int store_no) throws IOException {
		String body = call("dossiers/" + store_no);
		return new JSONArray(body == null ? "[]" : body);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String call(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return null;
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("IPAO " + path + ": HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
