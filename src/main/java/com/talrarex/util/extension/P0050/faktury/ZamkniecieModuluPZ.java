/*
 * PZ saver that keeps the settled quantities in pm_cust_rozliczone_pz in step with the PZ lines
 * attached to an activity. It first reverses what was recorded earlier. The activity context holds
 * semicolon-joined parallel lists (id_pz, ilosc_fk, numer_zz_pz, nr_pz, nr_lini), and each entry's
 * quantity is subtracted from its row. It then adds each attached PZ's quantity to the row found
 * by id, or inserts a row when none exists. Both phases share one Hibernate transaction, so a
 * failure rolls back both and is reported in the result rather than thrown.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.form.pzsaver.PZSaver;
import com.talrarex.PZ.util.objects.CustomSaveResult;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ZamkniecieModuluPZ implements PZSaver {

	public static Logger log = Logger.getLogger(DCNip.class);
	
	/**
	 * The placeholders are the operator, the quantity, then the three LIKE keys; the quantity goes
	 * in unquoted, so it must pass through sqlNumber.
	 */
	public String ChangeTheNumberQuery = "UPDATE pm_cust_rozliczone_pz SET ilosc_rozliczona_pz = ( ilosc_rozliczona_pz %s %s ) WHERE numer_zz_pz like '%s' and nr_pz like '%s' and nr_lini like '%s'";
	public String getTheNumberQueryById = "SELECT * from pm_cust_rozliczone_pz where id_pz = '%s'";
	public String imsertRecordQuery = "INSERT INTO pm_cust_rozliczone_pz ( id_pz, numer_zz_pz, nr_pz, nr_lini, ilosc_rozliczona_pz) VALUES ('%s', '%s', '%s', '%s', '%s');";
	
	
	@Override
	@SuppressWarnings("unchecked")
	public CustomSaveResult save(SharkTransaction st, String processId, String activityId, Configuration conf, List<Map<String, String>> attachedPZs) throws Exception {
		log.debug("**** CustomSaveResult ****");
		CustomSaveResult customSaveResult = new CustomSaveResult();
		// The attached records themselves are never modified here; only the database table
		// changes.
		customSaveResult.setAttachedDataChanged(false);
		customSaveResult.setSuccess(true);
		
		Session session = null;
		Transaction tr = null;
		
		
		try
		{		
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String,Object> mActivityMap = activityService.getActivityContext(processId, activityId);
			
			log.debug("Pobrałem mapę zadania. Rozpoczynam zdejmowanie starych wartości");
			
			String sPzId = (String)mActivityMap.get("id_pz");
			// The lists are split separately and read with the same index, so entry i of each one
			// describes the same PZ line; for example, id_pz "7;9" with ilosc_fk "2;5" subtracts
			// 2, then 5.
			String[] aPzId = sPzId.split(";");
			
			String sIloscFk = (String)mActivityMap.get("ilosc_fk");
			String[] aIloscFk = sIloscFk.split(";");
			
			String sNumerZZPZ = (String)mActivityMap.get("numer_zz_pz");
			String[] aNumerZZPZ = sNumerZZPZ.split(";");
			
			String sNrPZ = (String)mActivityMap.get("nr_pz");
			String[] aNrPZ = sNrPZ.split(";");
			
			String sNrLini = (String)mActivityMap.get("nr_lini");
			String[] aNrLini = sNrLini.split(";");
			
			
			session = HibernateUtil.getSessionFactory().openSession();
			tr = session.beginTransaction();
			
			// Splitting an empty string yields one empty element, so without this check the loop
			// would run once with empty keys.
			if ( ! sPzId.isEmpty() )
			{
				//Zdejmuję poprzednio rozliczone ilości
				for(int i = 0; i < aPzId.length; i++ )
				{
					String sQuery = String.format(ChangeTheNumberQuery, "-", sqlNumber(aIloscFk[i]), escapeSql(aNumerZZPZ[i]), escapeSql(aNrPZ[i]), escapeSql(aNrLini[i]));
					log.debug("Wykonuję zapytanie zwiększające ilość PZ: " + sQuery);
					session.createSQLQuery(sQuery).executeUpdate();
				}
			}
			log.debug("Rozpoczynam zadanie zmniejszające ilość PZ do zaciągnięcia");
			
			
			for(Map<String, String> record : attachedPZs)
			{
				String sQuery = String.format(getTheNumberQueryById, escapeSql(record.get("id")));
				// Existence is checked by id_pz; an existing row is then updated through its three
				// LIKE keys, while a missing one is inserted with the attached quantity as its
				// starting value.
				List checkResult = session.createSQLQuery(sQuery).list();
				if (checkResult != null && checkResult.size() != 0)
				{
					sQuery = String.format( ChangeTheNumberQuery, "+", sqlNumber(record.get("ilosc_fk")), escapeSql(record.get("numer_zz_pz")), escapeSql(record.get("nr_pz")), escapeSql(record.get("nr_lini")) );
				}
				else
				{
					sQuery = String.format(imsertRecordQuery, escapeSql(record.get("id")), escapeSql(record.get("numer_zz_pz")), escapeSql(record.get("nr_pz")), escapeSql(record.get("nr_lini")), escapeSql(record.get("ilosc_fk")));
				}
				
				log.debug("Wykonuję zapytanie zmniejszające ilość PZ: " + sQuery);
				session.createSQLQuery(sQuery).executeUpdate();
			}
			
			// The commit comes only after both phases, so the reversal and the new quantities
			// apply together.
			tr.commit();
			log.debug("Zmiana ilości zakończona sukcesem");
		}
		catch(Exception ex)
		{	
			// tr is still null when the failure happens before beginTransaction, for example when
			// a context value is missing and split throws.
			if (tr != null)
			{
				tr.rollback();
			}
			log.error("Nie powiodła się aktualizacja iliości PZ w BD. Wyrzucam błąd");
			log.error(ex.getMessage());
			customSaveResult.setSuccess(false);
			customSaveResult.setErrorMessage("Nie powiodło się zapisanie danych w procesie. Skontaktuj się z administratorem PW");
			// The caller gets a generic message; the actual cause appears only in the log.
			return customSaveResult;
		}
		finally
		{
			// This runs on every path, including the early return from the catch block.
			if (session != null && session.isOpen())
			{
				session.close();
			}
		}
		
		return customSaveResult;
	}
	
	//Podwaja apostrofy, aby wartość nie wyszła poza literał SQL
	private static String escapeSql(String value)
	{
		// Doubling quotes keeps the value inside its quoted literal, so O'Neil becomes O''Neil;
		// null stays null and is formatted as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	//Zwraca wartość jako literał liczbowy SQL
	private static String sqlNumber(String value)
	{
		// BigDecimal rejects non-numeric text with NumberFormatException, which fails the save
		// through the catch above; valid input prints in plain notation, so " 1E+2 " becomes 100.
		return value == null ? null : new BigDecimal(value.trim()).toPlainString();
	}
}
