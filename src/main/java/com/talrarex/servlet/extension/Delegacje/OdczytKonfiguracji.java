package com.talrarex.servlet.extension.Delegacje;

import com.google.gson.Gson;
import com.talrarex.DelegacjeModule.conf.Configuration;
import com.talrarex.DelegacjeModule.conf.json.OgolnyConf;
import com.talrarex.DelegacjeModule.util.exception.DMException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 *
 *	Odczytuje konfiguracje modulu delegacji i zwraca ja jako JSON.
 */

public class OdczytKonfiguracji extends HttpServlet
{

	public static Logger log = Logger.getLogger(OdczytKonfiguracji.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() 
	{
		super.destroy();
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{
		doPost(request, response);		
	}
	
	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException 
	{
		log.trace("************************* OdczytKonfiguracji Servlet ****************************");
		
		String jsonResponse = "";
		Gson gson = new Gson();
		Map<String,Object> response_object = new HashMap<String, Object>();
		
		try
		{
			String sTypDel = request.getParameter("typ_del");
			
			// the application's folder (its classes need not lie in its WEB-INF, as under mvn jetty:run)
			String server_path = getServletContext().getRealPath("/");
			
			OdczytKonfiguracji.odczytajConfig(server_path);
			response_object.put("ogolny", Configuration.getOgolnyConf());
			response_object.put("success",true);
			response_object.put("message","OK");
			
			jsonResponse = gson.toJson(response_object);
			
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
			response_object.put("success",false);
			response_object.put("message",e.getMessage());
			jsonResponse = gson.toJson(response_object);
			return;
		}
		finally
		{
			//send message
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter printWriter = response.getWriter();
			log.debug("Response: " + jsonResponse);
			
			printWriter.print(jsonResponse);
			printWriter.flush();
			printWriter.close();
		}
	}

	@SuppressWarnings("unused")
	protected static void odczytajConfig(String server_path) throws DMException, IOException
	{
		Gson gson = new Gson();
		String conf_path = server_path+"/DelegacjeModule/conf/DelegacjeModuleConf.json";
		File conf_file = new File(conf_path);
		if (conf_file.exists())
		{
			//odczyt pliku
			String  file_str = FileUtils.readFileToString(conf_file,"UTF-8");
			//filtracja z bialych znakow
			file_str = file_str.replace("\t", "");
			file_str = file_str.replace("\n","");
			
			OgolnyConf conf = gson.fromJson(file_str,OgolnyConf.class);
			Configuration.setOgolnyConf(conf);
		}
		else
		{
			throw new DMException("Brak pliku konfiguracyjnego modułu delegacji.");
		}
	}
	
}
