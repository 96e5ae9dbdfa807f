/*
 * Imports a virtual table from a UTF-8 text stream. The first line holds the table id, name,
 * description and column count, separated by semicolons. The next lines define one column each,
 * and every later non-empty line is a record whose semicolon-separated values map to the columns
 * in order. createTableFromFile saves the table definition first, then loads a RecordHelper for
 * that table id and saves the parsed records, signalling failure with an IOException.
 */
package com.talrarex.util.virtualtables;

import com.talrarex.database.virtualtables.Column;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class TablesImporter {
	
	public static Logger log=Logger.getLogger(TablesImporter.class);
	
	/**
	 * na podstawie pliku stworz nowa tabele wraz z zawartoscia
	 * 
	 * plik musi miec odpowieni format -  patrz export
	 */
	public void createTableFromFile(InputStream is, String userId) throws IOException {
		BufferedReader br 	= new BufferedReader(new InputStreamReader(is,Charset.forName("UTF-8")));
		
		ArrayList<Column> columns =	new ArrayList<Column>();
		
		//wczytaj informacje o tabeli
		VTableHelper vtcd = getVTableHelper(br, columns);
		if(vtcd == null) throw new IOException("problemy z wczytywaniem informacji o tabeli");
		// The definition is saved before any record is read, so a later record failure leaves the
		// saved table definition in place.
		vtcd.save(userId);

		RecordHelper vtr = new RecordHelper(vtcd.getTableId());
		vtr.load();
		
		String result = saveRecords(br, vtr, columns, userId);
		// saveRecords reports through a status string, so its failure text is matched here to turn
		// it into an exception.
		if(result.indexOf("success: false") >= 0) throw new IOException("problemy z zapisaniem rekordow do tabeli o id: "+vtr.getTableId());
	}

	public String saveRecords(BufferedReader br, RecordHelper vtr, ArrayList<Column> columns, String userId) {
		try {
			// All lines are parsed before the first save, so a read error stores no records.
			ArrayList<Record> records = getRecords(br, columns);
			
			for (Record record : records) {
				
		  		vtr.saveRecord(record, userId);
			}

			return "{success: true, msg: PW.t('ok')}";
		} catch (IOException e) {
			String msg = "problemy z zapisaniem rekordu do tabeli o id: "+vtr.getTableId();
			log.error(msg, e);
			return "{success: false, msg: PW.t('problemy_przetwarzania_pliku')}";
		}
	}

	public ArrayList<Record> getRecords(BufferedReader br, ArrayList<Column> columns) throws IOException {
		char separator 				= ';';
		
		ArrayList<Record> result = new ArrayList<Record>(); 
		
		String line;
		int currentRecord				=0;
		while( (line = br.readLine()) != null){
			String tmp 					= new String(line);
			//pusta linijka (moze byc taki efekt konca pliku)
			if(tmp.length() == 0) continue;
			// The record number advances for every non-empty line, including lines rejected below.
			Record record 				= new Record(currentRecord++);


			int currentColumn=0;
			int index;
			// The loop stops one column short so the last column takes the remainder. With three
			// columns, "a;b;c" gives a and b here and c below. "a;b;c;d" exits with "c;d" and a
			// separator still found, so index >= 0 rejects the line.
			while((index = tmp.indexOf(separator)) >= 0 && currentColumn < columns.size() - 1){
				String value 			= tmp.substring(0, index);
				tmp 					= tmp.substring(index+1);
				String columnId 		= columns.get(currentColumn).getId();
				String typeId 			= columns.get(currentColumn).getType().getId();
				currentColumn++;
				record.setValue(columnId, value, typeId);
			}
			// With no columns, size minus one is -1, the loop never runs, and every line is
			// rejected here.
			if(index >= 0 || currentColumn >= columns.size()){
				log.error("za duzo pol wczytalismy z pliku. linijka: "+line);
				continue;
			}
			String value 				= tmp;
			String columnId 		= columns.get(currentColumn).getId();
			String typeId 			= columns.get(currentColumn).getType().getId();
			record.setValue(columnId, value, typeId);
			// With three columns, "a;b" fills two values, so the counts differ and the line is
			// logged and skipped rather than stored.
			if(record.getNumberOfColumns() != columns.size()){
				//moze byc jedno puste pole
				log.error("za mało pol wczytaliśmy z pliku. linijka: "+line);
				
			} else result.add(record);
		}
		return result;
	}

	/**
	 * wczytaj z pliku informacje takie jak:
	 * id,nazwa, opis tabeli + kolumny
	 * 
	 * oraz dodaj je do podanych tutaj argumentów
	 */
	protected VTableHelper getVTableHelper(BufferedReader br, ArrayList<Column> columns) {
		// Filled by getTableData with the id, name and description, in that order.
		String[] tableData = new String[3];

		int numberOfColumns=0;
		try {
			// A non-numeric column count raises NumberFormatException, which this catch does not
			// handle.
			numberOfColumns = getTableData(br.readLine(),tableData);
		} catch (IOException e) {
			log.error("problemy z wczytywaniem informacji o tabeli", e);
			return null;
		}
		String tableId = tableData[0];
		String tableName = tableData[1];
		String tableDesc = tableData[2];
		
		try {
			getColumnsData(br, tableId, columns, numberOfColumns);
		} catch (IOException e) {
			log.error("problemy z wczytywaniem informacji o kolumnach.", e);
			return null;
		}

		VTableHelper vtcd = new VTableHelper(tableId);
		vtcd.setName(tableName);
		vtcd.setDesc(tableDesc);
		for(Column column:columns){
			vtcd.addColumn(column);
		}
		return vtcd;
	}
	
	/**
	 * For the header "t1;Name;Desc;4", the three cuts yield t1, Name and Desc, and the remainder
	 * "4" is returned as the column count. Any semicolon after the third stays in the remainder
	 * and makes parseInt fail.
	 */
	protected int getTableData(String line, String[] tableData) throws IOException {
		if(line == null) throw new IOException("pusty plik");
		String tmp 			= new String(line);
		
		for(int i=0;i<3;i++){
			int j = tmp.indexOf(";");
			if(j < 0) throw new IOException("niepoprawny naglowek tabeli: "+line);
			tableData[i] 		= tmp.substring(0,j);
			tmp 				= tmp.substring(j+1);
		}
		
		return Integer.parseInt(tmp);
	}
	
	protected void getColumnsData(BufferedReader br, String tableId, ArrayList<Column> columns, int numberOfColumns) throws IOException {
		for(int i=0;i<numberOfColumns;i++){
			String tmp   = br.readLine();
			// The order of these lines fixes which field of each data line goes to which column.
			columns.add(new Column(tableId, tmp));
		}
	}
}
