/*
 * Builds the list of booked invoice rows for a data chooser. It looks up process ids of the
 * zlom_fak definition by spolka, dostawca and fakturaZaksiegowana=Tak, and reads five context
 * variables of each process into a string row. It keeps the rows that match every supplied text
 * criterion, storing each kept row's invoice date in milliseconds in a parallel list, and copies
 * the rows into results in ascending date order. The paging and ordering arguments are not read.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.util.Log;

public class DATA_CHOOSER_FakturyZaksiegowane implements DataChooser {

    public static Logger log = Logger.getLogger(DATA_CHOOSER_FakturyZaksiegowane.class);

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResult() ********************");
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        List<Map<String, String>> unSortResults = new ArrayList<Map<String, String>>();

        String spolka, dostawca;
        spolka = mCriteria.get("spolka");
        dostawca = mCriteria.get("dostawca");

        // Each criterion becomes a lower-case regex that must match the whole field: * turns into
        // (.*) and % is dropped, so FV* gives fv(.*) and matches fv/12/2020, while a value without
        // * must equal the field ignoring case; other regex characters pass through unchanged.
        String qNrfak = mCriteria.get("nrfak");
        if (qNrfak!= null) 
            qNrfak = qNrfak.replace("*", "(.*)").replace("%", "").toLowerCase();
        
        String qWaluta = mCriteria.get("waluta");
        if (qWaluta!= null) 
            qWaluta = qWaluta.replace("*", "(.*)").replace("%", "").toLowerCase();
        
        String qKwbrutto = mCriteria.get("kwbrutto");
        if (qKwbrutto!= null) 
            qKwbrutto = qKwbrutto.replace("*", "(.*)").replace("%", "").toLowerCase();
        
        String qNrProcesu = mCriteria.get("nrProcesu");
        if (qNrProcesu!= null) 
            qNrProcesu = qNrProcesu.replace("*", "(.*)").replace("%", "").toLowerCase();
        
        String qDatfak = mCriteria.get("datfak");
        if (qDatfak!= null) 
            qDatfak = qDatfak.replace("*", "(.*)").replace("%", "").toLowerCase();

        // Parsed invoice dates, kept index-aligned with unSortResults so the sort below can map
        // each date back to its row.
        List<Long> unsortDates = new ArrayList<Long>();

        try {
            new ProcessData();
            Map<String, Object> hmAdSearchVar = new HashMap<String, Object>();

            ArrayList<String> activeDefVar = new ArrayList<String>();
            activeDefVar.add("procName");

            ArrayList<String> activeProcVar = new ArrayList<String>();
            activeProcVar.add("nrfak");
            activeProcVar.add("datfak");
            activeProcVar.add("kwbrutto");
            activeProcVar.add("waluta");

            // spolka and dostawca are exact index filters here, not patterns, and are put in as
            // given even when absent.
            hmAdSearchVar.put("spolka", spolka);
            hmAdSearchVar.put("fakturaZaksiegowana", "Tak");
            hmAdSearchVar.put("dostawca", dostawca);
            ProcessFinder processFinder = FinderFactory.getProcessFinder();
            List<String> allResult = processFinder.findProcessIdsByIndexes("zlom_fak", hmAdSearchVar);
            int iloscProcesow = allResult.size();
            log.debug("Pobrano ".concat(String.valueOf(iloscProcesow)).concat(" faktur zaksiegowanych. Rozpoczecie analizy..."));
            // An empty search is only logged; the loop is skipped and an empty list is returned.
            if (iloscProcesow == 0) {
                log.error("Brak wyników");
            }
            ProcessService processService = ServiceFactory.getProcessService();
            for (int i = 0; i < iloscProcesow; i++) {
                String sCurrentProcessId = allResult.get(i);
                Map<String, Object> ctx = processService.getProcessContext(sCurrentProcessId);
                Map<String, String> oneRes = new HashMap<String, String>();

                // String.valueOf turns a missing context variable into the text null, so such a
                // row can still be matched and its date fails to parse.
                oneRes.put("waluta", String.valueOf(ctx.get("waluta")));
                oneRes.put("kwbrutto", String.valueOf(ctx.get("kwbrutto")));
                oneRes.put("procName", String.valueOf(ctx.get("procName")));
                oneRes.put("nrfak", String.valueOf(ctx.get("nrfak")));
                oneRes.put("datfak", String.valueOf(ctx.get("datfak")));

                boolean dodaj = true;
                try {
                    
                    if (qWaluta != null && !oneRes.get("waluta").toLowerCase().matches(qWaluta)) {
                        dodaj = false;
                    }
                    if (qKwbrutto != null && dodaj == true && !oneRes.get("kwbrutto").toLowerCase().matches(qKwbrutto)) {
                        dodaj = false;
                    }
                    if (qNrProcesu != null && dodaj == true && !oneRes.get("procName").toLowerCase().matches(qNrProcesu)) {
                        dodaj = false;
                    }
                    if (qNrfak != null && dodaj == true && !oneRes.get("nrfak").toLowerCase().matches(qNrfak)) {
                        dodaj = false;
                    }
                    if (qDatfak != null && dodaj == true && !oneRes.get("datfak").toLowerCase().matches(qDatfak)) {
                        dodaj = false;
                    }

                } catch (Exception e) {
                    // If a pattern cannot be compiled or matching throws, the row is kept rather
                    // than dropped.
                    dodaj = true;
                }

                if (dodaj) {
                    unSortResults.add(oneRes);
                    // Slashes become dashes before parsing, and SimpleDateFormat takes a year with
                    // other than two digits literally, so 2021/03/15 parses as 15 March 2021; an
                    // empty or unparsable date is stored as 0, ahead of any date from 1970 on.
                    SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd");
                    String datFak = oneRes.get("datfak");
                    datFak = datFak.replace("/", "-");
                    Long datfak = 0L;
                    if (datFak.compareTo("") != 0) {
                        try {
                            datfak = formatter.parse(datFak).getTime();
                        } catch (ParseException pe) {
                            datfak = 0L;
                        }
                    }

                    unsortDates.add(datfak);
                }
            }
            log.debug("Ilosc faktur po przefiltrowaniu: ".concat(String.valueOf(unSortResults.size())));

            log.debug("Posortowanie po dacie");
            // Each sorted date is looked up in the unsorted list and the hit is overwritten with
            // -1, so equal dates map to distinct rows in their original order; for dates [30, 10,
            // 30] the rows come out as 1, 0, 2.
            Object[] sortDates = unsortDates.toArray();
            Arrays.sort(sortDates);
            for (int j = 0; j < sortDates.length; j++) {
                int pos = unsortDates.indexOf(sortDates[j]);
                unsortDates.set(pos, -1L);
                results.add(unSortResults.get(pos));
            }
        } catch (Exception e) {
            // A failure is logged and whatever is already in results is returned, which is empty
            // unless the failure happened while copying sorted rows.
            Log.error(e.getMessage(), e);
            
        }
        return results;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        // The count comes from running the full search and filter with an unbounded limit.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();

    }
}
