package com.talrarex.struts.action.extensions;

import com.talrarex.struts.action.ProcesActivityAction;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PrintProcessFFAction extends Action {

	 public static Logger log = Logger.getLogger(PrintProcessFFAction.class);

	
     public ActionForward execute(ActionMapping mapping,
             ActionForm form,
             HttpServletRequest request,
             HttpServletResponse response) 
    {
    	
     	log.debug("*************** PrintProcessFFAction*****************");
     	
        String Id_dokumentu = request.getParameter("Id_dokumentu");
        
        // Passing false means no new session is created, so a request without one skips printing.
        HttpSession session = request.getSession(false);
        
        try {
        	
         	// Null or empty ids skip the server call, and only a debug log records it.
         	if(Id_dokumentu==null || Id_dokumentu.compareToIgnoreCase("")==0)
         		throw new Exception("Id_dokumentu is null or \"");
         	
         	if(session==null)
         		throw new Exception("Session is null");
         	
         	String UserName = (String) session.getAttribute("username");
         	
         	// A session without a username attribute sends an empty userid rather than failing.
         	if(UserName==null)
         		UserName = "";
        	
         	
         	// Both values are URL-encoded as UTF-8. For example, docid "A B" is sent as "A+B".
         	String ContextPath = System.getProperty("docserver.url", "http://localhost:8022") + "/cgi-bin/cgi-call/dagp?docid="
         		+URLEncoder.encode(Id_dokumentu, "UTF-8")+"&userid="+URLEncoder.encode(UserName, "UTF-8");
         	URL url = new URL(ContextPath);
         	
         	log.debug("Laczenie sie z adresem :"+ContextPath);
         	
         	URLConnection con = url.openConnection();
         	
         	log.debug("Polaczono");
         	
         	// pobieramy odpowiedz
         	InputStream in = con.getInputStream();
         	String bufor = "";
         	try {
         	int bajt = in.read();
         	
         	log.debug("Odczyt bajtow");
         	
         	while (bajt != -1)
         	{
         		// Each byte becomes one char, which suits the plain ASCII reply that is compared
         		// below.
         		bufor += (char) bajt;
         		bajt = in.read();
         	}
         	} finally {
         		// Closed in `finally` so the stream is released even if reading fails.
         		in.close();
         	}
         	
         	// Trimming lets a reply such as "true\n" count as success.
         	String resp = bufor.trim();
         	
         	if(resp==null)
         		throw new Exception("Response is null");
         	
         	if(resp.compareToIgnoreCase("true")==0)
         	{
         		log.debug("Drukowanie powiodlo się");
         	}else
         	{
         		log.debug("Drukowanie sie nie powiodlo");
         	}
        } catch (Exception e) 
        {
        	// Failures are logged at debug level only, and control still reaches the `finally`
        	// block.
        	log.debug(e.getMessage(),e);
		}finally
		{
			try 
        	{   
        		// Runs after every outcome. Because it returns from `finally`, its forward is what
        		// this action returns.
        		ProcesActivityAction procesActivityAction = new ProcesActivityAction();
        		return procesActivityAction.execute(mapping, form, request, response);
    		} catch (Exception e) 
    		{
    			log.debug(e.getMessage(),e);
    			return null;
    		}
		}
     
     }
}
