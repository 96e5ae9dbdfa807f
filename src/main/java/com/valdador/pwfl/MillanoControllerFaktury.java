/*
 * Serves endpoints under /milano/faktury for the pm_cust_swift table and for currency rates.
 * isswift reports whether a row with the given SWIFT code, account number, supplier code and
 * currency exists, swift inserts such a row together with a name, and getexchange returns a rate
 * text from P0050Tools. The two SQL endpoints build their statements by formatting escaped
 * parameters into the static templates. The insert opens its own Hibernate session and transaction
 * and does not run the check query itself.
 */
package com.valdador.pwfl;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/milano/faktury")
public class MillanoControllerFaktury
{
	public static Logger log = Logger.getLogger(MillanoControllerFaktury.class);
	/**
	 * The four %s are filled in the order swift, account, supplier code, currency; when a value
	 * contains no % or _, its LIKE behaves as an equality test.
	 */
	public static String sCheckQuery = 
		"select * " +
		"from pm_cust_swift " +
		"where " +
		"swift like '%s' " +
		"and nr_rachunku like '%s' " +
		"and kod_dostawcy like '%s' " +
		"and waluta like '%s'"; 
	/**
	 * The column list puts nazwa before waluta, so the format arguments must follow that order.
	 */
	public static String sInsertQuery =
		"INSERT INTO pm_cust_swift(" +
		"swift, nr_rachunku, kod_dostawcy, nazwa, waluta) " +
		"VALUES ( '%s', '%s', '%s', '%s', '%s')";

	// podwaja apostrofy, aby wartość nie mogła zmienić treści zapytania SQL
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	@ResponseBody
	@RequestMapping(value = "isswift", method = RequestMethod.GET)
	public String getData(
			@RequestParam String sSwift,
			@RequestParam String sNrRachunku,
			@RequestParam String sKodDostawcy,
			@RequestParam String sWaluta
			)
	{
		String result = "Exist";
		SQLBuilder builder = new SQLBuilder();
		String sQuery = String.format(sCheckQuery, escapeSql(sSwift), escapeSql(sNrRachunku), escapeSql(sKodDostawcy), escapeSql(sWaluta));
		builder.setQuery(sQuery);
		SQLFinder sqlFinder = FinderFactory.getSQLFinder();
		log.debug("Sprawdzam czy występują takie obiekty już w BD");
		log.debug("Wykonuję zapytanie: " + sQuery);
		List<Map<String,Object>> queryResult = sqlFinder.find(builder);
		// A null result from the finder keeps "Exist"; only an empty list yields "notExist".
		if (queryResult != null && queryResult.size() == 0)
		{
			result = "notExist";
		}
		return result;
	}

	/**
	 * This overload of getData adds sNazwa; Spring routes to it through the POST swift mapping,
	 * not by the Java name.
	 */
	@ResponseBody
	@RequestMapping(value = "swift", method = RequestMethod.POST)
	public String getData(
			@RequestParam String sSwift,
			@RequestParam String sNrRachunku,
			@RequestParam String sKodDostawcy,
			@RequestParam String sWaluta,
			@RequestParam String sNazwa
			)
	{
		Session session = null;
        Transaction tr = null;
        try
        {
            session = HibernateUtil.getSessionFactory().openSession();
            tr = session.beginTransaction();
            SQLBuilder builder = new SQLBuilder();
    		String sQuery = String.format(sInsertQuery, escapeSql(sSwift), escapeSql(sNrRachunku), escapeSql(sKodDostawcy), escapeSql(sNazwa), escapeSql(sWaluta));
    		log.debug("Dodaje rekord do BD");
    		log.debug("Wykonuję zapytanie: " + sQuery);
            session.createSQLQuery(sQuery).executeUpdate();
            tr.commit();
    		// The finally block still runs after this return and closes the session.
    		return "OK";
        }
        catch (Exception ex)
        {
        	// tr stays null when opening the session or beginning the transaction failed, so there
        	// is nothing to roll back in that case.
        	if (tr != null) tr.rollback();
        	log.error("Nie poeiodło się wprowadznie kolejnego nr swift");
            log.error(ex.getMessage());
            return "FAIL";
        }
        finally
        {
        	if(session != null && session.isOpen())
        	{
        		session.close();
        	}
        }
	}

	@ResponseBody
	@RequestMapping(value = "getexchange", method = RequestMethod.GET)
	public String getCurrencyExchange(String sWaluta, String sDataWymiany)
	{
		String result = "";
		Session session = null;
		try
		{
			session = HibernateUtil.getSessionFactory().openSession();
			// The session is only passed to the helper; this method opens no transaction and
			// closes the session itself in finally.
			result = P0050Tools.getRecordCurrencyExchange(sWaluta, sDataWymiany, session);
		}
		catch (Exception ex)
		{
			log.error("Nie poweiodło się pobranie kursu " + ex.getMessage(), ex);
			result = "Error";
		}
		finally
		{
			if(session != null && session.isOpen())
			{
				session.close();
			}
		}
		return result;
	}
}
