/*
 * Sends a GET request built from a base URL and a parameter map and returns the response body as a
 * String. getDataFromUrl appends the map as a query string, reads the whole body one character at
 * a time, and logs any failure instead of throwing it, returning whatever text had been read, ""
 * when nothing was.
 */
package com.talrarex.util.extension;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NewTools {
	
	public static Logger log = Logger.getLogger(NewTools.class);
	
	/*** zbiera dane pod url i przypisuje do stringa,
	 *    pobiera adres i parametry po czym wywoluje url?nazwa_pola=wartosc***/
	static String getDataFromUrl(String sUrl , Map<String,String> mParams)
	{
		String sContextPath = sUrl;
		String sResponse = "";
		
		// Keys and values are appended without URL encoding, in HashMap iteration order;
		// {docid=42} gives "?docid=42".
		if(!mParams.isEmpty())
		{
			boolean next = false;
		    sContextPath+="?";
		    for(String key : mParams.keySet()){
		        // Only the "&" append depends on next; every key and value is always added.
		        if(next)
		            sContextPath+="&";
		            sContextPath+=key+"=";
		            sContextPath+=mParams.get(key);
		            next=true;
		    }
		}
		
		try {
		    URL url = new URL(sContextPath);
		    int bajt;/**zmienna bajt jest bajtem odczytanym ze strumienia**/

		    log.debug("Laczenie sie z adresem :" + sContextPath);
		    URLConnection con = url.openConnection();
	    if(con!=null)
	    {
		    log.debug( "Polaczonoz adresem: " +sContextPath);
		    // Characters are decoded with the platform default charset.
		    BufferedReader in = new BufferedReader(
		      new InputStreamReader(con.getInputStream()));
		    log.debug( "Odczyt bajtow");
		    try {
		    for (bajt = in.read(); bajt != -1; bajt = in.read())/**read zwraca -1 gdy nie ma juz bajtow**/
		    {
		    	sResponse += (char)(bajt);
		    }
		    } finally {
		    in.close();
		    }
		    log.debug( "Zamknięcie połączenia");

		    // A blank body is logged as an error by the catch below, but the blank text is still
		    // returned.
		    if(StringUtils.isBlank(sResponse))
				{
		    		throw new Exception("sResponse is null");
				}
	    }
	    else
	    {
	    	throw new Exception("UrlConnection is null");
	    }
	    } catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return sResponse;
	}
}
