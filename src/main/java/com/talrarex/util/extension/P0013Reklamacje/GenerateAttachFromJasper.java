/*
 * Builds a PDF report and writes it to disk, returning the file path. A p0013_conf row found by
 * name gives param1, the report source to compile, and param2, the output path prefix. The report
 * is filled over a DBUtils connection with nr_klienta_query set to the number, exported to PDF,
 * and written as param2 plus a cleaned name plus ".pdf". Any failure, including a missing config
 * row, is logged at debug level and yields null.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.DBUtils;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;

public class GenerateAttachFromJasper {
	public static Logger log = Logger.getLogger(GenerateAttachFromJasper.class);
	
	public String getDocumentPath(String confName, String sNumber, String sName)
	{
		Session session = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();
			   String sQuery ="select * from p0013_conf where name like :name";
			   log.debug(sQuery);
			   Query query = session.createSQLQuery(sQuery);
			   // No wildcards are added, so any % or _ in confName act as patterns. If more than
			   // one row matches, uniqueResult throws, and the method returns null.
			   query.setParameter("name", String.valueOf(confName));
			   query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
			   Map<String,String> result = ((Map<String, String>)query.uniqueResult());
			   // The Hibernate session is closed as soon as the config row is read; the isOpen
			   // check in finally stops a second close.
			   session.close();
			   if(result == null)
			   {
				   throw new Exception("Nie istnieje konfiguracja w BD PW ");
			   }
			   String sModelPath = result.get("param1");
			   String sTemplatePath = result.get("param2");
			   
			   
			   
		       Map<String, Object> map = new HashMap<String, Object>();
		       // Compiles the report source on every call.
		       JasperReport jr = JasperCompileManager.compileReport(sModelPath);

		       
		       map.put("nr_klienta_query", sNumber);
		       Connection con = null;
		       log.debug("Próba połączenia do bazydanych");
		       con = DBUtils.connectToDB();
		       log.debug("Nawiązano połączenie do bazy bazydanych");
		       JasperPrint jasperPrint;
		       // The JDBC connection is closed in finally, so it is released even when filling the
		       // report fails.
		       try {
		    	   jasperPrint = JasperFillManager.fillReport(jr, map, con);
		       } finally {
		    	   if (con != null) {
		    		   con.close();
		    	   }
		       }
		       
		       byte[] bytes = JasperExportManager.exportReportToPdf(jasperPrint);
		       // Removes every character that is not a letter, digit or underscore, so "R/12
		       // Reception" becomes "R12Reception".
		       sName = sName.replaceAll("\\W", "");
		       log.debug("Plik ma nazwe " + sName);
		       // param2 is joined to the name directly, so it must end with a path separator for
		       // the file to land inside that directory.
		       String template = sTemplatePath + sName + ".pdf";
		       log.debug("tworzę plik w lokalizacji: " + template);
		        FileOutputStream fileOutputStream = new FileOutputStream(template) ;
		        fileOutputStream.write(bytes);
		        fileOutputStream.close();
		        return template;
		} catch (Exception ex) {
			log.debug("Nie powiodło się generowanie doc jasper");
			log.debug(ex.getMessage());
			return null;
		}
	    finally
	    {
	        if(session != null)
	        {
		        if(session.isOpen())
		        {
		        	session.close();
		        }
	        }
	    }
	}
}
