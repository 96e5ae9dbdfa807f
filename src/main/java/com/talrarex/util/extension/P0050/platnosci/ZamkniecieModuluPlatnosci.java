/*
 * Groups the payment records attached to a process activity into transfer records, one for each
 * distinct supplier, tax number and account, and writes the result into the activity context. save
 * reads the context and passes the attached records to groupDataByIndexes. That method uses
 * compareRecordsByIndexes to find each record's group, sums the amounts, builds two payment
 * specifications and writes the chosen one back into each attached record. save then uses the
 * shorter invoice-based specification where it fits and flattens the groups with
 * ToolsFaktury.convertToMPMMap. Finally it copies the values only into context variables that
 * already hold a value.
 */
package com.talrarex.util.extension.P0050.platnosci;

import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.form.pzsaver.PZSaver;
import com.talrarex.PZ.util.objects.CustomSaveResult;
import com.talrarex.util.extension.P0050.faktury.ToolsFaktury;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Has no instance fields, only the static column tables, so all state for a save lives in local
 * variables and in the maps passed in.
 */
public class ZamkniecieModuluPlatnosci implements PZSaver
{
    public static Logger log = Logger.getLogger(ZamkniecieModuluPlatnosci.class);
    
    
    /*
     * Tablica zawierająca nazwy kolumn do tabeli przelew. Ta tabelą ma wysłać
     * dane do danego procesu.
     */
    public static String przelewColumns[] = new String[]
    {
        "dostawcaprzelew", "nipprzelew", "nr_kontaprzelew", "suma_fakturprzelew", "specyfikacja_platnosciprzelew"
    };
    
    /**
     * Kolumny według których grupowane są dane.
     * W postaci Map<nazwa w tabeli wejściowej, nazwa do tabeli przelew>
     */
    public static Map<String, String> indexes = new HashMap<String, String>();
    /**
     * Maps each input column to its transfer column. compareRecordsByIndexes reads the input name
     * from the attached record and the mapped name from the group, so a record joins a group only
     * when supplier, tax number and account number all match.
     */
    static
    {
        indexes.put("dostawca", "dostawcaprzelew");
        indexes.put("nip", "nipprzelew");
        indexes.put("nr_konta", "nr_kontaprzelew");
    }
    
