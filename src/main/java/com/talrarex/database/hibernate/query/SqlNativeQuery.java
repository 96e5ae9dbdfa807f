package com.talrarex.database.hibernate.query;

import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;

import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pozwala na proste tworzenie i wykonywanie natywnych zapytań SQL.
 */
public abstract class SqlNativeQuery {

	/**
	 * This logger is declared here; the logging of each query goes through the abstract logQuery
	 * instead.
	 */
	private static final Logger log = LoggerFactory
			.getLogger(SqlNativeQuery.class);

	/**
	 * Only one of the two scalar sources is used: when both are set, addScalars uses the map and
	 * ignores the table. Setting one never clears the other.
	 */
	private Map<String, Type> scalarsMap;
	private Object[][] scalarsTable;

	/**
	 * Sprawdza czy nadano ograniczenia list i modyfikuje sqlQuery
	 * 
	 * @param sqlQuery
	 *            zapytanie do dodania ograniczeń
	 * @param firstResult
	 *            pierwszy element do pobrania
	 * @param maxResults
	 *            maksymalna liczba elementów do pobrania
	 * @return objekt SQLQuery zawierający  odpowiednie ograniczenia 
	 */
	private static SQLQuery addLimits(SQLQuery sqlQuery, Integer firstResult,
			Integer maxResults) {
		// Null, zero or negative values leave that limit unset, so 0 means "from the first row"
		// and 0 for maxResults means "no limit". Example: firstResult 10, maxResults 20 returns
		// rows 11 to 30.
		if (firstResult != null && firstResult > 0) {
			sqlQuery.setFirstResult(firstResult);
		}

		if (maxResults != null && maxResults > 0) {
			sqlQuery.setMaxResults(maxResults);
		}

		return sqlQuery;
	}

	protected SqlNativeQuery(Map<String, Type> scalars) {
		scalarsMap = scalars;
	}

	protected SqlNativeQuery(Object[][] scalars) {
		scalarsTable = scalars;
	}

	/**
	 * 
	 * @return liczba zmienionych rekordów 
	 * @throws HibernateException ewentualne błędy hibernate
	 */
	public final int executeUpdate() throws HibernateException {
		// Runs in a transaction opened by TransactionWrapper; the overload taking a Session uses
		// the caller's session and transaction instead.
		return TransactionWrapper.get()
				.doInHibernateTransaction(session -> executeUpdate(session));
	}

	/**
	 * 
	 * @return liczba zmienionych rekordów 
	 * @throws HibernateException ewentualne błędy hibernate
	 */
	public final int executeUpdate(Session session) throws HibernateException {
		SQLQuery sqlQuery = generateAndLogBaseQuery(session);

		// Scalars are added even for an update, so a scalar definition set for reading also
		// applies here.
		return addScalars(sqlQuery).executeUpdate();
	}

	/**
	 * Zwraca listę rekordów konkretnego typu
	 * 
	 * @param resultBean
	 *            klasa zwracanych obiektów
	 *
	 * @return lista rekordów
	 * @throws HibernateException
	 *             ewentualne błędy hibernate
	 */
	public final <T> List<T> list(Class<T> resultBean, int firstResult,
			int maxResults) throws HibernateException {
		return list(resultBean, Integer.valueOf(firstResult), Integer
				.valueOf(maxResults));
	}

	/**
	 * Zwraca listę rekordów konkretnego typu, ograniczając wynik od firstResult
	 * o maxResults pozycji
	 * 
	 * @param resultBean	klasa zwracanych obiektów 
	 * @param firstResult	jeżeli ustawione, to pierwsza pozycja do pobrania. Jeżeli brak, to pierwsza pozycja zapytania
	 * @param maxResults	jeżeli ustawione, to maksymalna liczba rezultatów zapytania.
	 * @return lista wyników
	 * @throws HibernateException ewentualne błędy hibernate
	 */
	public final <T> List<T> list(Class<T> resultBean, Integer firstResult,
			Integer maxResults) throws HibernateException {
		return TransactionWrapper.get().doInHibernateTransaction(
				session -> list(session, resultBean, firstResult, maxResults));
	}

	/**
	 * 
	 * Zwraca listę kolekcji z pobranymi parametrami
	 * 
	 * @param firstResult
	 *            pierwszy element do pobrania
	 * @param maxResults
	 *            maksymalna liczba elementów do pobrania
	 * @return Lista rekordów
	 */
	public final List<Map<String, Object>> list(int firstResult, int maxResults) {
		return list(Integer.valueOf(firstResult), Integer.valueOf(maxResults));
	}

