package com.valdador.pwfl.util.extension.faktury.validators;

import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.extension.ValidatorTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

@CustomValidator
public class InvoiceDescriptionValidator_Accept implements CustomValdadorFormValidator {

    public static Logger log = Logger.getLogger(InvoiceDescriptionValidator_Accept.class);

    /**
     * No check returns early, so every error found is added in one pass.
     */
    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {

        Map<String, String> mMapaWartosci = customActivityForm.getVariables();

        //Sprawdz, czy typ kosztu ma id 9 lub 10 (koszty transportu)

        String id_typu_kosztu = mMapaWartosci.get("id_typu_kosztu");
        // Cost type ids 9 and 10 are always rejected on this button, even if the other data is
        // valid.
        if(id_typu_kosztu.compareTo("9")==0 || id_typu_kosztu.compareTo("10")==0) {
           errors.addFormFieldError("typ_kosztu", "Dla faktur dotycz\u0105cych koszt\u00F3w transportu nale\u017Cy u\u017Cy\u0107 " +
                    "przycisku \"Wy\u015Blij do systemu Delta\".");
        }

        // The sum check gets only the partial net amount column, while the column check below gets
        // the full set of posting columns.
        List<Map<String, String>> sprawdzenieSumTabela = ValidatorTools.convertFromMapToListOfMaps(customActivityForm, customActivityForm.getVariables(),
                new String[]{"kwota_czastkowa_netto"});

        ValidatorTools.P0056fakturySprawdzSumyDekretacji(sprawdzenieSumTabela, customActivityForm.getVariables(), errors);

        List<Map<String, String>> sprawdzenieKolumnTabela = ValidatorTools.convertFromMapToListOfMaps(customActivityForm, customActivityForm.getVariables(),
                new String[]{"konto_fin", "cpk", "sbu", "kwota_czastkowa_netto", "procent", "opis_linii", "konto_pln",
                "kupnkup", "nr_alloy"});

        ValidatorTools.P0056fakturySprawdzKolumnyDekretacji(sprawdzenieKolumnTabela, customActivityForm, errors);

        ValidatorTools.P0056fakturySprawdzOsobeMerytoryczna(customActivityForm, errors);

        //Sprawdzenie, czy jezeli faktura jest inwestycyjna, to czy są podane numery wniosków oraz czy wniosek nie przekracza warunków tolerancji

        double dKwotaNettoPln = Double.parseDouble(mMapaWartosci.get("kwota_netto_w_pln"));
        // faktura_inwestycyjna, nr_wniosku, konto_pln and konto_fin must all be present, since
        // toString on a null value throws.
        String sFakturaInwestycyjna = mMapaWartosci.get("faktura_inwestycyjna").toString();
        String sNumerWniosku = mMapaWartosci.get("nr_wniosku").toString();


        // Both global errors are added together when an investment invoice has no application
        // number.
        if(sFakturaInwestycyjna.equals("TAK") == true && sNumerWniosku.equals("") == true) {
            errors.addGlobalError("Wyst\u0105pi\u0142 b\u0142\u0105d podczas sprawdzania dokumentu.");
            errors.addGlobalError("Nie podano numeru wniosku inwestycyjnego.");
        }

        //Sprawdz czy na fakturze nie zaznaczono w polu "nr konta PLN" lub "konto finansowe" znaków "14*" = faktura inwestorska
        //jezeli tak, potwierdz czy na pewno faktura zwyczajna

        String sNrKontaPLN = mMapaWartosci.get("konto_pln").toString();
        String sNrKontaFIN = mMapaWartosci.get("konto_fin").toString();

        // Multi-value fields are ";"-separated, so "400;14*" gives two entries. Only an entry
        // starting with "14" matches, and each match adds its own question.
        String[] sTabelaKontaPLN = sNrKontaPLN.split(";");
        String[] sTabelaKontaFIN = sNrKontaFIN.split(";");

        //metoda odpowiada na pytanie, czy na pewno to nie jest faktura inwestycyjna
        for(int i=0; i<sTabelaKontaPLN.length; i++) {
            if(sTabelaKontaPLN[i].startsWith("14") == true) {
                errors.addGlobalError("Czy na pewno nie jest to faktura inwestycyjna?");
            }
        }

        for(int i=0; i<sTabelaKontaFIN.length; i++) {
            if(sTabelaKontaFIN[i].startsWith("14") == true) {
                errors.addGlobalError("Czy na pewno nie jest to faktura inwestycyjna?");
            }
        }


        //metoda sprawdzajaca, czy kwota zostala przekroczona

        //pobierz  próg tolerancji
        double dWartoscProguTolerancji = 0.0;
        // The threshold stays 0.0 if the table is missing or reading it fails, and with 0 the
        // overrun check is skipped. Only the first record is read.
        if (VTable.exists("tab_progi_tolerancji")) {

            log.debug("Pobieram warto\u015bc progu tolerancji z tabeli tab_progi_tolerancji");

            try {
                ArrayList<Record> records = VRecord.getRecords("tab_progi_tolerancji");
                dWartoscProguTolerancji = Double.parseDouble(records.get(0).values.get("wartosc_progu").toString());



            } catch (Exception e) {
                log.error("Blad podczas pobierania wartosci z tabeli tab_progi_tolerancji");
                log.error(e.getMessage(), e);
            }
        }

            SQLFinder finder = FinderFactory.getSQLFinder();
            SQLBuilder builder = new SQLBuilder();

            builder.setQuery("select distinct nr_wniosku,data_wniosku,status,suma_pln,suma_rozliczenia_faktur,wnioskujacy,rok from pm_idx_wnioski_inw where status='4 Realizacja wniosku' and nr_wniosku=:nr_wniosku " +
                    "and suma_pln - suma_rozliczenia_faktur > 0 ");
            builder.setParameter("nr_wniosku", sNumerWniosku);

            builder.addScalar("nr_wniosku", StandardBasicTypes.INTEGER);
            builder.addScalar("data_wniosku", StandardBasicTypes.STRING);
            builder.addScalar("status", StandardBasicTypes.STRING);
            builder.addScalar("suma_pln", StandardBasicTypes.DOUBLE);
            builder.addScalar("suma_rozliczenia_faktur", StandardBasicTypes.DOUBLE);
            builder.addScalar("wnioskujacy", StandardBasicTypes.STRING);
            builder.addScalar("rok", StandardBasicTypes.STRING);

            List<Map<String, Object>> alNowaLista = finder.find(builder);

            // Only the first row is used; when the query returns no rows the check is skipped.
            if(!alNowaLista.isEmpty()) {
            alNowaLista.get(0).get("nr_wniosku").toString();
            Double dSumaPln = Double.parseDouble(alNowaLista.get(0).get("suma_pln").toString());
            Double dSumaRozliczeniaFaktur = Double.parseDouble(alNowaLista.get(0).get("suma_rozliczenia_faktur").toString());

            //sprawdz, czy przekroczono kwotę

            if(dWartoscProguTolerancji > 0) {
                //przelicz tolerancję
                dSumaRozliczeniaFaktur = (((dSumaRozliczeniaFaktur + dKwotaNettoPln) * dWartoscProguTolerancji)/100);
                // The threshold is a percentage: 1000 settled with this invoice's net amount and a
                // threshold of 110 becomes 1100, and an error is added if that exceeds suma_pln.
                if(dSumaRozliczeniaFaktur > dSumaPln) {
                    log.info("Przekroczono kwote wniosku");
                    errors.addGlobalError("Kwota wniosku zosta\u0142a przekroczona, nale\u017Cy wystosowa\u0107 nowy wniosek inwestycyjny.");
                }
            }
            }
    }


}
