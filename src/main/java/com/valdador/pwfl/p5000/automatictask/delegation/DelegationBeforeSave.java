/*
 * Prepares the process variables of a delegation settlement before it is saved, working on the map
 * passed in and returning the same map. Semicolon-separated parallel lists already in the map
 * (descriptions, gross amounts, currencies, rates, PLN amounts, delegation ids) are recomputed,
 * then extended with one entry per expense of the DB_roz_del record, using rates from
 * DelegationTools.getCurrencyRateFromNbp. It then totals the PLN costs and reads per-km, lodging
 * and domestic per-diem rates from custom SQL tables through the shared finder. From these it
 * computes mileage, per-diem, lodging and expense totals. It also builds the semicolon-joined pdf_
 * text columns for the settled countries and expenses.
 */
package com.valdador.pwfl.p5000.automatictask.delegation;

import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_ilosci;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_trasa;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_wydatki;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class DelegationBeforeSave {

	public static Logger log = Logger.getLogger(DelegationBeforeSave.class);
	/**
	 * Shared static finder; both queries in this class run through it.
	 */
	public static SQLFinder finder = FinderFactory.getSQLFinder();

	/**
	 * Every key read here must be present, because its value is dereferenced with toString() or a
	 * cast. The currency and rate lists must have at least as many elements as the gross-amount
	 * list, or the indexed loops throw ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, Object> beforeWriteToProcess(Map<String, Object> mMapaZmiennych, DB_roz_del informacjeDelegacji) {
		
		List<DB_roz_del_wydatki> mWydatki = informacjeDelegacji.getWydatki();
		
		String sOpisLinii = mMapaZmiennych.get("opis_linii").toString();
		String sKwotaBruttoWaluta = mMapaZmiennych.get("kwota_brutto_w_walucie").toString();
		// Only the dot form is parsed directly; the comma form split below is converted per
		// element inside the first loop.
		String sTempKwotaBrutto = sKwotaBruttoWaluta.replaceAll(",", ".");

		// String.split drops trailing empty elements, so "10;20;" yields two elements, and the
		// loop bounds follow these array lengths.
		String[] sTabelaKwotaBrutto = sKwotaBruttoWaluta.split(";");		
		String[] sTabelaKwotyBruttoWaluta = sTempKwotaBrutto.split(";");
		
		String sWalutaKosztu = mMapaZmiennych.get("waluta_kosztu").toString();
		String[] sTabelaWalutaKosztu = sWalutaKosztu.split(";");
		
		String sKursWaluty = mMapaZmiennych.get("kurs_waluty_kosztu").toString();				
		String sTempKursWaluty = sKursWaluty.replaceAll(",", ".");
		String[] sTabelaKursuWaluty = sTempKursWaluty.split(";");
		
		String sKosztPLN = mMapaZmiennych.get("kwota_brutto_w_pln").toString();
		String sZmiennaKosztPLN = "";
		String sNrDelegacji = mMapaZmiennych.get("id_delegacji_tko").toString();
		int iDlugoscTabeliKosztow = sTabelaKwotyBruttoWaluta.length;
				
		String sDataRozliczenia = mMapaZmiennych.get("data_rozliczenia").toString();
		String sKursKsiegowy = "";
		String sKwotaWgKursuKsiegowego= "";
		double dKursKsiegowy;
		double dTempKwota = 0;
		double dPodsumowanieWgKursu = 0;

		// Accounting-rate pass over the existing rows, using the rate on the settlement date. A
		// blank currency leaves the rate 0, so that row's amount becomes 0. Example: "100,50" in a
		// currency with rate 4.3 appends about 432.15.
		for (int i=0;i<sTabelaKwotaBrutto.length;i++)
		{
        	//Pobierz kurs waluty z dnia rozliczenia
        	dKursKsiegowy = 0;
			if (!StringUtils.isBlank(sTabelaWalutaKosztu[i]))
			{	
	        	dKursKsiegowy = DelegationTools.getCurrencyRateFromNbp(sTabelaWalutaKosztu[i], sDataRozliczenia);
			}
			
    		// An empty amount element makes Double.parseDouble throw NumberFormatException and
    		// aborts the whole method.
    		dTempKwota = Double.parseDouble(sTabelaKwotaBrutto[i].replace(",", ".")) * dKursKsiegowy;
    		sKursKsiegowy = sKursKsiegowy.concat(DelegationTools.changeDoubleFormat4(Double.toString(dKursKsiegowy))).concat(";");
    		sKwotaWgKursuKsiegowego = sKwotaWgKursuKsiegowego.concat(Double.toString(dTempKwota)).concat(";");
    		dPodsumowanieWgKursu+=dTempKwota;
		}
		// Strips the trailing ";" that the loop appends after every element.
		sKursKsiegowy = sKursKsiegowy.substring(0, sKursKsiegowy.length()-1);
		sKwotaWgKursuKsiegowego = sKwotaWgKursuKsiegowego.substring(0, sKwotaWgKursuKsiegowego.length() - 1);
		
		// Recomputes PLN from the user-entered gross amounts and rates. A row with either value
		// empty is skipped, so this list can be shorter than the inputs. Example: amounts "10;20"
		// and rates ";4.5" give "90.0" alone.
		for (int i=0;i<iDlugoscTabeliKosztow;i++)
		{
			if (!StringUtils.isEmpty(sTabelaKwotyBruttoWaluta[i]) && !StringUtils.isEmpty(sTabelaKursuWaluty[i]))
			{
				double dKwotaBrutto = Double.parseDouble(sTabelaKwotyBruttoWaluta[i]);
				double dKursWymiany = Double.parseDouble(sTabelaKursuWaluty[i]);
				double dKwotaPLN = dKwotaBrutto*dKursWymiany;
				
				String sKwotaPLN="";
				sKwotaPLN = Double.toString(dKwotaPLN);
				if (sZmiennaKosztPLN.equals(""))
					sZmiennaKosztPLN = sKwotaPLN;
        		else
                	sZmiennaKosztPLN = sZmiennaKosztPLN + ";" + sKwotaPLN;
			}
		}
		sZmiennaKosztPLN.replaceAll(".", ",");
		// The incoming kwota_brutto_w_pln value is replaced by the recomputed list; expense
		// entries are appended to it below.
		sKosztPLN = sZmiennaKosztPLN;

		// Sum of the per-expense PLN amounts, each already rounded to two decimals.
		double wydatki_ikea = 0;
		String pdf_nazwa_wydatku = "";
		String pdf_w_koszt = "";
		String pdf_w_waluta = "";
		String pdf_w_data = "";
		String pdf_w_kurs = "";
		String pdf_w_wartosc = "";
		//TABELA Z WYDATKAMI
		for (DB_roz_del_wydatki wydatek:mWydatki)
		{
			sNrDelegacji = sNrDelegacji + ";" +informacjeDelegacji.getNr_delegacji();
			sOpisLinii = sOpisLinii + ";" + wydatek.getNazwa_wydatku();
			if (pdf_nazwa_wydatku.length()>0) 
				pdf_nazwa_wydatku += ";";
			pdf_nazwa_wydatku += wydatek.getNazwa_wydatku();
			
			sKwotaBruttoWaluta = sKwotaBruttoWaluta + ";" + wydatek.getKoszt();
			if (pdf_w_koszt.length()>0)
				pdf_w_koszt += ";";
			// "%1$,.2f" uses the default locale's grouping and decimal separators, so 1234.5 may
			// print as "1,234.50" or "1 234,50".
			pdf_w_koszt += String.format("%1$,.2f", wydatek.getKoszt());
			
			sWalutaKosztu = sWalutaKosztu + ";" + wydatek.getWaluta();
			if (pdf_w_waluta.length()>0)
				pdf_w_waluta += ";";
			pdf_w_waluta += wydatek.getWaluta();
			
			if (pdf_w_data.length()>0)
				pdf_w_data += ";";
			pdf_w_data += wydatek.getData();
			
            //przesuniecie daty wydatku o jeden dzien przed pobraniem kursu
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// The expense date's text form must start with yyyy-MM-dd to parse.
			String SDataKursuWydatku = wydatek.getData().toString();
			
			try 
			{
				Date date = dateFormat.parse(SDataKursuWydatku);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				// Calendar.add moves the date one calendar day forward, rolling into the next
				// month or year at the boundary. On ParseException only the stack trace is printed
				// and the unshifted text is used for the rate lookup.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				date = calendar.getTime();
				SDataKursuWydatku = dateFormat.format(date);
			}
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			
			double dKursDniaWydatki = DelegationTools.getCurrencyRateFromNbp(wydatek.getWaluta(),SDataKursuWydatku);
			sKursWaluty = sKursWaluty + ";" + String.valueOf(dKursDniaWydatki);
			if (pdf_w_kurs.length()>0)
				pdf_w_kurs += ";";
			pdf_w_kurs += String.valueOf(dKursDniaWydatki);
			// Rounds to two decimals. Example: cost 10 at rate 4.3217 gives 43.217, then 4321.7
			// rounds to 4322, giving 43.22.
			double dKwotaWgKursuDniaWydatki = Math.round(wydatek.getKoszt()*dKursDniaWydatki * 100.0) / 100.0;
			sKosztPLN = sKosztPLN + ";" + String.valueOf(dKwotaWgKursuDniaWydatki);
			if (pdf_w_wartosc.length()>0)
				pdf_w_wartosc += ";";
			pdf_w_wartosc += String.format("%1$,.2f", dKwotaWgKursuDniaWydatki);
			
			wydatki_ikea += dKwotaWgKursuDniaWydatki;
			
			log.debug("nazwa wydatku: " + wydatek.getNazwa_wydatku());
			log.debug("Kwota w Waluta: " + wydatek.getKoszt());
			log.debug("Waluta: " + wydatek.getWaluta());
			log.debug("Data Wydatki: "+ wydatek.getData());
			log.debug("Data kursu -1: "+ SDataKursuWydatku);
			// getKurs() is dereferenced even when debug logging is off, so each expense needs a
			// non-null kurs.
			log.debug("Kurs Wydatki: " + wydatek.getKurs().toString());
			log.debug("Kurs z dnia Wydatki: " + dKursDniaWydatki);
			log.debug("Kwota w PLN: " + wydatek.getKoszt_pln());
			log.debug("Kwota w PLN Kurs z dnia Wydatki: " + dKwotaWgKursuDniaWydatki);
			
			//Kurs ksiegowy tabela
			double dKursKsiegowyWydatki = DelegationTools.getCurrencyRateFromNbp(wydatek.getWaluta(),sDataRozliczenia);
			sKursKsiegowy = sKursKsiegowy + ";" + String.valueOf(dKursKsiegowyWydatki);
			double dKwotaWgKursuWydatki = wydatek.getKoszt()*dKursKsiegowyWydatki;
			sKwotaWgKursuKsiegowego = sKwotaWgKursuKsiegowego + ";" + String.valueOf(dKwotaWgKursuWydatki);
		}//koniec tabeli wydatki
        		
		// Writes the extended lists back under the keys they were read from, overwriting the
		// originals.
		mMapaZmiennych.put("opis_linii", sOpisLinii);
		mMapaZmiennych.put("kwota_brutto_w_walucie", sKwotaBruttoWaluta);
		mMapaZmiennych.put("waluta_kosztu", sWalutaKosztu);
		mMapaZmiennych.put("kurs_waluty_kosztu", sKursWaluty);
		mMapaZmiennych.put("kwota_brutto_w_pln", sKosztPLN); 
		
		mMapaZmiennych.put("kurs_ksiegowy", sKursKsiegowy);
		mMapaZmiennych.put("kwota_wg_kursu", sKwotaWgKursuKsiegowego);
		
		mMapaZmiennych.put("id_delegacji_tko", sNrDelegacji);
		
		// Totals every non-empty PLN element, covering both the recomputed rows and the appended
		// expenses.
		String sKosztCalkowity = sKosztPLN;
		{
        	String[] sTablicaKosztow = sKosztCalkowity.split(";");
    		double dKosztCalkowity = 0;
        	for (String sKoszt:sTablicaKosztow)
        	{
        		if(!StringUtils.isEmpty(sKoszt))
        		{
                	dKosztCalkowity += Double.parseDouble(sKoszt);
        		}
        	}
        	
    		// substring(0, 10) requires the advance date text to have at least ten characters, or
    		// StringIndexOutOfBoundsException is thrown.
    		mMapaZmiennych.put("data_kursu",informacjeDelegacji.getData_wydania_zaliczki().substring(0, 10));
    		
        	double kwota_zaliczki = (double) mMapaZmiennych.get("kwota_zaliczki");
        	
        	String potwierdzam_pobranie_za = (String) mMapaZmiennych.get("potwierdzam_pobranie_za");
        	if(potwierdzam_pobranie_za.compareTo("NIE") == 0) {
        		kwota_zaliczki = 0d;
        	}
        	
        	// Rounds the total to two decimals, e.g. 123.456 becomes 123.46.
        	dKosztCalkowity = Math.round(dKosztCalkowity * 100.0) / 100.0;
        	String sPodsumowanieKosztow = String.valueOf(dKosztCalkowity).replace(",", ".");
            mMapaZmiennych.put("podsumowanie_kosztow", sPodsumowanieKosztow);
        }
		
		{
			String sKraj = "";

			// Reads every row of the settings table. The loop below keeps the last row's values,
			// and no rows leaves both rates at 0. A null column makes the double cast throw
			// NullPointerException.
			SQLBuilder builder = new SQLBuilder();
			builder.setQuery("select * from pm_custom_delegacje_ikea ");
			
			builder.addScalar("stawka_za_1_km",StandardBasicTypes.DOUBLE);
			builder.addScalar("nocleg",StandardBasicTypes.DOUBLE);
					
			List<Map<String, Object>> data = finder.find(builder);
			
			double dStawkaZa1Km = 0;
			double dNocleg = 0;
			
			for (Map<String, Object> map : data) {
				dStawkaZa1Km = (double) map.get("stawka_za_1_km");
				dNocleg = (double) map.get("nocleg");
			}

			
			// ryczalt za dojazdy
			double dDojazdy = 0;
			double dSumaKm = 0;
			double dKm = 0;
			String sKosztyPaliwa = informacjeDelegacji.getKoszty_paliwa();
			String sMedycynaPracy = mMapaZmiennych.get("medycyna_pracy").toString();
			
			List<DB_roz_del_trasa> Trasy = informacjeDelegacji.getTrasa();
			String sSrodekTransportu = "";
			// dSumaKm counts every leg. dKm counts only legs by "Samochód prywatny", and only
			// while fuel costs are not "Przedstawiono".
			for (DB_roz_del_trasa trasa : Trasy) //Petla trasa
			{	
				sSrodekTransportu = trasa.getSrodek_transportu();
				dSumaKm += trasa.getKm();
				if (!sKosztyPaliwa.equals("Przedstawiono")
						&& sSrodekTransportu.equals("Samochód prywatny"))
					dKm += trasa.getKm();
			}
			// With medycyna_pracy "nie", the flat travel amount is km times the table rate, e.g.
			// 120 km at 0.8 gives 96. Otherwise both the amount and the rate come from the
			// delegation record, replacing the table rate.
			if(sMedycynaPracy.equals("nie")) {
				dDojazdy = dKm * dStawkaZa1Km;
			} else {			
				dDojazdy = informacjeDelegacji.getKilometrowka();
				dStawkaZa1Km = informacjeDelegacji.getStawka_za_1_km();
			}
			
			log.debug("dDojazdy: " + dDojazdy);
			log.debug("km "  + dKm +  " dStawkaZa1Km: " + dStawkaZa1Km);

			
			mMapaZmiennych.put("ryczalt_za_dojazdy_ikea", String.valueOf(dDojazdy));
			mMapaZmiennych.put("stawka_za_km", String.valueOf(dStawkaZa1Km));
			mMapaZmiennych.put("ilosc_km", String.valueOf(dSumaKm));
			mMapaZmiennych.put("ilosc_km_do_rozliczenia", String.valueOf(dKm));

			List<DB_roz_del_ilosci> Ilosci = informacjeDelegacji.getIlosci();
			double dDietaKrajowaIkea=0;
			double dDietaKrajowaIkeaRazem=0;
			double dDietaZagranicznaIkea_dla_kraju=0;
			double dDietaZagranicznaIkea=0;
			double dStawkaDietyIkea=0;
			
			String sIntegracja = mMapaZmiennych.get("integracja").toString();
			String sOdleglosc_50km = mMapaZmiennych.get("odleglosc_50km").toString();
			String sRodzajDelegacji = mMapaZmiennych.get("rodzaj_delegacji").toString();
			 
			Integer iMinutyWDelegacji = 0;
			Integer iDniWDelegacji = 0;
			Integer iMinutyPozostale = 0;
			String sCalodoboweWyzywienie = "Nie";
			int iZapewnioneObiady = 0;
			int iZapewnioneKolacje = 0;
			int iPosilekJeden = 0;
			int iPosilekDwa = 0;
			
			double dNoclegiPolska = 0;
			Integer iNiezapewnioneNoclegi = 0;
			
			String sPDF_KrajDocelowy = "";
			
			String pdf_n_kraj = "";
			String pdf_n_niezapewniony = "";
			double d_pdf_n_wartosc = 0;
			double d_pdf_n_wartosc_ikea = 0;
			String pdf_n_wartosc = "";
			String pdf_n_wartosc_ikea = "";
			
			String pdf_d_kraj = "";
			String pdf_d_ilosc = "";
			String pdf_d_waluta = "";
			String pdf_d_stawka = "";
			double d_pdf_d_kurs = 0;
			String pdf_d_kurs = "";
			double d_pdf_d_wartosc = 0;
			double d_pdf_d_wartosc_ikea = 0;
			String pdf_d_wartosc = "";
			String pdf_d_wartosc_ikea = "";
			
			// Per-diems are computed only when integracja is "nie" and either odleglosc_50km is
			// "nie" or the type is "Zagraniczna". Otherwise both per-diem totals stay 0 and the
			// pdf_d_ and pdf_n_ lists stay empty.
			if (sIntegracja.equals("nie") && (sOdleglosc_50km.equals("nie") || sRodzajDelegacji.equals("Zagraniczna")))
			{
				for (DB_roz_del_ilosci il : Ilosci)
				{
					sKraj = il.getKraj();
					iMinutyWDelegacji = il.getMinuty_w_delegacji().intValue();
					
					// A "Polska" entry under 480 minutes earns nothing and adds no pdf rows. The
					// per-entry amount is reset here so the previous entry's value does not leak
					// in.
					if (iMinutyWDelegacji<480 && sKraj.equals("Polska"))
					{
						dDietaKrajowaIkea = 0;
						iDniWDelegacji = 0;
					}
					else
					{
						dStawkaDietyIkea = 0;
						iNiezapewnioneNoclegi = il.getNiezapewnione_noclegi().intValue();
						
						if (sKraj.equals("Polska"))
						{
							// Domestic daily rate is looked up by country name. The last matching
							// row wins, and no row leaves the rate 0.
							SQLBuilder builderD = new SQLBuilder();
							builderD.setQuery("select * from pm_custom_delegacje_diety_ikea where kraj=:textcol ");
							builderD.setParameter("textcol", sKraj);			
							builderD.addScalar("dieta", StandardBasicTypes.DOUBLE);
							
							List<Map<String, Object>> dataD = finder.find(builderD);
							
							for (Map<String, Object> map : dataD) {
								if (!map.get("dieta").equals("")) {
									dStawkaDietyIkea = ((double) map.get("dieta"));
								}
							}
							log.debug("dStawkaDietyIkea: " + dStawkaDietyIkea);
							
							// Under 720 minutes only half the rate is paid, e.g. 600 minutes at
							// rate 45 gives 22.5.
							if (iMinutyWDelegacji<720) //delegacja krotsza niz 12h
							{
								dDietaKrajowaIkea = dStawkaDietyIkea*0.5;
								log.debug("Delegacja krótsza niż 12h: " + String.valueOf(iMinutyPozostale/60));
								iDniWDelegacji = 0;
							}
							else
							{
								// Integer division gives whole days. Example: 2000 minutes gives 1
								// day and 560 left; since 560 is 480 or more, that becomes 2 full
								// days. With 1700 minutes the 260 left is under 480, giving 1.5
								// times the rate.
								iDniWDelegacji = (int)Math.floor(iMinutyWDelegacji/60/24);
								iMinutyPozostale = iMinutyWDelegacji-(((iDniWDelegacji) *24)*60);
								if  (iMinutyPozostale < 480) {
									dDietaKrajowaIkea = dStawkaDietyIkea*iDniWDelegacji + dStawkaDietyIkea*0.5;
								} else {
									iDniWDelegacji++;
									dDietaKrajowaIkea = dStawkaDietyIkea*iDniWDelegacji;
								}
								log.debug("Delegacja trwa dni: " + String.valueOf((int)Math.floor(iMinutyWDelegacji/60/24)) +" i min "+ String.valueOf(iMinutyPozostale) + " w sumie iDniWDelegacji: " + iDniWDelegacji);
							}
							//Uwzglednienie zapewnionych posilkow
							sCalodoboweWyzywienie = il.getCalodobowe_wyzywienie();
							// Full board halves the amount; otherwise provided lunches and dinners
							// are deducted.
							if (sCalodoboweWyzywienie.equals("Tak"))
								dDietaKrajowaIkea=dDietaKrajowaIkea*0.5;
							else
							{
								iZapewnioneObiady = il.getZapewnione_obiady();
								iZapewnioneKolacje = il.getZapewnione_kolacje();
								log.debug("dDietaKrajowaIkea: " + dDietaKrajowaIkea);
								
								// Meals are paired: the unmatched count costs 0.3 of the rate
								// each, and each lunch-dinner pair costs 0.5. Example: 3 lunches
								// and 1 dinner give 2 singles and 1 pair, deducting 1.1 times the
								// rate.
								iPosilekJeden = Math.abs(iZapewnioneKolacje-iZapewnioneObiady);
								iPosilekDwa = ((iZapewnioneKolacje+iZapewnioneObiady)-iPosilekJeden)/2;
								
								dDietaKrajowaIkea = dDietaKrajowaIkea - iPosilekJeden*(dStawkaDietyIkea*0.3) - iPosilekDwa*(dStawkaDietyIkea*0.5);
							}
							log.debug("dDietaKrajowaIkea: " + dDietaKrajowaIkea + " iZapewnioneObiady: " + iZapewnioneObiady + " - " + iPosilekJeden*(dStawkaDietyIkea*0.5) + " iZapewnioneKolacje: " + iZapewnioneKolacje + " - " + iPosilekDwa*(dStawkaDietyIkea*0.7));
							// Unprovided nights are paid at the table lodging rate, and only for
							// "Polska" entries.
							dNoclegiPolska += iNiezapewnioneNoclegi*dNocleg;
							log.debug("dNoclegiPolska: " + dNoclegiPolska + " iNiezapewnioneNoclegi: " + iNiezapewnioneNoclegi + " dNocleg: " + dNocleg);
							// Domestic entries are already in PLN, so the pdf value columns use
							// rate 1.
							d_pdf_d_kurs = 1;
							d_pdf_d_wartosc_ikea = dDietaKrajowaIkea;
							dDietaKrajowaIkeaRazem += dDietaKrajowaIkea;
							
						}
						else //delegacja zagraniczna
						{
							// Foreign daily rate comes from the entry itself. A remainder under
							// 480 minutes adds a third of the rate, under 720 adds half, and
							// otherwise adds a full day. Example: 3000 minutes gives 2 days and
							// 120 left, so 2 and a third times the rate.
							dStawkaDietyIkea = il.getStawka_diety();
							iDniWDelegacji = (int)Math.floor(iMinutyWDelegacji/60/24);
							dDietaZagranicznaIkea_dla_kraju = 0;
							iMinutyPozostale = iMinutyWDelegacji-(((iDniWDelegacji) *24)*60);
							
							if  (iMinutyPozostale < 480) {
								dDietaZagranicznaIkea_dla_kraju = dStawkaDietyIkea*iDniWDelegacji + dStawkaDietyIkea/3;
							} else if (iMinutyPozostale<720) {
								dDietaZagranicznaIkea_dla_kraju = dStawkaDietyIkea*iDniWDelegacji + dStawkaDietyIkea*0.5;
							} else {
								iDniWDelegacji++;
								dDietaZagranicznaIkea_dla_kraju = dStawkaDietyIkea*iDniWDelegacji;
							}
							
							sCalodoboweWyzywienie = il.getCalodobowe_wyzywienie();
							if (sCalodoboweWyzywienie.equals("Tak"))
								dDietaZagranicznaIkea_dla_kraju=dDietaZagranicznaIkea_dla_kraju*0.5;
							else
							{
								iZapewnioneObiady = il.getZapewnione_obiady();
								iZapewnioneKolacje = il.getZapewnione_kolacje();
								log.debug("dDietaZagranicznaIkea_dla_kraju: " + dDietaZagranicznaIkea_dla_kraju);
								iPosilekJeden = Math.abs(iZapewnioneKolacje-iZapewnioneObiady);
								iPosilekDwa = ((iZapewnioneKolacje+iZapewnioneObiady)-iPosilekJeden)/2;
								
								dDietaZagranicznaIkea_dla_kraju = dDietaZagranicznaIkea_dla_kraju - iPosilekJeden*(dStawkaDietyIkea*0.3) - iPosilekDwa*(dStawkaDietyIkea*0.5);
								
								
							}
							log.debug(" iZapewnioneObiady: " + iZapewnioneObiady + " - " + iPosilekJeden*(dStawkaDietyIkea*0.5) + " iZapewnioneKolacje: " + iZapewnioneKolacje + " - " + iPosilekDwa*(dStawkaDietyIkea*0.7));
							// Converts to PLN with the entry's exchange rate, after the meal
							// deductions in the entry's currency.
							dDietaZagranicznaIkea_dla_kraju = dDietaZagranicznaIkea_dla_kraju*il.getKurs_walutowy();
							log.debug("Delegacja trwa dni: " + String.valueOf((int)Math.floor(iMinutyWDelegacji/60/24)) +" i min "+ String.valueOf(iMinutyPozostale) + " w sumie iDniWDelegacji: " + iDniWDelegacji);
							log.debug("dStawkaDietyIkea: " + dStawkaDietyIkea + " kurs waluty: " + il.getKurs_walutowy());
							log.debug("dDietaZagranicznaIkea_dla_kraju: " + dDietaZagranicznaIkea_dla_kraju);
							dDietaZagranicznaIkea += dDietaZagranicznaIkea_dla_kraju;
							
							// Comma-joined list of foreign countries only; "Polska" entries never
							// reach this branch.
							if (sPDF_KrajDocelowy.length() >0)
								sPDF_KrajDocelowy += ", ";
							sPDF_KrajDocelowy += sKraj;

							d_pdf_d_kurs = il.getKurs_walutowy();
							d_pdf_d_wartosc_ikea = dDietaZagranicznaIkea_dla_kraju;
						}
								
						//pdf - noclegi
						log.debug("iNiezapewnioneNoclegi: " + sKraj + " - " + iNiezapewnioneNoclegi );
						
						// Lodging rows are added only for entries with unprovided nights, so these
						// lists can be shorter than the per-diem lists. d_pdf_d_kurs was set in
						// this entry's branch, so it holds this entry's rate.
						if (iNiezapewnioneNoclegi>0)
						{
							if (pdf_n_kraj.length()>0)
								pdf_n_kraj += ";";
							pdf_n_kraj += sKraj;
							
							if(pdf_n_niezapewniony.length()>0)
								pdf_n_niezapewniony += ";";
							pdf_n_niezapewniony +=  il.getNiezapewnione_noclegi().toString();
							
							d_pdf_n_wartosc = il.getRyczalt_noclegi() * d_pdf_d_kurs;
							
							if (pdf_n_wartosc.length()>0)
								pdf_n_wartosc += ";";
							pdf_n_wartosc += String.format("%1$,.2f" , d_pdf_n_wartosc);
							if (pdf_n_wartosc_ikea.length()>0)
								pdf_n_wartosc_ikea += ";";
							
							// The second lodging column holds the difference from the table rate
							// for "Polska" and 0 for other countries.
							if (sKraj.equals("Polska"))
								d_pdf_n_wartosc_ikea = iNiezapewnioneNoclegi * dNocleg - d_pdf_n_wartosc;
							else 
								d_pdf_n_wartosc_ikea = 0;

							pdf_n_wartosc_ikea += String.format("%1$,.2f", d_pdf_n_wartosc_ikea);
						}
						
						//pdf - diety
						if (pdf_d_kraj.length()>0)
							pdf_d_kraj += ";";
						pdf_d_kraj += sKraj;
						log.debug("pdf_d_kraj: " + pdf_d_kraj);
						
						if (pdf_d_ilosc.length()>0)
							pdf_d_ilosc += ";";
						pdf_d_ilosc += String.valueOf(iDniWDelegacji);
						log.debug("pdf_d_ilosc: " + pdf_d_ilosc);
						
						if (pdf_d_waluta.length()>0)
							pdf_d_waluta += ";";
						pdf_d_waluta +=  il.getWaluta().toString();
						
						if (pdf_d_stawka.length()>0)
							pdf_d_stawka += ";";
						pdf_d_stawka += String.format("%1$,.2f", dStawkaDietyIkea);
						
						if (pdf_d_kurs.length()>0)
							pdf_d_kurs += ";";
						
						// The double is appended by string concatenation, so rate 1 appears as
						// "1.0".
						pdf_d_kurs += d_pdf_d_kurs;
						
						if (pdf_d_wartosc.length() > 0)
							pdf_d_wartosc += ";";
						// The entry's own per-diem is converted with the same rate so the last
						// column can show the computed value minus it.
						d_pdf_d_wartosc = il.getDieta_w_walucie_kraju() * d_pdf_d_kurs;
						pdf_d_wartosc += String.format("%1$,.2f", d_pdf_d_wartosc);
						
						if (pdf_d_wartosc_ikea.length() > 0)
							pdf_d_wartosc_ikea += ";";
						pdf_d_wartosc_ikea += String.format("%1$,.2f", d_pdf_d_wartosc_ikea - d_pdf_d_wartosc );

					}
				}//pętla ilosci					
				log.debug("dDietaKrajowaIkeaRazem: " + dDietaKrajowaIkeaRazem);
			}
				
			mMapaZmiennych.put("dieta_krajowa_ikea", String.valueOf(dDietaKrajowaIkeaRazem));
			mMapaZmiennych.put("dieta_zagraniczna_ikea", String.valueOf(dDietaZagranicznaIkea));
									
			// ryczalt za nocleg
			double dNoclegiZagranica = 0;
			// A null foreign lodging lump sum counts as 0.
			Double dRyczaltNoclegiZagranica = informacjeDelegacji.getRyczalt_noclegi_zagranica();
			
			if (dRyczaltNoclegiZagranica != null) 
				dNoclegiZagranica = dRyczaltNoclegiZagranica;
				
			log.debug("dNoclegiZagranica: " + dNoclegiZagranica);
					
			double dNoclegi = dNoclegiPolska + dNoclegiZagranica;
			mMapaZmiennych.put("ryczalt_za_nocleg_ikea", String.valueOf(dNoclegi));
			
			//wydatki zarejestrowane z maksymalna dokladnoscia 2 miejsca po przecinku
			mMapaZmiennych.put("wydatki_ikea", String.valueOf(wydatki_ikea));
			
			// Grand total of the computed per-diems, travel, lodging and expenses; the PLN list
			// total stored earlier is not part of it.
			double dPodsumKosztowIkea = dDietaKrajowaIkeaRazem + dDietaZagranicznaIkea + dDojazdy + dNoclegi + wydatki_ikea;
			mMapaZmiennych.put("podsum_kosztow_ikea", String.valueOf(dPodsumKosztowIkea));
			
			// getKilometrowka() is unboxed in the subtraction, so a null value throws
			// NullPointerException.
			Double Dkilometrowka = informacjeDelegacji.getKilometrowka();
			Double Dkilometrowka_ikea = dDojazdy - Dkilometrowka;
			
			// Both mileage figures use the same locale-dependent two-decimal format as the other
			// pdf_ amounts.
			mMapaZmiennych.put("pdf_rozliczenie_trasy", String.format("%1$,.2f", Dkilometrowka));
			mMapaZmiennych.put("pdf_t_ikea", String.format("%1$,.2f", Dkilometrowka_ikea));
			
			mMapaZmiennych.put("pdf_kraj_docelowy", sPDF_KrajDocelowy);
			 
			mMapaZmiennych.put("pdf_n_kraj", pdf_n_kraj);
			mMapaZmiennych.put("pdf_n_niezapewniony", pdf_n_niezapewniony);
			mMapaZmiennych.put("pdf_n_wartosc", pdf_n_wartosc);
			mMapaZmiennych.put("pdf_n_wartosc_ikea", pdf_n_wartosc_ikea);
			
			mMapaZmiennych.put("pdf_d_kraj", pdf_d_kraj);
			// pdf_d_ilosc is already a String, so String.valueOf returns the same text.
			mMapaZmiennych.put("pdf_d_ilosc", String.valueOf(pdf_d_ilosc));
			mMapaZmiennych.put("pdf_d_waluta", pdf_d_waluta);
			mMapaZmiennych.put("pdf_d_stawka", pdf_d_stawka);
			mMapaZmiennych.put("pdf_d_kurs", pdf_d_kurs);
			mMapaZmiennych.put("pdf_d_wartosc", pdf_d_wartosc);
			mMapaZmiennych.put("pdf_d_wartosc_ikea", pdf_d_wartosc_ikea);
			
			
			// Expense pdf_ columns built in the expense loop; they are written here, after all the
			// other results.
			mMapaZmiennych.put("pdf_nazwa_wydatku", pdf_nazwa_wydatku);
			mMapaZmiennych.put("pdf_w_koszt", pdf_w_koszt);
			mMapaZmiennych.put("pdf_w_waluta", pdf_w_waluta);
			mMapaZmiennych.put("pdf_w_data", pdf_w_data);
			mMapaZmiennych.put("pdf_w_kurs", pdf_w_kurs);
			mMapaZmiennych.put("pdf_w_wartosc", pdf_w_wartosc);
		}
				
		return mMapaZmiennych;
	}

}