    @Override
    public CustomSaveResult save(SharkTransaction st, String processId, String activityId,
                                 Configuration conf, List<Map<String, String>> attachedPZs) throws Exception
    {
        // The result reports success with attachedDataChanged false. Any failure inside the try
        // block is logged and reported as a failed save with its message.
        CustomSaveResult customSaveResult = new CustomSaveResult();
        customSaveResult.setAttachedDataChanged(false);
        customSaveResult.setSuccess(true);
        
        try
        {
            ActivityService activityService = ServiceFactory.getActivityService();
            // The context map is edited in place and written back in a single setActivityContext
            // call at the end, so nothing reaches the process if an earlier step throws.
            Map<String, Object> mProcessMap = activityService.getActivityContext(processId, activityId);
            
            //Grupowanie danych                        
            log.debug("Rozpoczynam grupowanie");
                        
            // The process id becomes part of every long specification; for example supplier code
            // K1 in process 123 gives K1_123_1 for the first group.
            String sIdProcesu = (String) mProcessMap.get("id_procesu");

            // Besides building the groups, this call sets specyfikacja_platnosci in every attached
            // record to its group's long specification, which the loop below relies on to find the
            // records to update.
            List<Map<String, String>> lTabelaPrzelew = groupDataByIndexes(indexes, attachedPZs, sIdProcesu);
            
            String sSpecyfikacjaPrzelew35 = "";
            String sSpecyfikacjaPrzelew = "";
            
            // Dopasowanie specyfikacji platnosci
            for (Map<String, String> przelewRecord: lTabelaPrzelew)
            {
                sSpecyfikacjaPrzelew35 =przelewRecord.get("specyfikacja_platnosciprzelew35");
                sSpecyfikacjaPrzelew = przelewRecord.get("specyfikacja_platnosciprzelew");
                
                // The invoice-based specification is used when it stays under 35 characters. For
                // example K1_FV1_FV2 (10 characters) replaces K1_123_1 in the group and in every
                // attached record carrying K1_123_1. At 35 characters or more the process-based
                // one is kept.
                if (sSpecyfikacjaPrzelew35.length() < 35)
                {
                    przelewRecord.put("specyfikacja_platnosciprzelew", sSpecyfikacjaPrzelew35);
                    
                    for (Map<String, String> platnoscRecord: attachedPZs)
                    {
                        // Never null here, because groupDataByIndexes gave every attached record a
                        // specification.
                        if (platnoscRecord.get("specyfikacja_platnosci").equals(sSpecyfikacjaPrzelew))
                        {
                            platnoscRecord.put("specyfikacja_platnosci", sSpecyfikacjaPrzelew35);
                        }
                    }
                }
            }
            
            Map<String, String> mTabelaPrzelew = ToolsFaktury.convertToMPMMap(lTabelaPrzelew);
            
            log.debug("Uzyskałem następujące wartości dla tabeli przelewu: " + mTabelaPrzelew);
            
            
            // Only variables that already hold a non-null value in the context are overwritten;
            // transfer keys with no such variable are dropped.
            for(String key : mTabelaPrzelew.keySet())
            {
                // Sprawdzam czy kolumna istnieje w procesie
                if(mProcessMap.get(key) != null)
                {
                    mProcessMap.put(key, mTabelaPrzelew.get(key));
                }
                    
            }
            // Przypadek gdy tabela przelew nie ma danych
            if (lTabelaPrzelew.isEmpty())
            {
                for(String colum : przelewColumns)
                {
                    mProcessMap.put(colum, "");
                }
            }
            
            activityService.setActivityContext(processId, activityId, mProcessMap);            
        }
        catch(Exception ex)
        {
            // Only the exception message is logged, without the stack trace, and the user gets a
            // fixed error text.
            log.error("Przekazanie parametrów z modułu do procesu nie powiodło się");
            log.error(ex.getMessage());
            customSaveResult.setSuccess(false);
            customSaveResult.setErrorMessage("Nie powiodło się zapisanie danych w procesie. Skontaktuj się z administratorem PW");
        }
        

        return customSaveResult;
    }
    
        
    /**
     * Metoda zliczająca sumę kwot pogrupowaną według indexów
     */
    public static List<Map<String, String>> groupDataByIndexes(Map<String, String> indexes,
            List<Map<String, String>> data, String sIdProcesu)
    {
        // Groups keep first-seen order and are searched linearly for each record. Input records
        // are changed in place through put.
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        
        
        // Numbers groups from 1 in creation order for the long specification; it rises once per
        // new group across the whole call.
        int specyfikacjaIndex = 1;
        
        boolean hasTheSameValue = false;
                
        for(Map<String, String> record: data)
        {
            for(Map<String, String> resultRecord: result)
            {
                if(compareRecordsByIndexes(record, resultRecord, indexes))
                {
                    hasTheSameValue = true;
                    
                    // Suma z dokładnością do groszy
                    Double suma = (Double.valueOf(record.get("kwota_do_zaplaty"))*100) + Double.valueOf(resultRecord.get("suma_fakturprzelew")) * 100;
                    
                    suma = suma / 100.0;

                    // Locale.ROOT keeps a dot as the decimal separator, so Double.valueOf can
                    // parse the stored sum again when the next matching record arrives.
                    resultRecord.put("suma_fakturprzelew", String.format(Locale.ROOT, "%.2f", suma));
                    
                                        
                    // Tworze zmienna specyfikacja platnosci                    
                    resultRecord.put("specyfikacja_platnosciprzelew35",  resultRecord.get("specyfikacja_platnosciprzelew35") + "_" +
                                                                        record.get("nr_faktury"));
                    
                    // ZMienna do PZów z dodatkowymi informacjami
                    record.put("specyfikacja_platnosci", resultRecord.get("specyfikacja_platnosciprzelew"));
                                        
                    // Stops at the first matching group. Groups can't overlap, because a new one
                    // is created only when none matches.
                    break;
                }
                               
            }
            
            if (!hasTheSameValue)
            {
                // The first record of a group supplies all its descriptive columns. Later records
                // only add to the sum and extend the short specification.
                Map<String, String> resultRecord = new HashMap<String, String>();
                
                resultRecord.put("dostawca_przelew_prz", record.get("nazwa_przelew"));
                resultRecord.put("dostawcaprzelew", record.get("dostawca"));
                resultRecord.put("nipprzelew", record.get("nip"));
                resultRecord.put("swiftprzelew", record.get("swift"));
                resultRecord.put("walutaprzelew", record.get("waluta"));
                resultRecord.put("nr_kontaprzelew", record.get("nr_konta"));
                
                resultRecord.put("pelna_nazwaprzelew", record.get("pelna_nazwa"));
                resultRecord.put("kod_krajuprzelew", record.get("kod_kraju"));
                
                resultRecord.put("specyfikacja_platnosciprzelew35", record.get("kod_dostawcy") + "_" +
                                                                    record.get("nr_faktury"));
                
                resultRecord.put("specyfikacja_platnosciprzelew", record.get("kod_dostawcy")
                                                                    + "_" + sIdProcesu +"_" + specyfikacjaIndex); 


                specyfikacjaIndex++;
                
                // The first amount is stored exactly as given; it is reformatted to two decimals
                // only when a second record joins the group.
                resultRecord.put("suma_fakturprzelew", record.get("kwota_do_zaplaty"));
                
                
                // ZMienna do PZów z dodatkowymi informacjami
                record.put("specyfikacja_platnosci", resultRecord.get("specyfikacja_platnosciprzelew"));
                
                result.add(resultRecord);
            }
            
            // Reset for the next record; without it every later record would skip creating a
            // group.
            hasTheSameValue = false;            
        }
        
        return result;
        
    }
    
    /**
     * Funkcja porównująca rekordy po odpowiednich kolumnach
     */
    public static boolean compareRecordsByIndexes(Map<String, String> firstArg, Map<String, String> secondArg,
                                                  Map<String, String> indexes)
    {
        // Returns true when every listed column matches, and also when the map is empty. A null in
        // the first record throws NullPointerException, while a null in the second only makes the
        // records differ.
        for(String index: indexes.keySet())
        {
            if (!(firstArg.get(index).equals(secondArg.get(indexes.get(index)))))
            {
                return false;
            }
        }
        
        return true;
    }  
    
    
}
