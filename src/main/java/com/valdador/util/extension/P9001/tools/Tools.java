package com.valdador.util.extension.P9001.tools;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class Tools {
	
	
	private static Logger log = Logger.getLogger(Tools.class);
	private static final SimpleDateFormat MPM_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	

	public static Date convertDateFromStringToDate(String sDate) throws ParseException {				
		synchronized (MPM_DATE_FORMAT) {
			return MPM_DATE_FORMAT.parse(sDate);
		}
	}
	
	public static String convertDateFromDateToString(Date dDate) {
		String result = "";
		
		try {
			// A null or unformattable date gives "".
			synchronized (MPM_DATE_FORMAT) {
				result = MPM_DATE_FORMAT.format(dDate);
			}
		} catch (Exception e) {	}
		
		return result;
	}
	
	/**
	 * Pobiera aktualną datę w formacie domyślnym
	 * 
	 * @return
	 */
	public static Date getCurrentDate() {
		Date result = new Date();
		try {
			String sResult = convertDateFromDateToString(result);
			// The round trip through yyyy-MM-dd drops the time, giving midnight of today in the
			// default time zone. If it fails, the current time is returned unchanged.
			result = convertDateFromStringToDate(sResult);
		} catch (Exception e) { }		
		return result;
	}
	
	/**
	 * Ogólne metody
	 */	
	
	/**
	 * Metoda konwertująca dane z {@code Map<String, Object>} przekazanej z pisma
	 * na {@code List<Map<String, String>>} i do dynamicznej tabeli
	 * @param contextMap - mapa parametrów pisma
	 * @param args identyfikatory zmiennych lub parametrów dynamicznej tabeli których kolumny przekazywać 
	 * @return lista mapowań 
	 */	
	public static List<Map<String, String>> convertFromMapToListOfMaps(Map<String, Object> contextMap, String ... args) {
		return DynamicTableFunctions.convertFromMapToListOfMaps(contextMap, args);
	}
	
	/**
	 * Metoda konwertująca dane z {@code List<Map<String, String>>} na {@code Map<String, String>}
	 * @param listOfMap {@code List<Map<String, String>>} do konwersji
	 * @param args identyfikatory zmiennych lub parametrów dynamicznej tabeli których kolumny przekazywać
	 * @return
	 */
	public static Map<String, String> convertFromListOfMapsToMap(List<Map<String, String>> listOfMap, String ... args) {
		Map<String, Object> resultObject = DynamicTableFunctions.convertFromListOfMapsToMap(listOfMap, args);
		return parseToMapStringValues(resultObject);
	}
	
	public static Map<String, Object> parseToMapObjectValues(Map<String, String> toParse) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (String id: toParse.keySet()) {
			result.put(id, toParse.get(id));
		}
		return result;
	}
	
	public static Map<String, String> parseToMapStringValues(Map<String, Object> toParse) {
		Map<String, String> result = new HashMap<String, String>();
		for (String id: toParse.keySet()) {
			// Every value must be non-null, because toString is called on each.
			result.put(id, toParse.get(id).toString());
		}
		return result;
	}
	
	/**
	 * Metody pomocnicze
	 */	
	
	
	/**
	 * 
	 * Dodaje komentarza jako administrator 
	 * 
	 * @param sComment
	 * @param sActivityId
	 * @param sProcessId
	 */
	public static void addCommentAsAdmin(String sComment, String sActivityId, String sProcessId) {
		CommentService commentService = ServiceFactory.getCommentService();
		Date date = new Date();
		Comment comment = new Comment();
		comment.setActivityId(sActivityId);
		comment.setComment(sComment);
		comment.setProcessId(sProcessId);
		comment.setTimestamp(date.getTime());
		comment.setUserId("admin");
		commentService.createComment(comment);
	}
	
	/**
	 * Filtruje dane na tablicy po wartości zwracanej kolumny DcKEY   
	 * 
	 * @param records - dane z całej dynamicznej tablicy
	 * @param sDCKEYId - nazwa kolumny DCKEY
	 * @param sDCKEYValue - nazwa szukanej wartości
	 * @return - Lista przefiltrowanych rekordów wyszukanych
	 */
	public static List<Map<String, String>> filterByDCKEY(List<Map<String, String>> records, String sDCKEYId, String sDCKEYValue) {
		
		String sLowerDCKEYValue = sDCKEYValue.toLowerCase();
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		
		for (Map<String, String> record : records) {	
			// Every record must hold a non-null value in the sDCKEYId column. The match is a
			// case-insensitive substring, so "ab" matches "xABy".
			String sValueOnList = record.get(sDCKEYId).toLowerCase();
			if (sValueOnList.indexOf(sLowerDCKEYValue) > -1) {
				result.add(record);
			}		
		}
		return result;
	}
	
	/**
	 * Sortuje wiersze, dane nazwę kolumny na podstawie której ma być wykonane
	 * sortowanie
	 * 
	 * @param result
	 * @param dcKeyColumn
	 * @return
	 */
	public static List<Map<String, String>> sortMapping( List<Map<String, String>> result, String dcKeyColumn ){
		List<String> sortValue = new ArrayList<String>();
			for ( Map<String, String> map : result ) {
				sortValue.add( map.get( dcKeyColumn ) );
			}
		    // Uses Polish collation order rather than plain character order.
		    Collections.sort( sortValue, Collator.getInstance( new Locale( "pl", "PL" ) ) );
		    List<Map<String, String>> sortResult = new ArrayList<Map<String, String>>();
			// For each sorted value the first not yet added record with that value is added, so
			// records sharing a value are each added once.
			List<Map<String, String>> remaining = new ArrayList<Map<String, String>>(result);
			for( String name : sortValue){ 
				for( int i = 0; i < remaining.size(); i++){
					Map<String, String> data = remaining.get(i);
					String userNameInMap = data.get( dcKeyColumn );			
					if(userNameInMap != null && userNameInMap.equals(name)){
						sortResult.add( data );
						remaining.remove(i);
						break;
					}
				}			
			}
		return sortResult;
	}
	
	/**
	 * Zwraca wartość do listy mapowań z danymi
	 * 
	 * @param result - lista
	 * @param start - indeks od którego bierzemy wiersze
	 * @param limit - liczba wierszy do pobrania
	 * @param size - ilość znalezionych wszytskich rekordów
	 * @return
	 */
	public static List<Map<String, String>> correctData( List<Map<String, String>> result, int start, int limit, int size ) {
		// Paging over the list, for example start 20, limit 10, size 25 gives rows 20 to 24. When
		// start is not below size, the whole list is returned unchanged. size must not exceed the
		// list length, or subList throws.
		int stop = limit + start;
		if (result != null) {
			if (start < size){
				stop = (stop > size) ? size : stop;
				// subList returns a view backed by the original list.
				result = result.subList(start, stop);
			}
		}
		return result;
	}

	
	
	
	/*************************************************************************************************************************
	 * 
	 * 
	 * 
	 * 
	 * Metody która zwracają podległych podległnych użytkownika o nazwie "superiorName"	 
	 * 
	 * 
	 * 
	 * 
	 *************************************************************************************************************************/

	/**
	 * Zwraca liste użytkowników podlegających użytkownikowi o nazwie superiorName
	 * 
	 * @param superiorName - nazwa uzytkownika dla którego szukamy podległych pracowników
	 * @return lista użytkowników podległych osobie superiorName
	 */
	public static Collection<String> getUserNamesBySuperiorName(String superiorName) {
		List<User> usersList = getUsersBySuperiorName( superiorName );
		// The set removes users found under more than one position. The order is not kept.
		Set<String> userNames = new HashSet<String>();
				
		for ( User user : usersList ) {
			userNames.add(user.getUserName());			
		}
		return userNames;
	}

	/**
	 * Zwraca obiekty użytkowników którzy są podległnymi użytkownika o nazwie
	 * superiorName
	 * 
	 * @param superiorName
	 * @return Lista obiektów ą użytkownika podległego użytkownikowi superiorName
	 */
	public static List<User> getUsersBySuperiorName(String superiorName) {
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		// Covers every position the superior holds, collecting users whose position has one of
		// them as its higher position.
		List<Position> superiorPositions = positionFinder.findByUserName( superiorName );
		List<User> resultList= new ArrayList<User>();
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		
		for ( Position position : superiorPositions ) {
			DetachedCriteria dc = DetachedCriteria.forClass(User.class);
			dc.createAlias("positions", "pos");
			dc.createAlias("pos.higherPosition", "higherPos");
			dc.add(Restrictions.eq("higherPos.symbol", position.getSymbol()));		
			resultList.addAll(userFinder.findByCriteria(dc, 0, 1000, true));
		}		
		return resultList;
	}
	
	/**
	 * Dodaje do podanej daty (yyyy-MM-dd) wskazaną liczbę dni kalendarzowych
	 * 
	 * @return data przesunięta o dNo dni w formacie yyyy-MM-dd
	 */
	public static String addDayInWFDate(String sDate, int dNo) throws Exception
	{
        String sResult = "";
        try{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date date = df.parse(sDate);

			Calendar cNowDay = Calendar.getInstance();
			cNowDay.setTime(date);
			// dNo may be negative. Days roll over into the next month or year, so adding 3 to the
			// 30th of a 31-day month gives the 2nd of the next month.
			cNowDay.add(Calendar.DAY_OF_MONTH, dNo);
			 
			sResult = df.format(cNowDay.getTime());
			return sResult;
		}
        catch(Exception ex){
        	// Any parse or format error is replaced by this exception without the original cause.
        	throw new Exception("Metoda addDayInWFDate cant return correct date");
		}
	}	
	
	//zapytanie pobierające wartość ze slownika walut
	private static String sExchangeQuery = "select rate,date,code "
			+ "from pm_cuf_currencyexchangerate "
			+ "where code ilike :code and date < to_date(:exchangeDate,'YYYY-MM-DD') "
			+ "order by date desc limit 1";

	/**
	 * Uzupełnia w rekordach kolumnę kurs_waluty ostatnim kursem sprzed podanej daty
	 * 
	 * @param dcList
	 * @param sExchangeDate
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> getCurrencyExchange(
			List<Map<String, String>> dcList, String sExchangeDate) {
		Session session = null;
		Transaction tr = null;
		String sQuery  ="";
		try {
			session = HibernateUtil.getSessionFactory().openSession();
			String sWaluta = "";
			for (Map<String, String> record : dcList) {
				sWaluta = record.get("waluta");
				// A record without a currency keeps kurs_waluty as it was.
				if(sWaluta == null){
					continue;
				}
				// PLN in any case gets rate 1 without a query.
				if(sWaluta.equalsIgnoreCase("pln")){
					record.put("kurs_waluty", "1");
					continue;
				}
				sQuery = sExchangeQuery;
				Query query = session.createSQLQuery(sQuery);
				query.setParameter("code", sWaluta);
				query.setParameter("exchangeDate", sExchangeDate);
				query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
				Map<String, Object> queryResult = (Map<String, Object>) query.uniqueResult();				
				// When no earlier rate exists, kurs_waluty is left as it was.
				if(queryResult != null){
					record.put("kurs_waluty", String.valueOf(queryResult.get("rate")));					
				}		
			}
		} catch (Exception ex) {
			log.error("Nie powiodło się przypisanie kursów ");
			log.error(ex.getMessage());
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}		 
		return dcList;
	}

}
