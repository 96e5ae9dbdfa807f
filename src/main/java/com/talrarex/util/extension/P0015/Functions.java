package com.talrarex.util.extension.P0015;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.SpringContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Funkcje wspólne procesów P0015 (CKD).
 */
public class Functions {

	public static double RoundValue(double value, int places) {
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** Liczba z tekstu, także z przecinkiem dziesiętnym ("12,5"). */
	public static double changeStringToDouble(String value) {
		return Double.parseDouble(value.trim().replace(',', '.'));
	}

	/** Suma wartości kolumny tabeli dynamicznej (wartości rozdzielone ";"); pusta kolumna daje 0. */
	public static String sumColumn(String column) {
		BigDecimal sum = BigDecimal.ZERO;
		if (column != null) {
			for (String value : column.split(";")) {
				if (!value.trim().isEmpty()) {
					sum = sum.add(new BigDecimal(value.trim().replace(',', '.')));
				}
			}
		}
		return sum.toPlainString();
	}

	public static String getDate(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	public static String getCurrentDate(String format) {
		return getDate(new Date(), format);
	}

	/**
	 * Kolejna wartość licznika o podanej nazwie (sekwencja seq_NAZWA, zakładana przy pierwszym
	 * użyciu, od 1), uzupełniona zerami z lewej do iPosNr cyfr.
	 */
	public static String generateNextValue(String sValue, int iPosNr) {
		String sequence = "seq_" + sValue.replaceAll("\\W", "_").toLowerCase();
		JdbcTemplate jdbc = new JdbcTemplate(SpringContext.getBean(javax.sql.DataSource.class));
		jdbc.execute("create sequence if not exists " + sequence);
		return String.format("%0" + iPosNr + "d", jdbc.queryForObject("select nextval(?::regclass)", Long.class, sequence));
	}

	/** Kolejna wartość licznika sValue, który rok i sklep już nazywa (np. numeru faktury sklepu w roku). */
	public static String generateValue(String sYear, String sSklep, String sValue, int iPosNr) {
		return generateNextValue(sValue, iPosNr);
	}

	/**
	 * Zostawia w zbiorze tylko użytkowników, których stanowisko leży w jednostce sklepu (symbol
	 * jednostki to symbol sklepu, tekst przed " - ").
	 */
	public static Set<String> getUsersListForLocalization(Set<String> users, String sSklep) {
		if (!users.isEmpty()) {
			users.retainAll(HibernateUtil.getSession().createQuery("select p.user.userName from Position p"
					+ " where p.user.userName in :users and p.organizationalUnit.symbol = :symbol", String.class)
					.setParameterList("users", users).setParameter("symbol", sSklep.split(" - ")[0]).list());
		}
		return users;
	}

	/** Komentarz zadania, dodany teraz przez konto programu (admin), które wykonuje aplikacje. */
	public static void addCommentToActivity(String processId, String activityId, String comment) {
		new DBManagement().addComments(new CommentsTable(processId, activityId, "admin", comment, System.currentTimeMillis()));
	}
}
