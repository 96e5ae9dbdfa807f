package com.valdador.util.extension.P9001.urlopy;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class HolidayService {

    public static Logger log = Logger.getLogger(HolidayService.class);

    static final long ONE_HOUR = 60 * 60 * 1000L;

    /**
     * Liczy liczbe dni roboczych (bez dni wolnych). Przesuwa przekazany
     * kalendarz d1.
     * 
     * @param d1
     *            data od
     * @param d2
     *            data do
     * @return liczba dni
     */
    public static long daysBetweenWithoutHolidays(Calendar d1, Calendar d2) {

		long lDaysWithoutHolidays = 0;

		try {
		    long lAllDaysCount = daysBetween(d1.getTime(), d2.getTime());

		    // Pobranie zmiennych dotyczacych swiat
		    String sFreedays = Shark.getInstance().getProperties().getProperty("FREEDAYS");
		    String[] freedays = null;
		    if (sFreedays != null && sFreedays.compareTo("") != 0) {
		    	freedays = sFreedays.split(";");
		    }

		    for (int i = 0; i < lAllDaysCount; i++) {
				int status = checkHoliday(d1, freedays);
				
				if (status < 0) {
				    lDaysWithoutHolidays++;
				}
				d1.add(Calendar.DAY_OF_MONTH, 1);
		    }
		} catch (Exception e) {
		    log.error(e.getMessage(), e);
		}

		return lDaysWithoutHolidays;
    }

    /**
     * Function to caltulate amount of days between two given dates
     *
     * @param d1
     *            data od
     * @param d2
     *            data do
     * @return liczba dni
     */
    public static long daysBetween(Date d1, Date d2) {
        long t1 = d1.getTime();
        long t2 = d2.getTime();
        long count = 0;
        if (t2 >= t1) {
            count = ((t2 - t1 + ONE_HOUR) / (ONE_HOUR * 24)) + 1;
        }
        return count;
    }

    /**
     * Sprawdza czy podenj date ma statys SWIETA. Sobote i niedzielę traktuje
     * również jako święta
     *
     * @param d1
     *            data do sprawdzenia
     * @param extraFreeDays
     *            dodatkowe dni wolne
     * @return -1 - nie jest to dzień wolny 0 - sobota 1 - niedziela 2 -
     *         Wielkanoc 3 - Lany Poniedziałek 4 - Zesłanie Ducha Świętego 5
     *         - Boże Ciało 6 - Nowy Rok 7 - Święto Pracy - 1 maja 8 -
     *         Święto Narodowe Trzeciego Maja 9 - Wniebowzięcie Najświętszej
     *         Marii Panny 10 - Wszystkich Świętych 11 - Narodowe Święto
     *         Niepodległości 12 - Pierwszy dzień Świąt Bożego Narodzenia 13 -
     *         Drugi dzień Świąt Bożego Narodzenia 14 - 6 stycznia Objawienie
     *         Pańskie - dzień trzech króli 15 - Dni ze zmiennych podanych do
     *         shark.conf (np. wigilia)
     */
    public static int checkHoliday(Calendar d1,
			    String[] extraFreeDays)
    {
		int i, m, d;
    	try
		{
		    // Sprawdzam czy to sobota
		    int weekDay = d1.get(Calendar.DAY_OF_WEEK);
	
		    if (weekDay == Calendar.SATURDAY) {
	    		return 0;
		    }
		    // Sprawdzam czy to niedziela
		    if (weekDay == Calendar.SUNDAY) {
				return 1;
		    }
	
		    int year = d1.get(Calendar.YEAR);
	
	    	HashMap<String, Calendar> swieta = getHoliday(year);
		    if (swieta != null)
		    {
				if (isSameDay(d1, swieta.get("Wielkanoc"))) {
				    return 2;
				}
		
				if (isSameDay(d1, swieta.get("Lany Poniedzia\u0139\u201aek"))) {
				    return 3;
				}
		
				if (isSameDay(d1, swieta.get("Zes\u0139\u201aanie Ducha \u0139\u0161wi\u00c4\u2122tego"))) {
				    return 4;
				}
		
				if (isSameDay(d1, swieta.get("Bo\u0139\u013de Cia\u0139\u201ao"))) {
				    return 5;
				}
	
				m = d1.get(Calendar.MONTH);
				d = d1.get(Calendar.DAY_OF_MONTH);
	
				if (m == 0 && d == 1) {
				    return 6;
				}
				else if (m == 0 && d == 6) {
				    return 14;
				}
				else if (m == 4 && d == 1) {
				    return 7;
				}
				else if (m == 4 && d == 3) {
				    return 8;
				}
				else if (m == 7 && d == 15) {
				    return 9;
				}
				else if (m == 10 && d == 1) {
				    return 10;
				}
				else if (m == 10 && d == 11) {
				    return 11;
				}
				else if (m == 11 && d == 25) {
				    return 12;
				}
				else if (m == 11 && d == 26) {
				    return 13;
				}
				else
				{
				    try
				    {
						if (extraFreeDays != null && extraFreeDays.length != 0)
						{
						    for (i = 0; i < extraFreeDays.length; i++)
						    {
								int mt = 0;
								int dt = 0;
								String[] m_d = extraFreeDays[i].split("-");
						
								if (m_d.length == 2)
								{
					    			mt = Integer.valueOf(m_d[0]) - 1;
					    			dt = Integer.valueOf(m_d[1]);
								}
						
								if (m == mt && d == dt) {
									return 15;
								}
						    }
						}
						return -1;
				    }
				    catch (Exception e)
				    {
						log.error("B\u0139\u201a\u00c4\u2026d podczas analizy dodatkowych dni wolnych (pobranych z shark.conf)", e);
						return -1;
				    }
				}
		    }
		    else
		    {
				return -1;
		    }
		}
		catch (Exception e)
		{
		    log.error(e.getMessage(), e);
		    return -1;
		}
    }

    /**
     * Metoda zwracajaca mapę świąt ruchomych (zależnych od daty Wielkanocy)
     * dla podanego roku.
     */
    public static HashMap<String, Calendar> getHoliday(int iYear) {

		try
		{
		    HashMap<String, Calendar> swieta = new HashMap<String, Calendar>();
	
		    double yearFloor = Math.floor(iYear);
		    int czy = 0;
	
		    if (yearFloor % 4 == 0) {
		    	czy = 1;
		    }
	
		    if (yearFloor % 100 == 0) {
		    	czy = 0;
		    }

	
		    if (yearFloor % 400 == 0) {
		    	czy = 1;
		    }
	
		    double a = iYear - (19 * (Math.floor(iYear / 19)));
		    double b = Math.floor(iYear / 100);
		    double c = iYear - (100 * b);
		    double d = Math.floor(b / 4);
		    double e = b - (4 * d);
		    double f = Math.floor((b + 8) / 25);
		    double g = Math.floor((b - f + 1) / 3);
		    double h = (19 * a + b - d - g + 15) - (30 * Math.floor((19 * a + b - d - g + 15) / 30));
		    double j = Math.floor(c / 4);
		    double k = c - (4 * j);
		    double s = (32 + 2 * e + 2 * j - h - k) - (7 * Math.floor((32 + 2 * e + 2 * j - h - k) / 7));
		    double u = Math.floor((a + 11 * h + 22 * s) / 451);
		    double xx = Math.floor((h + s - 7 * u + 114) / 31);
		    double yy = h + s - (7 * u) + 114 - (31 * xx);
		    // numer dnia Wielkanocy w roku
		    double nrd = (-34) + 31 * xx + yy + 1 + czy;
	
		    swieta.put("T\u0139\u201austy czwartek", HolidayService.getHolidayDate(czy, (int) nrd - 52, iYear));
		    swieta.put("Ostatnia sobota karnawa\u0139\u201au", HolidayService.getHolidayDate(czy, (int) nrd - 50, iYear));
		    swieta.put("Ostatki", HolidayService.getHolidayDate(czy, (int) nrd - 47, iYear));
		    swieta.put("Popielec", HolidayService.getHolidayDate(czy, (int) nrd - 46, iYear));
		    swieta.put("Niedziela Palmowa", HolidayService.getHolidayDate(czy, (int) nrd - 7, iYear));
		    swieta.put("Wielki Czwartek", HolidayService.getHolidayDate(czy, (int) nrd - 3, iYear));
		    swieta.put("Wielki Pi\u00c4\u2026tek", HolidayService.getHolidayDate(czy, (int) nrd - 2, iYear));
		    swieta.put("Wielka Sobota", HolidayService.getHolidayDate(czy, (int) nrd - 1, iYear));

	
		    swieta.put("Wielkanoc", HolidayService.getHolidayDate(czy, (int) nrd, iYear)); 
		    swieta.put("Lany Poniedzia\u0139\u201aek", HolidayService.getHolidayDate(czy, (int) nrd + 1, iYear)); 
		    swieta.put("Wniebowst\u00c4\u2026pienie", HolidayService.getHolidayDate(czy, (int) nrd + 39, iYear));
		    swieta.put("Zes\u0139\u201aanie Ducha \u0139\u0161wi\u00c4\u2122tego", HolidayService.getHolidayDate(czy, (int) nrd + 49, iYear));
		    swieta.put("Bo\u0139\u013de Cia\u0139\u201ao", HolidayService.getHolidayDate(czy, (int) nrd + 60, iYear));
	
		    return swieta;
		}
		catch (Exception e)
		{
		    log.error(e.getMessage(), e);
		    return null;
		}
    }
    
    /**
     * Funkcja ktora oblicza date
     * 
     * @param pr
     *            czy rok przestepny (1 - tak, 0 - nie)
     * @param kt
     *            numer dnia w roku
     * @param year
     *            year
     * @return calendar
     */
    public static Calendar getHolidayDate(int pr, int kt, int year)
    {
		try
		{
		    int month = 0;
		    int date = kt;
		    int y, m;
	
		    if (kt > 31) {
				date = kt - 31;
				month = 1;
		    }
	
		    if (kt > 59 + pr) {
				date = kt - 59 - pr;
				month = 2;
		    }
	
		    if (kt > 90 + pr) {
				date = kt - 90 - pr;
				month = 3;
	
		    }
	
		    if (kt > 120 + pr) {
				date = kt - 120 - pr;
				month = 4;
		    }
	
		    if (kt > 151 + pr) {
				date = kt - 151 - pr;
				month = 5;
		    }
	
		    Calendar cal = new GregorianCalendar(year, month, date);
		    y = cal.get(Calendar.YEAR);
		    m = cal.get(Calendar.MONTH);
		    date = cal.get(Calendar.DAY_OF_MONTH);
	
		    return cal;
		}
		catch (Exception e)
		{
		    log.error(e.getMessage(), e);
		    return null;
		}
    }

    /**
     * Sprawdza czy cal1 i cal2 maja taka sama date.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2)
    {
		if (cal1 == null || cal2 == null) {
		    throw new IllegalArgumentException("The date must not be null");
		}
		int e1 = cal1.get(Calendar.ERA);
		int y1 = cal1.get(Calendar.YEAR);
		int d1 = cal1.get(Calendar.DAY_OF_YEAR);
	
		int e2 = cal2.get(Calendar.ERA);
		int y2 = cal2.get(Calendar.YEAR);
		int d2 = cal2.get(Calendar.DAY_OF_YEAR);
	
		return (e1 == e2 && y1 == y2 && d1 == d2);
    }
}
