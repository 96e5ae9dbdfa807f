/*
 * Renames user accounts in bulk from the first sheet of an .xls workbook. Every row after the
 * header gives an old and a new login, and each pair goes to UsersManagement.ChangeUserLogin. Old
 * logins whose change returned false are collected and logged as warnings at the end. An
 * IOException while opening or parsing the file is logged and ends the run.
 */
package com.talrarex.util.extension.P0056.PlannedExternalTasks;

import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ChangeUserLoginsFromXLS {

	private static Logger log = Logger.getLogger(ChangeUserLoginsFromXLS.class);

	public static void changeUserLoginsFromXLS(String xlsDir) {
		try {
			log.debug("Rozpoczynam wczytywanie pliku xls z: "+xlsDir);
			FileInputStream file = new FileInputStream(new File(xlsDir));

			HSSFWorkbook workbook = new HSSFWorkbook(file);

			HSSFSheet sheet = workbook.getSheetAt(0);

			Iterator<Row> rowIterator = sheet.iterator();
			log.debug("XLS wczytano pomyślnie.");
			String oldLogin;
			String newLogin;
			
			ArrayList<String> failedLogins = new ArrayList<>();
			ServiceFactory.getUserService();
			UsersManagement um = new UsersManagement();
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				Iterator<Cell> cellIterator = row.cellIterator();
				// The header is recognised by its row index, not by its content, so the sheet must
				// keep its column titles in the first row.
				if(row.getRowNum()==0) {
					log.debug("Nagłówek - pomijam.");
					continue; // just skip the rows if row number is 0
				}
				
				// The first two cells the iterator yields are read as text. A row with fewer than
				// two cells makes next() throw NoSuchElementException, which the IOException
				// handler does not catch.
				oldLogin = cellIterator.next().getStringCellValue();
				newLogin = cellIterator.next().getStringCellValue();
				boolean success = um.ChangeUserLogin(oldLogin, newLogin, "admin");
				if(!success) {
					failedLogins.add(oldLogin);
				}
			}
			
			log.warn("Nieudana zmiana loginu dla następujących użytkowników ");
			for(String login : failedLogins) {
				log.warn(login);
			}

		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}
}