	/**
	 * 
	 * Zwraca listę kolekcji z pobranymi parametrami
	 * 
	 * @param firstResult
	 *            pierwszy element do pobrania
	 * @param maxResults
	 *            maksymalna liczba elementów do pobrania
	 * @return Lista rekordów
	 * @throws HibernateException jeśli wystąpi błąd w hibernacie 
	 */
	public final List<Map<String, Object>> list(Integer firstResult,
			Integer maxResults) throws HibernateException {
		return TransactionWrapper.get().doInHibernateTransaction(
				session -> list(session, firstResult, maxResults));
	}
	
	/**
	 * Zwraca listę rekordów konkretnego typu
	 * 
	 * @param resultBean
	 *            klasa zwracanych obiektów
	 *
	 * @return lista rekordów
	 * @throws HibernateException
	 *             ewentualne błędy hibernate
	 */
	public final <T> List<T> list(Session session, Class<T> resultBean, int firstResult,
			int maxResults) throws HibernateException {
		return list(session, resultBean, Integer.valueOf(firstResult), Integer
				.valueOf(maxResults));
	}

	/**
	 * Zwraca listę rekordów konkretnego typu
	 * 
	 * @param resultBean
	 *            klasa zwracanych obiektów
	 *
	 * @return lista rekordów
	 * @throws HibernateException
	 *             ewentualne błędy hibernate
	 */
	public final <T> List<T> list(Session session, Class<T> resultBean, Integer firstResult,
			Integer maxResults) throws HibernateException {
		SQLQuery sqlQuery = generateAndLogBaseQuery(session);
		// The transformer is set before scalars and limits. aliasToBean fills bean properties by
		// column alias, so each alias must match a property name of resultBean.
		sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));

		return addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
	}

	/**
	 * 
	 * Zwraca listę kolekcji z pobranymi parametrami
	 * 
	 * @param session
	 *            sesja do wykonania zapytanie
	 * @param firstResult
	 *            pierwszy element do pobrania
	 * @param maxResults
	 *            maksymalna liczba elementów do pobrania
	 * @return Lista rekordów
	 * @throws HibernateException
	 *             jeśli wystąpi błąd w hibernacie
	 */
	public final List<Map<String, Object>> list(Session session, int firstResult,
			int maxResults) throws HibernateException {
		return list(session, Integer.valueOf(firstResult), Integer
				.valueOf(maxResults));
	}

	/**
	 * 
	 * Zwraca listę kolekcji z pobranymi parametrami
	 * 
	 * @param session
	 *            sesja do wykonania zapytanie
	 * @param firstResult
	 *            pierwszy element do pobrania
	 * @param maxResults
	 *            maksymalna liczba elementów do pobrania
	 * @return Lista rekordów
	 * @throws HibernateException
	 *             jeśli wystąpi błąd w hibernacie
	 */
	public final List<Map<String, Object>> list(Session session, Integer firstResult,
			Integer maxResults) throws HibernateException {

		SQLQuery sqlQuery = generateAndLogBaseQuery(session);
		// Each row becomes a map keyed by column alias. When scalars are defined, only those
		// columns appear in the map.
		sqlQuery.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

		return addScalars(addLimits(sqlQuery, firstResult, maxResults)).list();
	}

	/**
	 * Dodaje scalary do obiektu SQLQuery
	 * 
	 * @param scalars
	 *            scalary do dołączenia
	 */
	public final void setScalars(Map<String, Type> scalars) {
		scalarsMap = scalars;
	}

	/**
	 * Dodaje scalary do obiektu SQLQuery
	 * 
	 * @param scalars
	 *            scalary do dołączenia
	 */
	public final void setScalars(Object[][] scalars) {
		scalarsTable = scalars;
	}

	/**
	 * Zwraca pojedynczy rekord
	 * 
	 * @return rekord
	 * @throws HibernateException
	 *             dla błędów hibernate
	 * @throws NonUniqueResultException
	 *             jeżeli zwrócono więcej niż jeden wynik
	 */
	public final Object uniqueResult() throws HibernateException,
			NonUniqueResultException {
		return TransactionWrapper.get().doInHibernateTransaction(
				session -> uniqueResult(session));
	}

	/**
	 * Zwraca pojedynczy rekord
	 * 
	 * @return rekord
	 * @throws HibernateException
	 *             dla błędów hibernate
	 * @throws NonUniqueResultException
	 *             jeżeli zwrócono więcej niż jeden wynik
	 */
	public final <T> T uniqueResult(Class<T> resultBean)
			throws HibernateException, NonUniqueResultException {
		return TransactionWrapper.get().doInHibernateTransaction(
				session -> uniqueResult(session, resultBean));
	}

	/**
	 * Zwraca pojedynczy rekord
	 * 
	 * @param session
	 *            sesja Hibernate do internej komunikacji z DB
	 * @return rekord
	 * @throws HibernateException
	 *             dla błędów hibernate
	 * @throws NonUniqueResultException
	 *             jeżeli zwrócono więcej niż jeden wynik
	 */
	public final Object uniqueResult(Session session) throws HibernateException,
			NonUniqueResultException {
		SQLQuery sqlQuery = generateAndLogBaseQuery(session);
		// With no transformer, a single column yields its value and several columns yield an
		// Object[]. No row yields null, and more than one row throws NonUniqueResultException.
		return addScalars(sqlQuery).uniqueResult();
	}

	/**
	 * Zwraca pojedynczy rekord
	 * 
	 * @param session
	 *            sesja Hibernate do internej komunikacji z DB
	 * @return rekord
	 * @throws HibernateException
	 *             dla błędów hibernate
	 * @throws NonUniqueResultException
	 *             jeżeli zwrócono więcej niż jeden wynik
	 */
	public final <T> T uniqueResult(Session session, Class<T> resultBean)
			throws HibernateException, NonUniqueResultException {
		SQLQuery sqlQuery = generateAndLogBaseQuery(session);
		sqlQuery.setResultTransformer(Transformers.aliasToBean(resultBean));

		// A null result passes the cast. A row that is not a resultBean instance throws
		// ClassCastException.
		return resultBean.cast(addScalars(sqlQuery).uniqueResult());
	}

	private SQLQuery generateAndLogBaseQuery(Session session) {
		SQLQuery query = generateBaseQuery(session);
		// The query is built before logging, so an exception from generateBaseQuery propagates
		// before logQuery is called.
		Exceptions.safe(() -> logQuery());

		return query;
	}

	/**
	 * Leaves both scalar sources null, so addScalars adds nothing to the query.
	 */
	protected SqlNativeQuery() {
	}

	/**
	 * Generuje podstawowe zapytanie SQL
	 * 
	 * @param session
	 *            sesja Hibernate do internej komunikacji z DB
	 * 
	 * @return obiekt SQLQuery do w wykonywania zapytań natywnych w programie
	 * @throws HibernateException
	 *             w razie błędów w zapittaniu
	 */
	protected abstract SQLQuery generateBaseQuery(Session session) throws HibernateException;

	/**
	 * Dodaje scalary do zapytania SQL
	 * 
	 * @param sqlQuery
	 *            zapytanie, do którego dodajemy scalary
	 * @return zapytanie z dodanymi scalarami
	 */
	private SQLQuery addScalars(SQLQuery sqlQuery) {
		// Scalars are added in the map's key order, and that order sets the column order of
		// Object[] results. A null type lets Hibernate detect the column type.
		if (scalarsMap != null) {
			for (String columnAlias : scalarsMap.keySet())
				if (scalarsMap.get(columnAlias) != null)
					sqlQuery.addScalar(columnAlias, scalarsMap.get(columnAlias));
				else
					sqlQuery.addScalar(columnAlias);
		} else if (scalarsTable != null) {
			// Each row is {alias} or {alias, Type}. A second element that is not a Type is
			// ignored. An empty row throws ArrayIndexOutOfBoundsException.
			for (Object[] scalar : scalarsTable) {
				String columnAlias = null;
				Type columnType = null;
				if (scalar[0] instanceof String)
					columnAlias = (String) scalar[0];
				if (scalar.length > 1 && scalar[1] instanceof Type)
					columnType = (Type) scalar[1];

				if (columnType != null)
					sqlQuery.addScalar(columnAlias, columnType);
				else
					sqlQuery.addScalar(columnAlias);
			}
		}
		return sqlQuery;
	}

	/**
	 * Metoda logująca wysyłane na bazę danych zapytanie
	 */
	public abstract void logQuery();

}
