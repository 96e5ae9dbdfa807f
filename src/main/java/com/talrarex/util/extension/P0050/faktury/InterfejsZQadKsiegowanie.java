/*
 * Reads decree files from a directory and feeds them into the workflow activities waiting for
 * them. loadDekert lists the directory, which also resets the shared static filesToRemove list. It
 * then fetches open activities of definition oczekiwanie_na_ksiegowa and pairs each with the first
 * file whose name starts with the activity's identyfikator. For each pair it parses the semicolon
 * file, sets or appends the decree columns in the activity context, sets the invoice status and
 * advances the activity with decision zaksiegowano. Only files whose activity was advanced are
 * deleted at the end; files that failed remain in the directory.
 */
package com.talrarex.util.extension.P0050.faktury;

import au.com.bytecode.opencsv.CSVReader;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class InterfejsZQadKsiegowanie {
	
	private static Logger log = Logger.getLogger(InterfejsZQadKsiegowanie.class);
	
	/**
	 * Filled during processing and read by deleteAddFiles; getQadFiles must run first because it
	 * creates the list.
	 */
	private static List<File> filesToRemove;
	
	public static void loadDekert(String sDirPath){
		try {
			
			//Pobierz wszystkie pliki z katalogu- listę
			File[] qadFiles = getQadFiles(sDirPath);
			//Pobierz wszystkie aktywności 
			List<Activity> waitActivities =	getWaitActivities();
			//Porówaj listę plików ze zleceniami
			rewriteQadDataAndSendToBooking(qadFiles,waitActivities);
			//Usuń pobrane pliki
			deleteAddFiles();
			
		} catch (Exception ex) {
			// Errors from one file are caught per file below, so this catch only sees failures of
			// listing, lookup or deletion, for example listFiles returning null for a missing
			// directory once an activity needs a file.
			log.error("Nie powiodło się wczytywanie danych z QAD "+ex.getMessage(),ex);
		}		
	}
	
	private static void rewriteQadDataAndSendToBooking(File[] qadFiles, List<Activity> activities){
		for(Activity activity : activities){
			File fileForActivity = getFileByActivity(qadFiles, activity);
			if(fileForActivity!=null){
				rewriteQadDataAndSendToBooking(fileForActivity, activity);
			}
		}
	}
	
	/**
	 * Pobiera dane z QAD i zapisuje w mapie danych procesowych/aktywności 
	 * 
	 * @param qadFile
	 * @param activity
	 */
	private static void rewriteQadDataAndSendToBooking(File qadFile, Activity activity){
		CSVReader csvReader = null;
		String[] csvRow = null;
		
		try{
			List<String> lKonto = new ArrayList<String>();
			List<String> lSubKonto = new ArrayList<String>();
			List<String> lMpk = new ArrayList<String>();
			List<String> lProjekt = new ArrayList<String>();
			List<String> lKwota = new ArrayList<String>();
			
			//Odczytaj plik
			csvReader = new CSVReader(new FileReader(qadFile),';','"');
			// Each row must have at least seven fields; columns 2 to 6 become account, subaccount,
			// cost centre, project and amount. A shorter row throws, the activity is left
			// untouched and the file is kept. Decimal commas turn into dots, so 12,50 is stored as
			// 12.50.
			while ((csvRow = csvReader.readNext()) != null) {
				lKonto.add(csvRow[2]);
				lSubKonto.add(csvRow[3]);
				lMpk.add(csvRow[4]);
				lProjekt.add(csvRow[5]);
				String sKwota = csvRow[6];
				sKwota = sKwota.replace(",", ".");
				lKwota.add(sKwota);
			}
			//Zapisz w aktywności
			ActivityService activityService = ServiceFactory.getActivityService();
			String sProcessId = activity.getProcessId();
			String sActivityId = activity.getActivityId();
			Map<String, Object> mProcessMap = activityService.getActivityContext(sProcessId, sActivityId);
			
			// The decree has rows where it has accounts; a column left empty in a row keeps its place.
			String sKonto = (String) mProcessMap.get("konto");
			// An empty or missing konto means the decree has no rows yet, so the file values
			// replace each column; otherwise they are appended after the existing ones.
			boolean bHasRows = sKonto != null && !sKonto.isEmpty();
			setDecreeColumn(mProcessMap,"konto",lKonto,bHasRows);
			setDecreeColumn(mProcessMap,"subkonto",lSubKonto,bHasRows);
			setDecreeColumn(mProcessMap,"mpk",lMpk,bHasRows);
			setDecreeColumn(mProcessMap,"projekt",lProjekt,bHasRows);
			setDecreeColumn(mProcessMap,"kwota_netto_w_walucie_dekret",lKwota,bHasRows);
			
			//Ustaw status
			mProcessMap.put("status_faktury", "w weryfikacji księgowej");
			
			// The context is saved before advancing, so the next activity sees the decree and
			// status.
			activityService.setActivityContext(sProcessId, sActivityId, mProcessMap);
			
			List<Activity> sendToNextActivity = new ArrayList<Activity>();
			sendToNextActivity.add(activity);
			//wyślij do następnego zadania
			P0050Tools.sendToNextActivity(sendToNextActivity, "zaksiegowano");
			// Added only after sending succeeded, so a failure anywhere above keeps the file on
			// disk.
			filesToRemove.add(qadFile);
		}catch(Exception ex){
			log.error("Nie powiodło się wczytanie "+ex.getMessage(),ex);
		}finally{
			if(csvReader!=null){
				try{
					csvReader.close();
				}catch(IOException e){
					log.error("Nie powiodło się zamknięcie pliku "+e.getMessage(),e);
				}
			}
		}
		
	}
	
	/**
	 * With bHasRows false the column becomes the converted file list; with true it becomes the
	 * current value, or "" when null, then a semicolon, then the converted list.
	 */
	private static void setDecreeColumn(Map<String, Object> mProcessMap, String id, List<String> fileValue, boolean bHasRows){
		String sFileValue = P0050Tools.convertToMPMList(fileValue);
		String currentValue = (String) mProcessMap.get(id);
		String newValue = !bHasRows ? sFileValue : (currentValue == null ? "" : currentValue)+";"+sFileValue;
		mProcessMap.put(id, newValue);
	}
	
	/**
	 * Na podstawie nazwy plików przypisuje plik to aktywności o danym 'identyfikatorze'
	 * 
	 * @param qadFiles
	 * @param activity
	 * @return
	 */
	private static File getFileByActivity(File[] qadFiles, Activity activity){
		File result = null;
		ActivityService activityService = ServiceFactory.getActivityService();
		Map<String, Object> mActivityContext = activityService.getActivityContext(activity.getProcessId(), activity.getActivityId());
		String sId = (String) mActivityContext.get("identyfikator");
		
		for(File qadFile : qadFiles){
			// indexOf equal to 0 means the file name starts with the identifier; the first such
			// file in listFiles order wins, and that order is not specified by File.listFiles.
			if(qadFile.getName().indexOf(sId)==0){
				result = qadFile;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Pobiera wszystkie aktywności o określonym activityId
	 * 
	 */
	private static List<Activity> getWaitActivities(){
		return P0050Tools.findOpenActivityByActivityDefId("oczekiwanie_na_ksiegowa");
	}
	
	/**
	 * Pobiera wszystkie pliki z katalogu
	 * 
	 * 
	 * @param sDirPath
	 */
	private static File[] getQadFiles(String sDirPath){
		
		filesToRemove = new ArrayList<File>();
		File dir = new File(sDirPath);
		return dir.listFiles();
	}
	
	private static void deleteAddFiles(){
		for(File file : filesToRemove){
			// A failed delete is logged and the loop goes on with the remaining files.
			if(file.delete()){
		    	log.debug(file.getName() + " is deleted!");
		    }else{
		    	log.error("Delete operation is failed.");
		    }
		}
	}
}
