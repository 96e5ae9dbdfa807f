/*
 * Reads the body of a URL, decodes it as UTF-8, trims it and returns it. Whether the body equals
 * "true", ignoring case, is only logged. Any exception is logged and gives null.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class GetHttpData {

	Logger log = Logger.getLogger(GetHttpData.class);
	public String getData(String path)
	{
		try{
		      URL url = new URL(path);
		      log.debug("Laczenie sie z adresem :"+ path);
		      
		      URLConnection con = url.openConnection();
		      con.setRequestProperty("Accept-Charset", "UTF-8");
		      con.getContent();
		      InputStream in = con.getInputStream();
		      
			  // Fixed at 100000 bytes: a longer body throws ArrayIndexOutOfBoundsException in the
			  // loop, and the outer catch turns it into null.
			  byte[] result = new byte[100000];
		      try {
		      // Reads one byte per call until the stream returns -1; i ends as the body length.
		      int bajt = in.read();
		      int i = 0;
		      String bufor = "";
		      while (bajt != -1)
		      {
		        result[i]=(byte)bajt;
		        log.debug(bajt);
		        bajt = in.read();
		        i++;
		      }
		      } finally {
		    	  in.close();
		      }
		      log.debug("Odczyt bajtow");
			
			Charset coding = Charset.forName("UTF-8");
			ByteBuffer bajtbuf =  ByteBuffer.wrap(result);
			// The whole 100000-byte array is decoded, including unused zero bytes past the body.
			// They become U+0000 characters, which trim() then strips, since it removes characters
			// up to U+0020.
			CharBuffer znakbuf = coding.decode(bajtbuf);
			String resp = znakbuf.toString();
			resp = resp.trim();
		      log.debug("Pobrano dane o zawartości ");
		      log.debug(resp);
		      
		      if(resp == null)
		      {
		    	  throw new Exception("Response is null");
		      }
		      // Affects only the log message; resp is returned either way.
		      if(resp.compareToIgnoreCase("true")==0)
		      {
		    	  log.debug("Drukowanie powiodlo się ");
		      }
		      else
		      {
		    	  log.debug("Drukowanie sie nie powiodlo ");
		      }
			      return resp;
		    
		} catch (Exception ex) {
			log.error(ex.getMessage());
			log.error("Pobranie danych z serwletu nie powiodło się");
			return null;
		}
	}
}
