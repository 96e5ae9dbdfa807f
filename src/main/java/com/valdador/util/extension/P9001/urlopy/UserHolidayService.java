/*
 * Holds one user's leave balances in a UserHoliday object and answers balance queries from it as
 * strings for process forms. The constructor resolves the user's number, reads the newest matching
 * leave row from external tables, and maps it to current-period balances. Balances for the next
 * period start at zero, and the new accounting period is fixed at 2100-01-01. Later calls place a
 * date range before, across or after that date, and this choice decides which balance is read or
 * adjusted. Adjustments change only this instance's UserHoliday fields.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.tools.UserHoliday;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.util.extension.P9001.tools.SQLTools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.DoubleType;
import org.jfree.util.Log;

public class UserHolidayService {
	private static Logger log = Logger.getLogger(UserHolidayService.class);
	private static final String STANDARD_HOLIDAY_TYPE = "wypoczynkowy";
	/**
	 * The first two %s slots take the database name prefix and the third takes the company id;
	 * :pesel is bound separately. Ordering by na_dzien descending with TOP 1 keeps only the newest
	 * row.
	 */
	private static final String GET_USER_DATA_QUERY = "select TOP 1 u_do_wykorzystania,u_do_wykorzystania_g,u_nz_do_wykorzystania,na_dzien  from %sWAapi_t_kp_urlopy as url join %sPRACOWNIK as pr on pr.ID_PRACOWNIKA = url.p_id where  pr.PESEL like :pesel and pr.id_firmy = %s order by na_dzien desc ";
	/**
	 * The column aliases match the map keys that getOccasionDays reads.
	 */
	private static final String GET_OCCASION_DAY_QUERY = "select okolicznosc as rodzaj_urlopu, dostepne_dni_urlopu, liczone_w_dniach_roboczych from pm_box_okolicznosc ";
	/**
	 * Set once in the constructor; every other instance method reads it, so none can be called
	 * before construction succeeds.
	 */
	private UserHoliday userHoliday;
	
	public String getUserName() {
		return userHoliday.getUserName();
	}
	
	/**
	 * Any failure is rethrown as a plain Exception that carries only the message, not the original
	 * cause.
	 */
	public UserHolidayService(String sUserName) throws Exception{
		Session session = null;
		try{			
			String sUserNo = getUserNo(sUserName);
			
			// A null result (no row) becomes zero balances, not an error.
			Object[] objFormDb = getUserDBObjFormGangByPesel(sUserNo);
			userHoliday = converToPOJOObject(objFormDb,sUserName);
		}catch(Exception ex){
			Log.error("Nie powiodło się pobieranie danych urlopowych: " + ex.getMessage(),ex);
			throw new Exception(ex.getMessage());
		}finally{
			if (session!=null&&session.isOpen())
				session.close();
				
		}
	}

	private String getUserNo(String sUserName) {
		UserFinder userFinder = FinderFactory.getUserFinder();
		User user = userFinder.findByUserName(sUserName);
		String sUserNo = user.getNumber();
		log.debug("Numer użytkownika: " + sUserNo);
		return sUserNo;
	}

	private Object[] getUserDBObjFormGangByPesel(String sUserNo) {
		String sWaproDBName = Tools.getDBName();
		// This doubles each backslash in the name, so "a\b" becomes "a\\b" before it is put into
		// the query text.
		sWaproDBName = sWaproDBName.replaceAll("\\\\", "\\\\\\\\");
		String sCompanyId = Tools.getClientIdByUser("");
		String sQuery = String.format(GET_USER_DATA_QUERY, sWaproDBName, sWaproDBName, sCompanyId);
		Object[] result = null;
		Session session = null;
		try{
			session = HibernateUtil.getSessionFactory().openSession();
			log.debug("Zapytanie userHoliday: " + sQuery);
			// Because of the addScalar calls, each row holds exactly these three Doubles in this
			// order, and converToPOJOObject reads index 0 and index 2.
			SQLQuery query = session.createSQLQuery(sQuery)
			.addScalar("u_do_wykorzystania", DoubleType.INSTANCE)
			.addScalar("u_do_wykorzystania_g", DoubleType.INSTANCE)
			.addScalar("u_nz_do_wykorzystania", DoubleType.INSTANCE);
			query.setParameter("pesel", sUserNo);
			
			List<Object[]> listResult = query.list();
			// With no rows the result stays null, which the converter turns into zero balances.
			if (listResult!=null && listResult.size()>0){
				result = listResult.get(0);	
			}			
		}catch(Exception ex){
			log.error("Nie powiodło się pobieranie: "+ex.getMessage(),ex);
			// The session is still closed in finally before the RuntimeException reaches the
			// constructor.
			throw new RuntimeException(ex.getMessage(), ex);
		}finally{
			if (session!=null&&session.isOpen())
				session.close();				
		}
		return result;
	}
	
	/**
	 * Only the current-period standard and on-request balances come from the database; every other
	 * balance starts at zero.
	 */
	private UserHoliday converToPOJOObject(Object[] dbObj, String sUserName) throws Exception{
		UserHoliday userHoliday = new UserHoliday();
		if (dbObj==null){
			log.debug("Użytkownik nie został pobraniy z BD");
			userHoliday.setDayHolidayNo(0D);
			userHoliday.setDayHolidayRequestNo(0D);
		}else{
			userHoliday.setDayHolidayNo((Double)dbObj[0]);
			userHoliday.setDayHolidayRequestNo((Double)dbObj[2]);	
		}
		
		userHoliday.setDayHolidayNoNP(0D);
		userHoliday.setDayHolidayRequestNoNP(0D);
		userHoliday.setDayHolidayParentNo(0D);
		userHoliday.setDayHolidayParentNoNP(0D);
		// Because this date is far ahead, checkIsBeforeOrAfterAccountPeriod returns BEFORE for any
		// range ending before it, so normal requests use the current-period fields.
		userHoliday.setNewAccountingPeriod("2100-01-01");
		userHoliday.setUserName(sUserName);
		userHoliday.setId(new Long(1));
		return userHoliday;
	}

	public void saveUser() throws Exception{
	}
	
	/**
	 * A subordinate whose data cannot be loaded is logged and skipped, so the list may hold fewer
	 * entries than there are subordinates.
	 */
	public List<Map<String,String>> getUsersHolidayBySuperior(){
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		Collection<String> subordinateList = com.valdador.util.extension.P9001.tools.Tools.getUserNamesBySuperiorName(userHoliday.getUserName());
		for (String userName : subordinateList) {
			try{
				UserHolidayService userHolidayService = new UserHolidayService(userName);
				result.add(userHolidayService.getUserHoliday());
			}catch (Exception ex){
				Log.debug(ex.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Gives the form values for the standard leave type, all as strings.
	 */
	public Map<String,String> getUserHoliday(){
		UserService userService = ServiceFactory.getUserService();
		String userName = this.userHoliday.getUserName();
		User user = userService.getUser(userName);
		
		Map<String,String> result = new HashMap<String,String>();
		result.put("osoba_wnioskujaca",user.getFullName());
		result.put("osoba_wnioskujaca_numer",user.getNumber());
		result.put("osoba_wnioskujaca_login",userName);
		result.put("rodzaj_urlopu",STANDARD_HOLIDAY_TYPE);
		// Both dates are today, which falls BEFORE the fixed period date, so this is the
		// current-period standard balance.
		result.put("dostepne_dni_urlopu", getDayNoByUserNameAndHolidayType(STANDARD_HOLIDAY_TYPE, null, new Date(), new Date()));
		result.put("data_nowego_okresu_rozl", this.userHoliday.getNewAccountingPeriod());
		// This uses a far-future range, which falls AFTER the period date, so this is the
		// next-period balance (0 unless adjusted on this instance).
		result.put("dostepne_dni_urlopu_po", getDayNoByUserNameAndHolidayTypeAfterPeriod(STANDARD_HOLIDAY_TYPE, null));
		result.put("liczone_w_dniach_roboczych", "");
		return result;
	}
	
	/**
	 * A BETWEEN range, or a type other than the three listed, changes nothing. "na żądanie" lowers
	 * both its own balance and the standard one: with standard 20, on-request 4 and dDayToAdd -2,
	 * they become 18 and 2.
	 */
	public void setAccessDayNo(String sHolidayType, double dDayToAdd, Date dBeginDayHoliday, Date dEndDayHoliday) throws Exception{
		String isBeforeOrAfterAccountPeriod = checkIsBeforeOrAfterAccountPeriod(dBeginDayHoliday, dEndDayHoliday);
		if (isBeforeOrAfterAccountPeriod.equals("BEFORE")){
			if (sHolidayType.equals("wypoczynkowy")){
				userHoliday.setDayHolidayNo(addDouble(userHoliday.getDayHolidayNo(), dDayToAdd));
			}else if(sHolidayType.equals("na żądanie")){
				userHoliday.setDayHolidayRequestNo(addDouble(userHoliday.getDayHolidayRequestNo(), dDayToAdd));
				userHoliday.setDayHolidayNo(addDouble(userHoliday.getDayHolidayNo(), dDayToAdd));
			}else if (sHolidayType.equals("rodzicielski")){
				userHoliday.setDayHolidayParentNo(addDouble(userHoliday.getDayHolidayParentNo(), dDayToAdd));
			}
		}else if(isBeforeOrAfterAccountPeriod.equals("AFTER")){
			if (sHolidayType.equals("wypoczynkowy")){
				userHoliday.setDayHolidayNoNP(addDouble(userHoliday.getDayHolidayNoNP(), dDayToAdd));
			}else if(sHolidayType.equals("na żądanie")){
				userHoliday.setDayHolidayRequestNoNP(addDouble(userHoliday.getDayHolidayRequestNoNP(), dDayToAdd));
				userHoliday.setDayHolidayNoNP(addDouble(userHoliday.getDayHolidayNoNP(), dDayToAdd));
			}else if (sHolidayType.equals("rodzicielski")){
				userHoliday.setDayHolidayParentNoNP(addDouble(userHoliday.getDayHolidayParentNoNP(), dDayToAdd));
			}
		}
		saveUser();
	}
	
	/**
	 * The sum is rounded to four decimals half-up, so 0.1 + 0.2 gives 0.3 instead of
	 * 0.30000000000000004.
	 */
	private double addDouble(double dFirstArg, double dSecontArg){
		BigDecimal bFirstArg = new BigDecimal(dFirstArg);
		BigDecimal bSecondArg = new BigDecimal(dSecontArg);
		BigDecimal bResult = bFirstArg.add(bSecondArg);
		bResult = bResult.setScale(4, RoundingMode.HALF_UP);
		return bResult.doubleValue();
	}
	
	/**
	 * Each database row becomes one form record. The remaining-days field starts equal to the
	 * available days, the requested days are "0", and the dates are empty. The columns are cast
	 * straight to String.
	 */
	public List<Map<String,String>> getOccasionDays(){
		SQLTools sqlTools = new SQLTools();
		List<Map<String,Object>> objectResult = sqlTools.selectQuery(GET_OCCASION_DAY_QUERY);
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		for (Map<String,Object> objectRecord : objectResult) {
			Map<String,String> record = new HashMap<String,String>();
			record.put("rodzaj_urlopu", (String)objectRecord.get("rodzaj_urlopu"));
			record.put("dostepne_dni_urlopu", (String)objectRecord.get("dostepne_dni_urlopu"));
			record.put("ilosc_pozostalych_dni_us", (String)objectRecord.get("dostepne_dni_urlopu"));
			record.put("ilosc_dni_urlopu", "0");
			record.put("data_rozpoczecia_urlopu", "");
			record.put("data_zakonczenia_urlopu", "");
			record.put("liczone_w_dniach_roboczych", (String)objectRecord.get("liczone_w_dniach_roboczych"));
			result.add(record);
		}
		return result;
	}
	
	/**
	 * For "okolicznościowy" the lookup searches the database occasion rows by sOccasion instead of
	 * by the type. The first record whose type matches wins, and no match returns "0".
	 */
	public String getDayNoByUserNameAndHolidayType(String sHolidayType, String sOccasion, Date dBeginDayHoliday, Date dEndDayHoliday){
		List<Map<String,String>> lDayNo = null;
		//Jeśli okoliczsciowy
		if (sHolidayType.equals("okolicznościowy")){
			sHolidayType = sOccasion;
			lDayNo = getOccasionDays();
		}else{
				
			String isBeforeOrAfterAccountPeriod = checkIsBeforeOrAfterAccountPeriod(dBeginDayHoliday, dEndDayHoliday);
			lDayNo = getHolidayTypeWithDayNo(isBeforeOrAfterAccountPeriod); //rodzaj_urlopu dostepne_dni_urlopu 
		}
		for (Map<String, String> holidayType : lDayNo) {
			if (holidayType.get("rodzaj_urlopu").equals(sHolidayType)){
				return holidayType.get("dostepne_dni_urlopu");
			}
		}
		return "0";
	}
	
	private String getDayNoByUserNameAndHolidayTypeAfterPeriod(String sHolidayType, String sOccasion){
		Calendar calendar = Calendar.getInstance();
		// Only the year is changed, so the date lands after the fixed period date and the range
		// counts as AFTER.
		calendar.set(Calendar.YEAR, 3000);
		return getDayNoByUserNameAndHolidayType(sHolidayType, sOccasion, calendar.getTime(), calendar.getTime());
	}
	
	/**
	 * BEFORE needs the period date to be strictly after both dates. BETWEEN means it is after
	 * exactly one of them, and AFTER covers a range starting on or after it. Any failure, such as
	 * an unparsable period date or a null date, gives BETWEEN.
	 */
	private String checkIsBeforeOrAfterAccountPeriod(Date dBeginDayHoliday, Date dEndDayHoliday){
		try{
			Date dNewAccountingOrder = com.valdador.util.extension.P9001.tools.Tools.convertDateFromStringToDate(this.userHoliday.getNewAccountingPeriod());
			if ((dNewAccountingOrder.compareTo(dBeginDayHoliday) > 0) && (dNewAccountingOrder.compareTo(dEndDayHoliday) > 0)){
				return "BEFORE";
			}else if ((dNewAccountingOrder.compareTo(dBeginDayHoliday) > 0 ) || (dNewAccountingOrder.compareTo(dEndDayHoliday) > 0)){
				return "BETWEEN";
			}else{
				return "AFTER";
			}
		}catch(Exception ex){
			//Nie ustalono daty nowego okresu rozliczeniowego
			return "BETWEEN";
		}
	}
	
	/**
	 * Only "BEFORE" picks the current-period balances; "BETWEEN" and "AFTER" both pick the
	 * next-period ones. The first two records have no "liczone_w_dniach_roboczych" key.
	 */
	public List<Map<String,String>> getHolidayTypeWithDayNo(String isBeforeOrAfterAccountPeriod){
		//rodzaj_urlopu:dostepne_dni_urlopu
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		
		Map<String,String> record = new HashMap<String,String>();
		Double dayNo = isBeforeOrAfterAccountPeriod.equals("BEFORE") ? this.userHoliday.getDayHolidayNo() : this.userHoliday.getDayHolidayNoNP();
		record.put("rodzaj_urlopu","wypoczynkowy");
		record.put("dostepne_dni_urlopu", formatDoubleToUserText(dayNo));
		result.add(record);
		
		record = new HashMap<String,String>();
		record.put("rodzaj_urlopu","na żądanie");
		dayNo = isBeforeOrAfterAccountPeriod.equals("BEFORE") ? this.userHoliday.getDayHolidayRequestNo() : this.userHoliday.getDayHolidayRequestNoNP();
		record.put("dostepne_dni_urlopu",  formatDoubleToUserText(dayNo));
		result.add(record);
		
		// These types get fixed allowances as text, regardless of the user.
		addRecord(result, "okolicznościowy", "0", "TAK");
		addRecord(result, "urlop bezpłatny", "200", "TAK");
		addRecord(result,"rodzicielski", "183", "NIE");

		addRecord(result,"macierzyński", "140", "NIE");
		addRecord(result,"macierzyński dodatkowy", "42", "NIE");
		addRecord(result,"na dzieci do lat 14", "2", "NIE");
		return result;
	}

	private static void addRecord(List<Map<String, String>> result, String sRodzaj, String sIloscDni, String sLiczoneWDniachRoboczych) {
		Map<String,String> record = new HashMap<String,String>();
		record.put("rodzaj_urlopu",sRodzaj);
		record.put("dostepne_dni_urlopu",  sIloscDni);
		record.put("liczone_w_dniach_roboczych",  sLiczoneWDniachRoboczych);
		result.add(record);
	}

	public static String formatDoubleToUserText(Double sNo){
		// Keeps up to three decimals and drops trailing zeros, so 2.0 gives "2" and 12.5 gives
		// "12.5". The decimal separator follows the default locale and may be a comma.
		return new DecimalFormat("#.###").format(sNo);
	}

	public static double daysBeetween(String sLiczoneWDniachRoboczych, Calendar cDataRozpoczeciaUrlopu, Calendar cDataZakonczeniaUrlopu) {
		double result = 0D;
		// Only "NIE" (in any case) uses HolidayService.daysBetween; null or any other value uses
		// daysBetweenWithoutHolidays.
		if (sLiczoneWDniachRoboczych != null && sLiczoneWDniachRoboczych.equalsIgnoreCase("NIE")){
			result = HolidayService.daysBetween(cDataRozpoczeciaUrlopu.getTime(), cDataZakonczeniaUrlopu.getTime());	
		}else{
			result = HolidayService.daysBetweenWithoutHolidays(cDataRozpoczeciaUrlopu, cDataZakonczeniaUrlopu);
		}
		return result;
	}

}
