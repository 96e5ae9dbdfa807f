package com.talrarex.util.extension.P0056.del;

import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_wydatki;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ModulDelegacjePrzedZapisem {
		
	public static Logger log=Logger.getLogger(ModulDelegacjePrzedZapisem.class);

	
	/**
	 * Appends one entry per expense to each semicolon-separated column in the map, recomputes the
	 * PLN amounts and writes a cost total. The map is changed in place and also returned. Every
	 * key read below must be present, or toString throws NullPointerException.
	 */
	public static Map<String,String> beforeWriteToProcess(Map<String,String> mMapaZmiennych,final DB_roz_del informacjeDelegacji){
		
		// pobieram listę dodatkowych zmiennych
		List<DB_roz_del_wydatki> mWydatki = informacjeDelegacji.getWydatki();
		
		// przygotowanie zmiennych do przeksięgowania
		
		// zmienna_opis_linii_koszt_pi_i_del
		String sOpisLinii = mMapaZmiennych.get("opis_linii").toString();
		sOpisLinii.split(";");
		
		// zmienna_kwota_brutto_waluta
		String sKwotaBruttoWaluta = mMapaZmiennych.get("kwota_brutto_w_walucie").toString();
		// Commas become dots so Double.parseDouble accepts the amounts, e.g. "12,50" gives
		// "12.50".
		String sTempKwotaBrutto = sKwotaBruttoWaluta.replaceAll(",", ".");
		sKwotaBruttoWaluta.split(";");
		String[] sTabelaKwotyBruttoWaluta = sTempKwotaBrutto.split(";");
		
		
		// zmienna_waluta_kosztu
		String sWalutaKosztu = mMapaZmiennych.get("waluta_kosztu").toString();
		// zmienna_kurs_waluty_kosztu
		String sKursWaluty = mMapaZmiennych.get("kurs_waluty_kosztu").toString();
		String sTempKursWaluty = sKursWaluty.replaceAll(",", ".");
		String[] sTabelaKursuWaluty = sTempKursWaluty.split(";");
		
		// zmienna_kwota_brutto_pln
		String sKosztPLN = mMapaZmiennych.get("kwota_brutto_w_pln").toString();
		sKosztPLN.split(";");
		String sZmiennaKosztPLN ="";
		
		// zmienna id delegacji
		String sNrDelegacji=mMapaZmiennych.get("id_delegacji_tko").toString();
		
		
		// ilość elementów w tabelach -> dlugość tablic
		int iDlugoscTabeliKosztow = sTabelaKwotyBruttoWaluta.length;
		
		String sTempCPKiSBU=mMapaZmiennych.get("zmienna_cpk_i_sbu").toString();
		// CPK and SBU are expected as "CPK;SBU". With fewer than two parts, no CPK or SBU entries
		// are added.
		String[] sTablicaTempCPKiSBU = sTempCPKiSBU.split(";");
		// konta zależne od tytuły kosztów:
		// CPK,SBU,Konto PL/FIN
		String sCPK ="";
		String sSBU="";
		String sKontoPL="";
		// Nothing below assigns this, so konto_fin is always written as "".
		String sKontoFin="";
		
		// The gross amount column sets the row count, and the rate column needs at least as many
		// entries or indexing throws. split drops trailing empty entries, so those rows are not
		// counted.
		for(int i=0;i<iDlugoscTabeliKosztow;i++)
		{
			// A row with an empty amount or rate adds no PLN value, CPK/SBU or account entry.
			if(!StringUtils.isEmpty(sTabelaKwotyBruttoWaluta[i]) && !StringUtils.isEmpty(sTabelaKursuWaluty[i]))
			{
				// konwersja do liczb typu double
				double dKwotaBrutto = Double.parseDouble(sTabelaKwotyBruttoWaluta[i]);
				// Amount times rate gives PLN, e.g. "100,00" and "4,25" give 425.0, stored through
				// Double.toString with a dot.
				double dKursWymiany = Double.parseDouble(sTabelaKursuWaluty[i]);
				
				// przeliczenie na PLN
				double dKwotaPLN = dKwotaBrutto * dKursWymiany;
				
				// pomocnicza zmienna do przechowywania wyniku:
				String sKwotaPLN = Double.toString(dKwotaPLN);
				
				// sklejenie wszystkich elementów w jedna zmienna:
				if(sZmiennaKosztPLN.equals(""))
				{
					// jeśli aktualna wartość zmiennej jest pusta to przypisuję nową
					sZmiennaKosztPLN = sKwotaPLN;
				}
				else 
				{
					// jeśli nie ejstem na początku,a le pierwszym wypełnionym komórce
					// to łączę to co mam z nowa wartością:
					sZmiennaKosztPLN = sZmiennaKosztPLN +";" + sKwotaPLN;
				}
				
				// CPK:
				if(sTablicaTempCPKiSBU.length>1)
				{
					// The same CPK/SBU pair is repeated once per counted row.
					if(sCPK=="")
					{
						// gdy CPK jest puste to przypisuję mu prawidłową wartość
						sCPK = sTablicaTempCPKiSBU[0];
						sSBU = sTablicaTempCPKiSBU[1];
					}
					else
					{
						// gdy w którejś komórce jest CPK to dopisuję do niego następne:
						sCPK = sCPK + ";"+sTablicaTempCPKiSBU[0];
						sSBU = sSBU + ";"+sTablicaTempCPKiSBU[1];
						
					}
				}
				
				// Konto PL/FIN
				if(sKontoPL.equals(""))
				{
					// gdy konta są puste to dopisuję wartość
					sKontoPL = "465";
				}
				else
				{
					// dopisanie do wartosci (dzięki interacji)
					sKontoPL = sKontoPL + ";465";
				}

				
			}
		}
		sZmiennaKosztPLN.replaceAll(".", ",");
		// From here on, only the recomputed values are kept, and the incoming kwota_brutto_w_pln
		// is replaced.
		sKosztPLN=sZmiennaKosztPLN;
		
		
		// od tego miejscu rozpoczynam przepisywanie zmiennych:
		for(DB_roz_del_wydatki wydatek : mWydatki)
		{
			// Each expense adds one entry to every column, and the delegation number is repeated
			// once per expense.
			sOpisLinii = sOpisLinii +";" + wydatek.getNazwa_wydatku();
			sKwotaBruttoWaluta = sKwotaBruttoWaluta +";"+wydatek.getKoszt();
			sWalutaKosztu = sWalutaKosztu + ";" + wydatek.getWaluta();
			sKursWaluty = sKursWaluty + ";" + wydatek.getKurs().toString();
			sKosztPLN = sKosztPLN + ";" + wydatek.getKoszt_pln().toString();
			sNrDelegacji = sNrDelegacji+";"+informacjeDelegacji.getNr_delegacji();
			if(sTablicaTempCPKiSBU.length>1)
			{
			// gdy CPK jest puste to przypisuję mu prawidłową wartość
				if(sCPK=="")
				{
					sCPK = sTablicaTempCPKiSBU[0];
					sSBU = sTablicaTempCPKiSBU[1];
				}
				else
				{
					// gdy w którejś komórce jest CPK to dopisuję do niego następne:
					sCPK = sCPK + ";"+sTablicaTempCPKiSBU[0];
					sSBU = sSBU + ";"+sTablicaTempCPKiSBU[1];
				}
			}
			// Konto PL/FIN
			if(sKontoPL.equals(""))
			{
				// gdy konta są puste to dopisuję wartość
				sKontoPL = "465";
			}
			else
			{
				// dopisanie do wartosci (dzięki interacji)
				sKontoPL = sKontoPL + ";465";
			}
		}
		
		// przypisanie wartości do jednego result set -> tu zmienne są już w jednym wierszu
		mMapaZmiennych.put("opis_linii", sOpisLinii);
		mMapaZmiennych.put("kwota_brutto_w_walucie", sKwotaBruttoWaluta);
		mMapaZmiennych.put("waluta_kosztu", sWalutaKosztu);
		mMapaZmiennych.put("kurs_waluty_kosztu", sKursWaluty);
		mMapaZmiennych.put("kwota_brutto_w_pln", sKosztPLN);
		mMapaZmiennych.put("id_delegacji_tko", sNrDelegacji);
		mMapaZmiennych.put("sbu", sSBU);
		mMapaZmiennych.put("cpk", sCPK);
		mMapaZmiennych.put("konto_fin", sKontoFin);
		mMapaZmiennych.put("konto_pl", sKontoPL);
		
		// wyliczanie podsumowania kosztów:
		String sKosztCalkowity = sKosztPLN;
		String[] sTablicaKosztow = sKosztCalkowity.split(";");
		// The total adds every non-empty PLN entry, both recomputed and appended. It is cut, not
		// rounded, to two decimals and stored with a comma, e.g. 425.678 gives "425,67". The int
		// cast caps totals at 21474836.47.
		double dKosztCalkowity = 0;
		for(String sKoszt : sTablicaKosztow)
		{
			if(!StringUtils.isEmpty(sKoszt))
			{
			double dKoszt=Double.parseDouble(sKoszt);
			dKosztCalkowity = BigDecimal.valueOf(dKosztCalkowity).add(BigDecimal.valueOf(dKoszt)).doubleValue();
			}
		}
		// przeliczenie 
		dKosztCalkowity = ((int)BigDecimal.valueOf(dKosztCalkowity).movePointRight(2).doubleValue())/100.0;
		// zapisanie do mapy
		mMapaZmiennych.put("podsumowanie_kosztow", Double.toString(dKosztCalkowity).replace(".", ","));
		return mMapaZmiennych;
	}
}
