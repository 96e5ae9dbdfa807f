/*
 * Before delegation data is written to a process, merges expense lines into the map's
 * semicolon-separated process variables. The first pass recomputes a PLN amount for each existing
 * line that has both an amount and a rate, and marks that line "Tak" in akceptacja. The second
 * pass appends each expense from the DB_roz_del record to every column, together with the
 * delegation number. The method then writes all columns back and stores the formatted sum of the
 * PLN column as podsumowanie_kosztow. The map is changed in place and also returned.
 */
package com.valdador.pwfl.util.extension.P0066.del.auto;

import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del;
import com.talrarex.DelegacjeModule.util.DbMap.DB_roz_del_wydatki;
import com.valdador.pwfl.util.extension.P0066.Tools;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ModulDelegacjePrzedZapisem {

    private static Logger log = Logger.getLogger(ModulDelegacjePrzedZapisem.class);

    public static Map<String, String> beforeWriteToProcess(Map<String, String> mMapaZmiennych, DB_roz_del informacjeDelegacji) {

        List<DB_roz_del_wydatki> mWydatki = informacjeDelegacji.getWydatki();
        // Each key read here must be present in the map, because calling toString on a missing
        // value throws.
        String sOpisLinii = mMapaZmiennych.get("opis_linii").toString();
        String[] sTabelaOpisLinii = sOpisLinii.split(";");       
        String sKwotaBruttoWaluta = mMapaZmiennych.get("kwota_brutto_w_walucie").toString();
        // Decimal commas become dots so that Double.parseDouble accepts them: "12,50;3,00" becomes
        // "12.50;3.00".
        String sTempKwotaBrutto =  sKwotaBruttoWaluta.replaceAll(",", ".");
        String[] sTabelaOpisKwotaBrutto = sKwotaBruttoWaluta.split(";");
        String[] sTabelaKwotyBruttoWaluta = sTempKwotaBrutto.split(";");
        String sWalutaKosztu = mMapaZmiennych.get("waluta_kosztu").toString();
        String sKursWaluty = mMapaZmiennych.get("kurs_waluty_kosztu").toString();
        String sTempKursWaluty=  sKursWaluty.replaceAll(",", ".");
        String[] sTabelaKursuWaluty = sTempKursWaluty.split(";");
        String sKosztPLN = mMapaZmiennych.get("kwota_brutto_w_pln").toString();
        String sZmiennaKosztPLN = "";
        String akceptacja_out = "";
        String uwagi_out = "";
        String sNrDelegacji = mMapaZmiennych.get("id_delegacji_tko").toString();
        // The line count comes from the amount column, and the description and rate arrays are
        // read with the same index, so they need at least as many entries. split returns no
        // elements for ";", but an empty string splits into one empty element.
        int iDlugoscTabeliKosztow =  sTabelaKwotyBruttoWaluta.length;
        for(int i = 0; i< iDlugoscTabeliKosztow; i++){
            log.debug("opis: " + sTabelaOpisLinii[i]);
            // A line with an empty amount or rate is skipped completely, so it adds neither a PLN
            // value nor "Tak".
            if(!StringUtils.isEmpty(sTabelaKwotyBruttoWaluta[i]) && !StringUtils.isEmpty(sTabelaKursuWaluty[i]))
            {
                double dKwotaBrutto = Double.parseDouble(sTabelaKwotyBruttoWaluta[i]);
                double dKursWymiany = Double.parseDouble(sTabelaKursuWaluty[i]);
                // Worked case: amount 10 at rate 4.5 gives 45.0, which is appended as "45.0".
                double dKwotaPLN =  (dKwotaBrutto * dKursWymiany);
                
                String sTemp = Double.toString(dKwotaPLN);
                if (sZmiennaKosztPLN.equals("")) {
                    sZmiennaKosztPLN = sTemp;
                } else {
                    sZmiennaKosztPLN += ";" + sTemp;
                }
                //ustawianie domyślnej wartości parametrów akceptacja
                if (akceptacja_out.equals("")) {
                    akceptacja_out = "Tak";
                } else {
                    akceptacja_out += ";Tak";
                }
                if (!uwagi_out.equals("")) {
                    uwagi_out += ";";
                }
            }
        }
        sZmiennaKosztPLN.replaceAll(".", ",");
        // The recomputed list replaces whatever kwota_brutto_w_pln held on input.
        sKosztPLN = sZmiennaKosztPLN;

        //iteracja po liście wydatków
        for(int i = 0; i < mWydatki.size();i++)
        {
            
            DB_roz_del_wydatki temp =  mWydatki.get(i);
            // Only when the amount column had no entries does the first expense start each column
            // afresh, replacing the input description, currency, rate, PLN amount and delegation
            // number. Every other expense is appended after a ";".
            if(iDlugoscTabeliKosztow == 0 && i == 0)
            {
                sOpisLinii = temp.getNazwa_wydatku();
                // Concatenating with "" turns the cost into text whatever its type.
                sKwotaBruttoWaluta = temp.getKoszt() + "";
                sWalutaKosztu = temp.getWaluta();
                sKursWaluty = temp.getKurs().toString();
                sKosztPLN = temp.getKoszt_pln().toString();
                sNrDelegacji = informacjeDelegacji.getNr_delegacji();
                akceptacja_out = "Tak";

            }else
            {
                sOpisLinii += ";" +temp.getNazwa_wydatku();
                sKwotaBruttoWaluta += ";" + temp.getKoszt();
                sWalutaKosztu += ";" +temp.getWaluta();
                sKursWaluty += ";" + temp.getKurs().toString();
                sKosztPLN += ";" + temp.getKoszt_pln().toString();
                // The delegation number is repeated once per expense, so each line carries its own
                // copy.
                sNrDelegacji += ";" +informacjeDelegacji.getNr_delegacji();
                akceptacja_out += ";Tak";
                uwagi_out += ";";
            }
        }
        
        mMapaZmiennych.put("opis_linii", sOpisLinii);
        mMapaZmiennych.put("kwota_brutto_w_walucie", sKwotaBruttoWaluta);
        mMapaZmiennych.put("waluta_kosztu", sWalutaKosztu);
        mMapaZmiennych.put("kurs_waluty_kosztu", sKursWaluty);
        mMapaZmiennych.put("kwota_brutto_w_pln", sKosztPLN);
        mMapaZmiennych.put("id_delegacji_tko", sNrDelegacji);
        mMapaZmiennych.put("akceptacja", akceptacja_out);   
        mMapaZmiennych.put("uwagi", uwagi_out);
        
        log.debug("id_delegacji_tko: " + sNrDelegacji);
        log.debug("opis_linii: " + sOpisLinii);
        log.debug("waluta: " + sWalutaKosztu);
        log.debug("kurs: " + sKursWaluty);                    
        log.debug("kwota_brutto_w_walucie: " + sKwotaBruttoWaluta);
        log.debug("kwota_brutto_w_pln: " + sKosztPLN);
        String sKosztCalkowity = sKosztPLN;
        // Sums each non-empty PLN entry: "45.0;12.5" gives 57.5. Tools.format2 then prints two
        // decimals, and DecimalFormat takes the decimal separator from the default locale.
        String[] sTablicaKosztow = sKosztCalkowity.split(";");
        double dKosztCalkowity = 0.0;
        for(String temp: sTablicaKosztow){
            if (!StringUtils.isEmpty(temp)) {
                dKosztCalkowity += Double.parseDouble(temp);
            }
        }
        
        mMapaZmiennych.put("podsumowanie_kosztow", Tools.format2(dKosztCalkowity));

        return mMapaZmiennych;
    }
}
