/*
 * GWT RPC servlet behind the client Service interface that pairs PZ rows with an invoice inside a
 * Shark workflow process. PobierzPZzBazy builds two string tables for the client: rows already
 * linked to the process, read through DbFunction, and the supplier's rows, read through
 * DbFunction.getPzFromIFS. Supplier rows whose order number matches a linked row have the linked
 * quantity subtracted, and a row is dropped when the quantities are equal. ZamknijPodgladPZ saves
 * the rows picked on the client and rebuilds the semicolon-joined invoice-line variables in the
 * process and activity contexts. It then returns a URL back to the task, or null after a failure,
 * which it usually also records as a process comment. setZmProc writes one key into both contexts
 * inside a Shark transaction.
 */
package com.talrarex.gwt.PzModule.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.gwt.PzModule.client.Service;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0031.P00031Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Holds no per-request state; the only field is the static logger, so concurrent RPC calls share
 * nothing else on this class.
 */
public class PZServerImp extends RemoteServiceServlet implements Service {

    public static Logger log = Logger.getLogger(PZServerImp.class);
    
    /**
     * Returns a map with the keys "podlaczone" and "niepodlaczone" that the client reads. Most
     * per-row failures are logged and leave the cells they did not reach null; any exception that
     * escapes them reaches the outer catch, which makes the method return null.
     */
    @Override
    public HashMap<String, String[][]> PobierzPZzBazy(String NumerDostawcy, String spolka, String processId) {
        log.trace("************************* PobierzPZzBazy() ********************");
        // Pattern "#.####" keeps at most four fraction digits and drops trailing zeros. It uses
        // the default locale's decimal separator, which is why every formatted value below has ","
        // replaced by "."; for example, 12.5 may format as "12,5" and is sent as "12.5".
        DecimalFormat df = new DecimalFormat("#.####");
        try {
            HashMap<String, String[][]> ListaPz = new HashMap<String, String[][]>();

            // PZ PODLACZONE
            log.debug("POBRANIE PZ PODLACZONYCH");
            List<PzData> pzPodlaczone = DbFunction.getPzDataForProcess(processId);

            // Starts as an empty array so the "podlaczone" key is always filled, even when the
            // database returns no list.
            String[][] podlaczone = new String[0][];
            if (pzPodlaczone != null) {
                log.debug("Ilosc podlaczonych: " + pzPodlaczone.size());

                // Thirteen columns are allocated, but only indexes 0 to 10 are written below, so
                // columns 11 and 12 stay null for every row.
                podlaczone = new String[pzPodlaczone.size()][13];
                for (int i = 0; i < pzPodlaczone.size(); i++) {
                    // Per-row guard: a null or non-numeric quantity or price stops work on this
                    // row only. Its remaining cells stay null and the loop continues with the next
                    // row.
                    try {
                        podlaczone[i][0] = pzPodlaczone.get(i).getNrZamowienia();
                        podlaczone[i][1] = pzPodlaczone.get(i).getNrPozycji();
                        podlaczone[i][2] = pzPodlaczone.get(i).getNrWagonu();
                        podlaczone[i][3] = pzPodlaczone.get(i).getNazwaPoz();
                        podlaczone[i][4] = pzPodlaczone.get(i).getjMiary();
                        podlaczone[i][5] = pzPodlaczone.get(i).getIdAwiza();
                        double ilosc = Double.valueOf(pzPodlaczone.get(i).getIlosc());
                        podlaczone[i][6] = String.valueOf(P00031Util.Round(ilosc, 4));
                        double nowaIlosc = Double.valueOf(pzPodlaczone.get(i).getNowaIlosc());
                        podlaczone[i][7] = String.valueOf(P00031Util.Round(nowaIlosc, 4));
                        double cenaJd = Double.valueOf(pzPodlaczone.get(i).getCenaJd());
                        podlaczone[i][8] = String.valueOf(P00031Util.Round(cenaJd, 4));
                        double nowaCenaJd = Double.valueOf(pzPodlaczone.get(i).getNowaCenaJd());
                        podlaczone[i][9] = String.valueOf(P00031Util.Round(nowaCenaJd, 4));
                        try {
                            String strWartosc = pzPodlaczone.get(i).getWartoscNowaIlosNowaCena();
                            // A null or empty stored value is computed from the new quantity times
                            // the new unit price, passed through P00031Util.Round with 2 and then
                            // df; for example, 3 and 2.5 give "7.5".
                            if (strWartosc == null || strWartosc.compareTo("") == 0) {
                                log.debug("Brak wartosci dla zz: ".concat(podlaczone[i][0]).concat(", wartosc zostaje obliczona"));
                                double wartosc = nowaIlosc * nowaCenaJd;
                                wartosc = P00031Util.Round(wartosc, 2);
                                strWartosc = df.format(wartosc).replace(",", ".");
                            }
                            podlaczone[i][10] = strWartosc;
                        } catch (NumberFormatException e) {
                            podlaczone[i][10] = "0";
                            log.error(e.getMessage());
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
            } else {
                log.debug("pzPodlaczone = null");
            }

            // PZ Z IFS
            log.debug("POBRANIE WSZYSTKICH PZ DANEGO DOSTAWCY Z IFS");
            // Each map is expected to carry the keys "nrZamowieniaZakupu", "nrPoz", "nrWag",
            // "nazwaPoz", "jednostkaM", "idAwiza", "ilosc" and "cenaJ", which are read below.
            List<Map<String, String>> pzNiepodlaczone = DbFunction.getPzFromIFS(NumerDostawcy, spolka);

            //eliminacja czesci wspolnej
            if (pzNiepodlaczone != null && pzPodlaczone != null && pzPodlaczone.size() > 0) {
                log.debug("WYELIMINOWANIE CZESCI WSPOLNEJ (odjecie ilosci)");
                // Every linked row with the same order number is subtracted in turn. For example,
                // a supplier quantity of 10 with linked rows of 3 and 2 becomes "7" and then "5".
                // With linked rows of 4 and 6, it becomes "6" and is then removed because 6 equals
                // 6.
                for (int i = 0; i < pzNiepodlaczone.size(); i++) {
                    String nrZamowieniaZakupu = pzNiepodlaczone.get(i).get("nrZamowieniaZakupu").toString();
                    for (int j = 0; j < pzPodlaczone.size(); j++) {
                        PzData oneRec = pzPodlaczone.get(j);
                        String nrZam = null;
                        if (oneRec != null) {
                            nrZam = oneRec.getNrZamowienia();
                        }
                        if (nrZam != null && nrZam.compareTo(nrZamowieniaZakupu) == 0) {
                            double podpietaIlosc = 0;
                            double niepodpietaIlosc = 0;
                            try {
                                // Both quantities are parsed as float and widened to double, then
                                // compared with exact equality.
                                podpietaIlosc = Float.valueOf(pzPodlaczone.get(j).getNowaIlosc());
                                niepodpietaIlosc = Float.valueOf(pzNiepodlaczone.get(i).get("ilosc"));

                                if(podpietaIlosc == niepodpietaIlosc){
                                    //rekord identyczny - do eliminacji
                                    pzNiepodlaczone.remove(i);
                                    // Decrementing i after the removal makes the outer loop
                                    // revisit this index, which now holds the next row; break
                                    // stops comparing the removed row.
                                    i--;
                                    break;
                                }
                                
                                double roznica = niepodpietaIlosc - podpietaIlosc;
                                // Overwrites the row's "ilosc" in place, so the next matching
                                // linked row and the table built below both see the reduced
                                // quantity.
                                pzNiepodlaczone.get(i).put("ilosc", String.valueOf(df.format(roznica).replace(",", ".")));
                            } catch (NumberFormatException e) {
                                log.error(e.getMessage());
                            }
                        }
                    }
                }
            }

            //generowanie listy pz niepodlaczonych
            log.debug("TWORZYMY LISTE NIEPODLACZONYCH PZ");
            // A null list from getPzFromIFS throws here and ends in the outer catch, so the method
            // returns null instead of a partial result.
            int iloscNiepodlaczonych = pzNiepodlaczone.size();
            log.debug("Liczba niepodlaczonych: " + iloscNiepodlaczonych);

            // Nine columns: 0 to 5 are copied text, 6 is quantity, 7 is unit price and 8 is value.
            String[][] niepodlaczone = new String[iloscNiepodlaczonych][9];

            for (int i = 0; i < pzNiepodlaczone.size(); i++) {
                niepodlaczone[i][0] = pzNiepodlaczone.get(i).get("nrZamowieniaZakupu");
                niepodlaczone[i][1] = pzNiepodlaczone.get(i).get("nrPoz");
                niepodlaczone[i][2] = pzNiepodlaczone.get(i).get("nrWag");
                niepodlaczone[i][3] = pzNiepodlaczone.get(i).get("nazwaPoz");
                niepodlaczone[i][4] = pzNiepodlaczone.get(i).get("jednostkaM");
                niepodlaczone[i][5] = pzNiepodlaczone.get(i).get("idAwiza");

                double ilosc = 0;
                double cenaJd = 0;
                // If parsing fails, the variables keep 0; a bad price after a good quantity keeps
                // the quantity and gives a value of 0.
                try {
                    ilosc = Double.valueOf(pzNiepodlaczone.get(i).get("ilosc"));
                    cenaJd = Double.valueOf(pzNiepodlaczone.get(i).get("cenaJ"));
                } catch (NumberFormatException e) {
                    log.error(e.getMessage(), e);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                niepodlaczone[i][6] = String.valueOf(P00031Util.Round(ilosc, 4));
                niepodlaczone[i][7] = String.valueOf(P00031Util.Round(cenaJd, 4));
                try {
                    // Value is quantity times unit price passed through Round with 2 and df; for
                    // example, 4 and 1.25 give "5".
                    double wartosc = ilosc * cenaJd;
                    wartosc = P00031Util.Round(wartosc, 2);
                    String strWartosc = df.format(wartosc).replace(",", ".");
                    niepodlaczone[i][8] = strWartosc;
                } catch (NumberFormatException e) {
                    log.error(e.getMessage(), e);
                    niepodlaczone[i][8] = "0";
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }

            ListaPz.put("podlaczone", podlaczone);
            ListaPz.put("niepodlaczone", niepodlaczone);
            log.debug("Przeslanie danych do modulu");
            return ListaPz;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Reached only after the outer catch has logged an exception.
        return null;

    }

    /**
     * With zapisz false, only the optional tolerance comment is added and the URL is returned.
     * With zapisz true, the steps are: save rows, rebuild the invoice-line columns, then write
     * both contexts. A null return means a step failed, and every step after the failing one is
     * skipped.
     */
    @Override
    public String ZamknijPodgladPZ(ArrayList<HashMap<String, String>> pztki_podlaczone, HashMap<String, String> mapa_zm_procesu, String ContextPath, boolean zapisz, boolean przekroczonaTolerancja) {
        log.trace("************************* ZamknijPodgladPZ() ********************");
        String processId = "";
        String activityId = "";

        try {
            // processId and activityId are declared before the try so the outer catch can attach
            // its error comment to this process and activity.
            processId = mapa_zm_procesu.get("ProcessID");
            activityId = mapa_zm_procesu.get("ActivityID");
            String numerDostawcy = mapa_zm_procesu.get("NumerDostawcy");

            StringBuilder urlToTask = new StringBuilder();
            urlToTask.append(ContextPath);
            urlToTask.append("ProcesActivity.do?activityId=");
            urlToTask.append(activityId);
            urlToTask.append("&processKey=");
            urlToTask.append(processId);

            // Strips "gwt/PzModule/" from the module path so the link points at ProcesActivity.do
            // under the application root; for example, ".../app/gwt/PzModule/" gives
            // ".../app/ProcesActivity.do?activityId=A&processKey=P".
            String urlToTaskStr = urlToTask.toString().replaceAll("gwt/PzModule/", "");

            // The comment is added before the zapisz check, so it is recorded even when nothing is
            // saved.
            if (przekroczonaTolerancja) {
                log.debug("Dodanie komentarza (info o przekroczonej tolerancji) do procesu");
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", "Przekroczono przyjęte tolerancje podczas parowania PZ z fakturą", lTime);
                dbm.addComments(ctComment);
            }
            
            if(!zapisz){
                return urlToTaskStr;
            }
            
            log.debug("Zapis danych do bazy");
            // A false result returns null with no comment and leaves both contexts untouched.
            if(!DbFunction.savePzDataToDb(processId, numerDostawcy, przekroczonaTolerancja, pztki_podlaczone )){
                return null;
            }
            
            // Read from the process context; after the rebuild it is merged and written back as
            // the activity context.
            Map activityMap = P00031Util.getProcessContextMap(processId);
            Map activityChangeMap = new HashMap();
            activityChangeMap.put("parowanie", "Tak");

            log.debug("Usuniecie wszystkich STARYCH pozycji o typie PZ");
            // Pobranie pozycji + kasowanie pozycji PZ.
            String[] pozycjeTabeli = new String[20];
            String[][] pozycjeTabeliTab = new String[20][];
            
            pozycjeTabeli[0] = activityMap.get("t3idliniivat").toString();
            pozycjeTabeliTab[0] = pozycjeTabeli[0].split(";", -1);

            pozycjeTabeli[1] = activityMap.get("t3jednomiary").toString();
            pozycjeTabeliTab[1] = pozycjeTabeli[1].split(";", -1);

            pozycjeTabeli[2] = activityMap.get("t3ilosc").toString();
            pozycjeTabeliTab[2] = pozycjeTabeli[2].split(";", -1);

            pozycjeTabeli[3] = activityMap.get("t3cenajednnetto").toString();
            pozycjeTabeliTab[3] = pozycjeTabeli[3].split(";", -1);

            pozycjeTabeli[4] = activityMap.get("t3wartoscnetto").toString();
            pozycjeTabeliTab[4] = pozycjeTabeli[4].split(";", -1);

            pozycjeTabeli[5] = activityMap.get("t3typlinii").toString();
            pozycjeTabeliTab[5] = pozycjeTabeli[5].split(";", -1);

            pozycjeTabeli[6] = activityMap.get("t3pseudo").toString();
            pozycjeTabeliTab[6] = pozycjeTabeli[6].split(";", -1);

            pozycjeTabeli[7] = activityMap.get("t3akonto").toString();
            pozycjeTabeliTab[7] = pozycjeTabeli[7].split(";", -1);

            pozycjeTabeli[8] = activityMap.get("t3bmpk").toString();
            pozycjeTabeliTab[8] = pozycjeTabeli[8].split(";", -1);

            pozycjeTabeli[9] = activityMap.get("t3ccode").toString();
            pozycjeTabeliTab[9] = pozycjeTabeli[9].split(";", -1);

            pozycjeTabeli[10] = activityMap.get("t3dasort").toString();
            pozycjeTabeliTab[10] = pozycjeTabeli[10].split(";", -1);

            pozycjeTabeli[11] = activityMap.get("t3eobiekt").toString();
            pozycjeTabeliTab[11] = pozycjeTabeli[11].split(";", -1);

            pozycjeTabeli[12] = activityMap.get("t3fcode").toString();
            pozycjeTabeliTab[12] = pozycjeTabeli[12].split(";", -1);

            pozycjeTabeli[13] = activityMap.get("t3gcode").toString();
            pozycjeTabeliTab[13] = pozycjeTabeli[13].split(";", -1);

            pozycjeTabeli[14] = activityMap.get("t3hcode").toString();
            pozycjeTabeliTab[14] = pozycjeTabeli[14].split(";", -1);

            pozycjeTabeli[15] = activityMap.get("t3iproj").toString();
            pozycjeTabeliTab[15] = pozycjeTabeli[15].split(";", -1);

            pozycjeTabeli[16] = activityMap.get("t3jhandl").toString();
            pozycjeTabeliTab[16] = pozycjeTabeli[16].split(";", -1);

            pozycjeTabeli[17] = activityMap.get("t3zlecrobocze").toString();
            pozycjeTabeliTab[17] = pozycjeTabeli[17].split(";", -1);

            pozycjeTabeli[18] = activityMap.get("t3idklienta").toString();
            pozycjeTabeliTab[18] = pozycjeTabeli[18].split(";", -1);

            pozycjeTabeli[19] = activityMap.get("t3uwagi").toString();
            pozycjeTabeliTab[19] = pozycjeTabeli[19].split(";", -1);

            // The line count comes from column 0. A column with fewer entries throws here and is
            // handled by the catch below.
            try {
                // czyszczenie
                for (int i = 0; i < pozycjeTabeli.length; i++) {
                    pozycjeTabeli[i] = "";
                }

                // pozostawienie tylko linii typu NPZ
                for (int i = 0; i < pozycjeTabeliTab[0].length; i++) {
                    if (pozycjeTabeliTab[5][i].compareToIgnoreCase("NPZ") == 0) {
                        for (int j = 0; j < pozycjeTabeli.length; j++) {
                            pozycjeTabeli[j] = pozycjeTabeli[j] + pozycjeTabeliTab[j][i] + ";";
                        }
                    }
                }

            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", " BŁĄD podczas usuwania linii PZ z tabeli LINIE FAKTURY: ".concat(String.valueOf(e.getMessage())), lTime);
                dbm.addComments(ctComment);
                return null;
            }

            log.debug("Stworzenie pozycji w tabeli LINIE FAKTURY");
            try {
                // Each selected row appends exactly one entry to all 20 columns, keeping them
                // aligned. The row maps are keyed by the client's column labels such as "Nowa
                // ilość" and "Nr ZZ".
                for (HashMap<String, String> pz : pztki_podlaczone) {

                    //t3idliniivat
                    pozycjeTabeli[0] = pozycjeTabeli[0] + "1;";

                    //t3jednomiary
                    pozycjeTabeli[1] = pozycjeTabeli[1] + pz.get("J. miary") + ";";

                    //t3ilosc
                    double ilosc = Double.valueOf(pz.get("Nowa ilość"));
                    // Appending a double uses Double.toString, so 2 is written as "2.0".
                    pozycjeTabeli[2] = pozycjeTabeli[2] + ilosc + ";";

                    //t3cenajednnetto
                    double cenaJd = Double.valueOf(pz.get("Nowa cena jedn."));
                    pozycjeTabeli[3] = pozycjeTabeli[3] + cenaJd + ";";

                    //t3wartoscnetto
                    double nowaIloscNowaCena = Double.valueOf(pz.get("Wartość"));
                    nowaIloscNowaCena = P00031Util.Round(nowaIloscNowaCena, 2);
                    pozycjeTabeli[4] = pozycjeTabeli[4] + nowaIloscNowaCena + ";";

                    //t3typlinii
                    pozycjeTabeli[5] = pozycjeTabeli[5] + "PZ;";

                    //t3pseudo -> t3idklienta puste (bez t3bmpk)
                    for (int i = 6; i < 19; i++) {
                        if (i != 8) {
                            pozycjeTabeli[i] = pozycjeTabeli[i] + ";";
                        }
                    }

                    //t3uwagi
                    double cenaJdOrg = Double.valueOf(pz.get("Cena jedn."));
                    // Compares the client's value with the original unit price times the new
                    // quantity. For example, a value of 10, an original price of 2 and a quantity
                    // of 4 give 8 and a difference of 2.0, producing
                    // "Róż.wart.[2.0]^Org.cena[2.0]^<name>^ZZ[<nr>]". A difference of 0 produces
                    // "Zgodne_z_ZZ[<nr>]".
                    double nowaIloscOrgCena = P00031Util.Round(cenaJdOrg * ilosc, 2);
                    double roznica = P00031Util.Round(nowaIloscNowaCena - nowaIloscOrgCena, 2);
                    String uwaga = "";
                    if (roznica == 0) {
                        uwaga = "Zgodne_z_ZZ[".concat(pz.get("Nr ZZ")).concat("]");
                    } else {
                        cenaJdOrg = P00031Util.Round(cenaJdOrg, 2);
                        uwaga = "Róż.wart.[".concat(String.valueOf(roznica)).concat("]^Org.cena[").concat(String.valueOf(cenaJdOrg)).concat("]^").concat(pz.get("Nazwa pozycji")).concat("^ZZ[").concat(pz.get("Nr ZZ")).concat("]");
                    }
                    pozycjeTabeli[19] = pozycjeTabeli[19] + uwaga.concat(";");

                    //t3bmpk
                    log.debug("Pobranie B-MPK z IFS");
                    String bMpk = "";
                    String nrZamowienia = pz.get("Nr ZZ").toString();

                    // nrZamowienia: cztery elementy rozdzielone znakiem ^, pierwszy to nr zamowienia
                    String decodeList[] = nrZamowienia.split("\\^", -1);

                    if (decodeList.length == 4) {
                        // nr zamowienia skompletowany

                        String orderNo = decodeList[0];
                        // The query text is loaded from the database and contains an @order_no@
                        // placeholder; single quotes in the order number are doubled before
                        // substitution.
                        String query = P00031Util.getQueryFromDB("zlom_fak", "Modul PZ, pobranie b-mpk");
                        query = query.replace("@order_no@", orderNo.replace("'", "''"));
                        List<Map<String, String>> result = IntegrationIFS.executeQuery(query);

                        if (result.size() > 0) {
                            log.debug(result.size() + " wynikow dla orderNo = " + orderNo);
                            Map<String, String> rec = result.get(0);
                            if (rec != null) {
                                bMpk = rec.get("AUTHORIZE_CODE");
                                // Takes AUTHORIZE_CODE from the first result row only and drops
                                // its first character; for example, "A100" becomes "100".
                                bMpk = bMpk.substring(1);
                            }
                            log.debug("B-MPK: " + bMpk);
                        } else {
                            log.error("Brak wynikow dla orderNo = " + orderNo);
                        }
                    } else {
                        log.error("Nr zamowienia nie jest kompletny. Ilosc zdekodowanych elementow: " + decodeList.length);
                    }

                    pozycjeTabeli[8] = pozycjeTabeli[8] + bMpk + ";";
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", " BŁĄD podczas przepisywania wartosci do tabeli LINIE FAKTURY: ".concat(String.valueOf(e.getMessage())), lTime);
                dbm.addComments(ctComment);
                return null;
            }

            // Writes the rebuilt columns back under the same keys they were read from.
            activityChangeMap.put("t3idliniivat", pozycjeTabeli[0].toString());
            activityChangeMap.put("t3jednomiary", pozycjeTabeli[1].toString());
            activityChangeMap.put("t3ilosc", pozycjeTabeli[2].toString());
            activityChangeMap.put("t3cenajednnetto", pozycjeTabeli[3].toString());
            activityChangeMap.put("t3wartoscnetto", pozycjeTabeli[4].toString());
            activityChangeMap.put("t3typlinii", pozycjeTabeli[5].toString());
            activityChangeMap.put("t3pseudo", pozycjeTabeli[6].toString());
            activityChangeMap.put("t3akonto", pozycjeTabeli[7].toString());
            activityChangeMap.put("t3bmpk", pozycjeTabeli[8].toString());
            activityChangeMap.put("t3ccode", pozycjeTabeli[9].toString());
            activityChangeMap.put("t3dasort", pozycjeTabeli[10].toString());
            activityChangeMap.put("t3eobiekt", pozycjeTabeli[11].toString());
            activityChangeMap.put("t3fcode", pozycjeTabeli[12].toString());
            activityChangeMap.put("t3gcode", pozycjeTabeli[13].toString());
            activityChangeMap.put("t3hcode", pozycjeTabeli[14].toString());
            activityChangeMap.put("t3iproj", pozycjeTabeli[15].toString());
            activityChangeMap.put("t3jhandl", pozycjeTabeli[16].toString());
            activityChangeMap.put("t3zlecrobocze", pozycjeTabeli[17].toString());
            activityChangeMap.put("t3idklienta", pozycjeTabeli[18].toString());
            activityChangeMap.put("t3uwagi", pozycjeTabeli[19].toString());
            
            // The process context is read again here and merged with the 21 changed keys.
            // activityMap, read earlier, then receives the same keys before being written as the
            // activity context.
            Map processCtxMap = P00031Util.getProcessContextMap(processId);
            processCtxMap.putAll(activityChangeMap);
            P00031Util.setProcessContextMap(processId, processCtxMap);

            activityMap.putAll(activityChangeMap);
            P00031Util.setActivityContextMap(processId, activityId, activityMap);

            return urlToTaskStr;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            DBManagement dbm = new DBManagement();
            Date dDate = new Date();
            Long lTime = dDate.getTime();
            CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", " BŁĄD podczas parowania: ".concat(String.valueOf(e.getMessage())), lTime);
            dbm.addComments(ctComment);

            return null;
        }
    }

    /**
     * Ignores both arguments and always returns null.
     */
    @Override
    public HashMap<String, String[][]> PrzeladujPz(HashMap<String, String> mapa_zm_procesu,
            HashMap<String, String> arg) {
        return null;
    }

    /**
     * Reads the default administrator credentials from Shark's properties, with every double-quote
     * character removed, and connects in a new transaction. It sets key to value first in the
     * process context and then in the activity context, and commits last. Any exception is only
     * logged, so the caller gets no signal of failure. The finally block clears the transaction
     * whether or not the commit ran.
     */
    private static void setZmProc(String ActivityID, String ProcessID, String key, String value) {
        log.trace("************************* setZmProc() ********************");
        SharkTransaction sharkTransaction = null;
        try {
            String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");

            sharkTransaction = Shark.getInstance().createTransaction();
            ExecutionAdministration ea = null;
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction, username, password, "KlientTestowy", null);

            // procesy
            WfProcess curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, ProcessID);
            Map<String, String> processContextMap = curentProcess.process_context();
            processContextMap.put(key, value);
            curentProcess.set_process_context(sharkTransaction, processContextMap);

            // czynnosci
            WfActivity curentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, ProcessID, ActivityID);
            Map<String, String> activityContextMap = curentActivity.process_context();
            activityContextMap.put(key, value);
            curentActivity.set_process_context(sharkTransaction, activityContextMap);

            // Commit is the final step, so an exception in either context update skips it.
            sharkTransaction.commit();
        } catch (BaseException e) {
            log.error(e.getMessage(), e);
        } catch (ConnectFailed e) {
            log.error(e.getMessage(), e);
        } catch (InvalidData e) {
            log.error(e.getMessage(), e);
        } catch (TransactionException e) {
            log.error(e.getMessage(), e);
        } catch (UpdateNotAllowed e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // The transaction is cleared only if createTransaction succeeded; a failure while
            // reading the credentials leaves it null.
            if (sharkTransaction != null) {
                SharkFunctions.ClearSharkTransaction(sharkTransaction);
            }
        }
    }
}
