/*
 * Reads one accounting document's supplier and invoice data from a database into the workflow's
 * output parameters. Each execute overload gets connection settings from DBInterface and loads the
 * SQL text from Shark properties. It substitutes the library, company and division into that text,
 * and bindQueryParameters turns the named placeholders into JDBC '?' markers. It then runs the
 * query and copies each row's columns into the outputs, so later rows overwrite earlier ones. The
 * overload taking i_movexid also chooses the query per dnsname, binds a second value, maps
 * supplier names through ReplaceMovexFonts, and returns the document number and payment method.
 */
package com.talrarex.util.extension.P0010;

import com.talrarex.util.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Holds only static entry points, and the logger is the only shared state, so calls need no
 * instance and no set-up order.
 */
public class P0010GetMovexData {
	public static Logger log = Logger.getLogger(P0010GetMovexData.class);
	/**
	 * Fills invoice outputs for the document in io_Numer_dowodu, binding it and i_movexid as query
	 * parameters; any failure is logged and rethrown as a plain Exception that keeps only the
	 * message.
	 */
	public static void execute(AppParameter i_Company, 
			AppParameter i_Division, 
			AppParameter i_Library, 
			AppParameter io_Numer_dowodu, 
			AppParameter o_Dostawca_ID, 
			AppParameter o_Dostawca, 
			AppParameter o_Nip,
			AppParameter o_Kwota_netto,
			AppParameter o_Kwota_brutto,
			AppParameter o_Vat,
			AppParameter o_Waluta,
			AppParameter o_Kurs_waluty,
			AppParameter o_Numer_faktury,
			AppParameter o_Data_faktury,
			AppParameter o_DataKsiegowania,
			AppParameter o_Data_wplywu,
			AppParameter o_Kwota_netto_PLN,
			AppParameter o_Vat_PLN,
			AppParameter o_Kwota_brutto_PLN,
			AppParameter o_Termin_zaplaty,
			AppParameter i_movexid,
			AppParameter o_metoda_platnosci) throws Exception
	{
	   String Cono ;
	   String Divi;
	   String bibl;
	   
	    log.debug("*************P0010GetMovexData.execute( )****************************");
		try{
			Cono = (String) i_Company.the_value;
			Divi = (String) i_Division.the_value;
			bibl = (String) i_Library.the_value;
			// These values remain the outputs only when the query yields no row, since every row
			// read below overwrites all four.
			o_Numer_faktury.the_value = "test";
			o_Kwota_netto.the_value = 1230.0;
			o_Kwota_brutto.the_value = 1000.0;
			o_Dostawca_ID.the_value = "70435";
			
			DBInterface dbi = new DBInterface();
			HashMap<String,String> hmConnectionParams = dbi.getMovexConnectionData(Cono, Divi, bibl);

			//Tworzymy zapytanie na TO
			log.debug("Read query:");
			// A query keyed by the connection's dnsname wins; for dnsname X the key is
			// P0010.Zapytanie.X, and if that property is empty or absent the generic
			// P0010.Zapytanie is used.
			String sQuery = Shark.getInstance().getProperties().getProperty("P0010.Zapytanie."+hmConnectionParams.get("dnsname"));
			if(StringUtils.isEmpty(sQuery)){
				sQuery = Shark.getInstance().getProperties().getProperty("P0010.Zapytanie");
			}
			log.debug("query:" + sQuery);
			// Strips every double quote from the configured text, so a property value wrapped in
			// quotes still yields bare SQL.
			sQuery = sQuery.replaceAll ("[\"]", "");
			log.debug("query2:" + sQuery);
			//Zamieniamy ciag zapytania z konfiguracji na aktualny
			String sNrMovex = (String)io_Numer_dowodu.the_value;
			String sMovexId = (String)i_movexid.the_value;
			
			log.debug("Zamieniam zapytanie: " + sQuery);
			
			// Library, company and division go straight into the SQL text before preparation,
			// unlike the two values bound as parameters below.
			sQuery = sQuery.replaceAll("(\\$\\(BIBL\\))", bibl);
			sQuery = sQuery.replaceAll("(\\$\\(cono\\))", Cono);
			sQuery = sQuery.replaceAll("(\\$\\(Divi\\))", Divi);
			// Keys must match the placeholder names in the configured query, e.g.
			// $(numer_dziennika); the parameter order comes from where they occur in the query,
			// not from this map.
			Map<String,String> hmQueryValues = new LinkedHashMap<String,String>();
			hmQueryValues.put("numer_dziennika", sNrMovex);
			hmQueryValues.put("userNumber", sMovexId);
			List<String> lQueryParams = new ArrayList<String>();
			sQuery = bindQueryParameters(sQuery, hmQueryValues, lQueryParams);
			
			log.debug("Querry: " + sQuery);
			
			Connection con = null; 
			String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver"; 
			// Loads the driver class by name before connecting; if it cannot be found, the outer
			// catch wraps the error.
			Class.forName(DRIVER_NAME); //Wczytujemy klase sterownika 
			try { 
				con = DBInterface.getDatabaseConnection(hmConnectionParams);
				// With a closed connection the query is skipped and the outputs keep their current
				// values, without an error.
				if (!con.isClosed())//Nawiazujemy polaczenie 					
				{
					PreparedStatement st = null;
					st = con.prepareStatement(sQuery);
					// JDBC indices start at 1, so list entry i fills marker i+1; every value is
					// bound as a string, null included.
					for (int i = 0; i < lQueryParams.size(); i++) {
						st.setString(i + 1, lQueryParams.get(i));
					}
					ResultSet rs = null;
					log.debug("Querry: " + sQuery);
					rs = st.executeQuery();
					log.debug("Querry completed");
				
					//Wypelniamy zmienne danymi z rekordu
					while(rs.next() ){					
						o_Dostawca_ID.the_value=rs.getString("NrDostawcy");
						if (o_Dostawca_ID.the_value!=null){
							o_Dostawca_ID.the_value = ((String)o_Dostawca_ID.the_value).trim();
						}
						String sDostawca = rs.getString("NazwaDostawcy");
						//podmiana liter silnika Unicode na liter polskich, bo XPDL nie odczyta liter Unicode
						if (sDostawca != null) {
							// Only non-null names are converted, because ReplaceMovexFonts walks
							// the string character by character.
							sDostawca = ReplaceMovexFonts(sDostawca);
						}
						o_Dostawca.the_value = sDostawca;	
						
						if (o_Dostawca.the_value!=null){
							o_Dostawca.the_value = ((String)o_Dostawca.the_value).trim();
						}
						
						
						o_Nip.the_value = rs.getString("NIP");						
						if (o_Nip.the_value!=null){
							o_Nip.the_value = ((String)o_Nip.the_value).trim();
						}
						
						o_Numer_faktury.the_value =  rs.getString("NrFaktury");
						
						if (o_Numer_faktury.the_value!=null){
							o_Numer_faktury.the_value = ((String)o_Numer_faktury.the_value).trim();
						}						

						float fKwotaBruttoTemp = 0;						
						double dKwotaBruttoTemp = 0;
						
						
						try{
							log.debug("Try read d1KwotaBruttoTemp");
							// If reading the column as double throws, it is re-read as float and
							// widened, so either column type gives a value.
							dKwotaBruttoTemp = rs.getDouble("Kwotabrutto_waluta");
							log.debug("P0010GetDataFromM3 d1KwotaBruttoTemp:"+dKwotaBruttoTemp);
						}catch(Exception e){
							fKwotaBruttoTemp = rs.getFloat("Kwotabrutto_waluta");
							log.debug("P0010GetDataFromM3 fKwotaBruttoTemp:"+fKwotaBruttoTemp);
							dKwotaBruttoTemp = fKwotaBruttoTemp;
						}
						
						// Source amounts carry the opposite sign; zero is skipped so gross stays
						// 0.0, e.g. a column value of -1230 becomes 1230.
						if(dKwotaBruttoTemp != 0){
							dKwotaBruttoTemp = dKwotaBruttoTemp * -1;
						}
						o_Kwota_brutto.the_value = dKwotaBruttoTemp;

						
						o_Waluta.the_value = rs.getString("Waluta");
						double dKursWaluty = rs.getDouble("Kurs_waluty");
						o_Kurs_waluty.the_value = dKursWaluty;
						
						log.debug("Try read kwotaVAT.");
						double dTempVAT = rs.getDouble("kwotaVAT");

						log.debug("P0010GetDataFromM3 dTempVAT:"+dTempVAT);
						
						// VAT is negated without a zero check, so a zero column gives -0.0 here.
						dTempVAT = dTempVAT * -1;	
						o_Vat.the_value = dTempVAT;	
						double dKwotaNetto = 0;
						if(o_Kwota_netto != null){
							// Net is derived after both signs are flipped, e.g. gross column -1230
							// and VAT column -230 give gross 1230, VAT 230 and net 1000.
							dKwotaNetto = dKwotaBruttoTemp - dTempVAT;
							o_Kwota_netto.the_value = dKwotaNetto;
							log.debug("P0010GetDataFromM3 o_kwotaNetto:"+o_Kwota_netto.the_value);
						}
						// All three home-currency amounts scale by the same rate, e.g. rate 4.0
						// turns 1000/230/1230 into 4000/920/4920; net stays 0 when o_Kwota_netto
						// is absent.
						o_Kwota_netto_PLN.the_value = dKursWaluty * dKwotaNetto; 
						o_Vat_PLN.the_value = dKursWaluty *  dTempVAT;
						o_Kwota_brutto_PLN.the_value = dKursWaluty *  dKwotaBruttoTemp;
						
						String sDataFaktury = rs.getString("Data_Faktury");
						// Only an exactly eight-character yyyyMMdd string is reformatted to
						// yyyy-MM-dd; null, blank or other lengths pass through unchanged.
						if(StringUtils.isNotBlank(sDataFaktury) && sDataFaktury.length()==8){
							sDataFaktury = sDataFaktury.substring(0, 4)+"-"+sDataFaktury.substring(4, 6)+"-"+sDataFaktury.substring(6, 8);
						}
						o_Data_faktury.the_value = sDataFaktury;
						
						String sDataWplywu = rs.getString("Data_wplywu");
						// Only this date is trimmed first, so a padded eight-digit value here
						// still gets reformatted, while padded values in the other date columns
						// are left as they are.
						if (sDataWplywu != null) {
							sDataWplywu = sDataWplywu.trim();
						}
						if(StringUtils.isNotBlank(sDataWplywu) && sDataWplywu.length()==8){
							sDataWplywu = sDataWplywu.substring(0, 4)+"-"+sDataWplywu.substring(4, 6)+"-"+sDataWplywu.substring(6, 8);
						}
						o_Data_wplywu.the_value = sDataWplywu;

						String sDataKsiegowa = rs.getString("DataKsiegowa");
						if(StringUtils.isNotBlank(sDataKsiegowa) && sDataKsiegowa.length()==8){
							sDataKsiegowa = sDataKsiegowa.substring(0, 4)+"-"+sDataKsiegowa.substring(4, 6)+"-"+sDataKsiegowa.substring(6, 8);
						}

						o_DataKsiegowania.the_value = sDataKsiegowa;
						
						String sTerminZaplaty = rs.getString("Termin_zaplaty");
						if(StringUtils.isNotBlank(sTerminZaplaty) && sTerminZaplaty.length()==8){
							sTerminZaplaty = sTerminZaplaty.substring(0, 4)+"-"+sTerminZaplaty.substring(4, 6)+"-"+sTerminZaplaty.substring(6, 8);
						}
						o_Termin_zaplaty.the_value = sTerminZaplaty;
						
						// The in-out document number is replaced by the row's own value, so
						// callers see what the database returned.
						sNrMovex = rs.getString("NumerDowodu");
						log.debug("numer_dowodu:"+sNrMovex);
						io_Numer_dowodu.the_value = sNrMovex;
						
						String sMetoda_platnosci = rs.getString("MetodaPlatnosci");
						log.debug("o_metoda_platnosci:"+sMetoda_platnosci);
						o_metoda_platnosci.the_value = sMetoda_platnosci;
						

						log.debug("P0010GetMovexData Find new row:"
								+o_Dostawca_ID.the_value +" , "
								+o_Dostawca.the_value +" , "
								+o_Nip.the_value +" , "
								+io_Numer_dowodu.the_value +" , "
								+o_Numer_faktury.the_value +" , "
								+o_Kwota_brutto.the_value +" , "
								+o_Waluta.the_value +" , "
								+o_Kurs_waluty.the_value +" , "
								+o_Vat.the_value +" , "
								+o_Data_faktury.the_value +" , "
								+o_Data_wplywu.the_value +" , "
								+o_DataKsiegowania.the_value
								);
					}
					log.debug("End Querry");
					// The result set and statement are closed here; the connection is released in
					// the finally block.
					if(rs!=null){ 
						rs.close();
					}
					if(st!=null){
						st.close();
					}
				}
			} 
			catch (Exception e) { 
				log.error("Exception: "+e.getMessage(), e);
				// Rethrown unchanged so the outer catch adds the procedure prefix exactly once.
				throw e;
			} finally { 
				try { 
					// Runs whether or not the query failed; a SQLException from disconnecting
					// replaces any pending exception and then gets wrapped again by the outer
					// catch.
					if (con != null) DBInterface.disconnect(con); 
				} catch (SQLException e) { 
					log.debug("P0010GetMovexData - Problems while executing procedure"); 
					throw new Exception("P0010GetMovexData - Problems while executing procedure:"+e.getMessage()); 
				} 
			} 
		
			log.debug("P0010GetMovexData ended");

		 
		}catch(Exception e){ 
			log.error("P0010GetMovexData - Problems while executing procedure:"+e.getMessage(), e);
			// Only the message goes to the caller; the stack trace survives only in the log line
			// above.
			throw new Exception("P0010GetMovexData - Problems while executing procedure:"+e.getMessage());
		}
	}
	
	/**
	 * Same flow as the other overload, but it always uses the generic P0010.Zapytanie query, binds
	 * only the document number, skips name conversion and leaves the document number and payment
	 * method as they are.
	 */
	public static void execute(AppParameter i_Company, 
			AppParameter i_Division, 
			AppParameter i_Library, 
			AppParameter io_Numer_dowodu, 
			AppParameter o_Dostawca_ID, 
			AppParameter o_Dostawca, 
			AppParameter o_Nip,
			AppParameter o_Kwota_netto,
			AppParameter o_Kwota_brutto,
			AppParameter o_Vat,
			AppParameter o_Waluta,
			AppParameter o_Kurs_waluty,
			AppParameter o_Numer_faktury,
			AppParameter o_Data_faktury,
			AppParameter o_DataKsiegowania,
			AppParameter o_Data_wplywu,
			AppParameter o_Kwota_netto_PLN,
			AppParameter o_Vat_PLN,
			AppParameter o_Kwota_brutto_PLN,
			AppParameter o_Termin_zaplaty) throws Exception
	{
	   String Cono ;
	   String Divi;
	   String bibl;
	   
	    log.debug("*************P0010GetMovexData.execute( )****************************");
		try{
			Cono = (String) i_Company.the_value;
			Divi = (String) i_Division.the_value;
			bibl = (String) i_Library.the_value;
			String sNrMovex = (String)io_Numer_dowodu.the_value;
			
			DBInterface dbi = new DBInterface();
			HashMap<String,String> hmConnectionParams = dbi.getMovexConnectionData(Cono, Divi, bibl);

			//Tworzymy zapytanie na TO
			log.debug("Read query:");
			// Unlike the other overload there is no dnsname-specific lookup, so a missing property
			// gives a NullPointerException at the next replaceAll, which the outer catch wraps.
			String sQuery = Shark.getInstance().getProperties().getProperty("P0010.Zapytanie");
			log.debug("query:" + sQuery);
			sQuery = sQuery.replaceAll ("[\"]", "");
			log.debug("query2:" + sQuery);
			//Zamieniamy ciag zapytania z konfiguracji na aktualny
			
			log.debug("Zamieniam zapytanie: " + sQuery);
			
			sQuery = sQuery.replaceAll("(\\$\\(BIBL\\))", bibl);
			sQuery = sQuery.replaceAll("(\\$\\(cono\\))", Cono);
			sQuery = sQuery.replaceAll("(\\$\\(Divi\\))", Divi);
			Map<String,String> hmQueryValues = new LinkedHashMap<String,String>();
			hmQueryValues.put("numer_dziennika", sNrMovex);
			List<String> lQueryParams = new ArrayList<String>();
			// Only $(numer_dziennika) is recognised here, so any other $(...) text stays in the
			// SQL unchanged.
			sQuery = bindQueryParameters(sQuery, hmQueryValues, lQueryParams);
			
			log.debug("             Querry: " + sQuery);
			
			Connection con = null; 
			String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver"; 
			Class.forName(DRIVER_NAME); //Wczytujemy klase sterownika 
			try { 
				con = DBInterface.getDatabaseConnection(hmConnectionParams);
				if (!con.isClosed())//Nawiazujemy polaczenie 					
				{
					
					PreparedStatement st = null;
					st = con.prepareStatement(sQuery);
					for (int i = 0; i < lQueryParams.size(); i++) {
						st.setString(i + 1, lQueryParams.get(i));
					}
					ResultSet rs = null;
					log.debug("Querry: " + sQuery);
					rs = st.executeQuery();
					log.debug("Querry completed");
				
					//Wypelniamy zmienne danymi z rekordu
					while(rs.next() ){					
						o_Dostawca_ID.the_value=rs.getString("NrDostawcy");
						if (o_Dostawca_ID.the_value!=null){
							o_Dostawca_ID.the_value = ((String)o_Dostawca_ID.the_value).trim();
						}
						
						// The supplier name is stored raw apart from trimming.
						o_Dostawca.the_value = rs.getString("NazwaDostawcy");
						if (o_Dostawca.the_value!=null){
							o_Dostawca.the_value = ((String)o_Dostawca.the_value).trim();
						}
						
						
						o_Nip.the_value = rs.getString("NIP");						
						if (o_Nip.the_value!=null){
							o_Nip.the_value = ((String)o_Nip.the_value).trim();
						}
						
						o_Numer_faktury.the_value =  rs.getString("NrFaktury");
						
						if (o_Numer_faktury.the_value!=null){
							o_Numer_faktury.the_value = ((String)o_Numer_faktury.the_value).trim();
						}						

						float fKwotaBruttoTemp = 0;						
						double dKwotaBruttoTemp = 0;
						
						
						try{
							log.debug("Try read d1KwotaBruttoTemp");
							dKwotaBruttoTemp = rs.getDouble("Kwotabrutto_waluta");
							log.debug("P0010GetDataFromM3 d1KwotaBruttoTemp:"+dKwotaBruttoTemp);
						}catch(Exception e){
							fKwotaBruttoTemp = rs.getFloat("Kwotabrutto_waluta");
							log.debug("P0010GetDataFromM3 fKwotaBruttoTemp:"+fKwotaBruttoTemp);
							dKwotaBruttoTemp = fKwotaBruttoTemp;
						}
						
						if(dKwotaBruttoTemp != 0){
							dKwotaBruttoTemp = dKwotaBruttoTemp * -1;
						}
						o_Kwota_brutto.the_value = dKwotaBruttoTemp;

						
						o_Waluta.the_value = rs.getString("Waluta");
						double dKursWaluty = rs.getDouble("Kurs_waluty");
						o_Kurs_waluty.the_value = dKursWaluty;
						
						double dTempVAT = rs.getDouble("kwotaVAT");
						
						dTempVAT = dTempVAT * -1;	
						o_Vat.the_value = dTempVAT;	
						double dKwotaNetto = 0;
						if(o_Kwota_netto != null){
							dKwotaNetto = dKwotaBruttoTemp - dTempVAT;
							o_Kwota_netto.the_value = dKwotaNetto;
							log.debug("P0010GetDataFromM3 o_kwotaNetto:"+o_Kwota_netto.the_value);
						}
						o_Kwota_netto_PLN.the_value = dKursWaluty * dKwotaNetto; 
						o_Vat_PLN.the_value = dKursWaluty *  dTempVAT;
						o_Kwota_brutto_PLN.the_value = dKursWaluty *  dKwotaBruttoTemp;
						
						String sDataFaktury = rs.getString("Data_Faktury");
						if(StringUtils.isNotBlank(sDataFaktury) && sDataFaktury.length()==8){
							sDataFaktury = sDataFaktury.substring(0, 4)+"-"+sDataFaktury.substring(4, 6)+"-"+sDataFaktury.substring(6, 8);
						}
						o_Data_faktury.the_value = sDataFaktury;
						
						String sDataWplywu = rs.getString("Data_wplywu");
						if (sDataWplywu != null) {
							sDataWplywu = sDataWplywu.trim();
						}
						if(StringUtils.isNotBlank(sDataWplywu) && sDataWplywu.length()==8){
							sDataWplywu = sDataWplywu.substring(0, 4)+"-"+sDataWplywu.substring(4, 6)+"-"+sDataWplywu.substring(6, 8);
						}
						o_Data_wplywu.the_value = sDataWplywu;

						String sDataKsiegowa = rs.getString("DataKsiegowa");
						if(StringUtils.isNotBlank(sDataKsiegowa) && sDataKsiegowa.length()==8){
							sDataKsiegowa = sDataKsiegowa.substring(0, 4)+"-"+sDataKsiegowa.substring(4, 6)+"-"+sDataKsiegowa.substring(6, 8);
						}
						o_DataKsiegowania.the_value = sDataKsiegowa;
						
						String sTerminZaplaty = rs.getString("Termin_zaplaty");
						if(StringUtils.isNotBlank(sTerminZaplaty) && sTerminZaplaty.length()==8){
							sTerminZaplaty = sTerminZaplaty.substring(0, 4)+"-"+sTerminZaplaty.substring(4, 6)+"-"+sTerminZaplaty.substring(6, 8);
						}
						o_Termin_zaplaty.the_value = sTerminZaplaty;

						log.debug("P0010GetMovexData Find new row:"
								+o_Dostawca_ID.the_value +" , "
								+o_Dostawca.the_value +" , "
								+o_Nip.the_value +" , "
								+o_Numer_faktury.the_value +" , "
								+o_Kwota_brutto.the_value +" , "
								+o_Waluta.the_value +" , "
								+o_Kurs_waluty.the_value +" , "
								+o_Vat.the_value +" , "
								+o_Data_faktury.the_value +" , "
								+o_Data_wplywu.the_value +" , "
								+o_DataKsiegowania.the_value
								);
					}
					log.debug("End Querry");
					if(rs!=null){ 
						rs.close();
					}
					if(st!=null){
						st.close();
					}
				}
			} 
			catch (Exception e) { 
				log.error("Exception: "+e.getMessage(), e);
				throw e;
			} finally { 
				try { 
					if (con != null) DBInterface.disconnect(con); 
				} catch (SQLException e) { 
					log.debug("P0010GetMovexData - Problems while executing procedure"); 
					throw new Exception("P0010GetMovexData - Problems while executing procedure:"+e.getMessage()); 
				} 
			} 
		
			log.debug("P0010GetMovexData ended");

		 
		} catch(Exception e){ 
			log.error("P0010GetMovexData - Problems while executing procedure:"+e.getMessage(), e);
			throw new Exception("P0010GetMovexData - Problems while executing procedure:"+e.getMessage());
		}

	}
	
	/**
	 * Both properties are comma-separated lists read as parallel arrays: MovexFonts holds decimal
	 * code points and PolishFonts the replacement at the same index, so PolishFonts needs at least
	 * as many entries as MovexFonts. The result is then passed through Tools.decodeJavaUTF8String.
	 */
	public static String ReplaceMovexFonts(String sInputString){
		log.info("ReplaceMovexFonts:"+sInputString);
		
		String sPolishFonts = Shark.getInstance().getProperties().getProperty("P0010.PolishFonts");
		String sMovexFonts = Shark.getInstance().getProperties().getProperty("P0010.MovexFonts");
		
		log.debug("sPolishFonts:"+sPolishFonts);
		log.debug("sMovexFonts:"+sMovexFonts);
		
		// Every MovexFonts entry must parse as an integer, or new Integer below throws
		// NumberFormatException.
		String[] asPolishFonts = sPolishFonts.split("(,)");
		String[] asMovexFonts = sMovexFonts.split("(,)");
		
		//Przepisuje wszystkie znaki z konfiguracji
		for(int i = 0; i < sInputString.length(); i++)
		{
			char c = sInputString.charAt(i);
			String sMovexChar = c+"";
			int iUnicodChar = sInputString.codePointAt(i);
			
			
			log.debug("c:"+i+":"+c+":"+iUnicodChar);
			
			
			for(int j = 0; j < asMovexFonts.length; j++){
				int iMovexChar = new Integer(asMovexFonts[j]);
				
				
				// On a match, every occurrence of that character in the whole string is replaced,
				// e.g. with MovexFonts 300 and PolishFonts a, each code point 300 becomes /a.
				if(iUnicodChar == iMovexChar){
					String sPolishCode = "/"+asPolishFonts[j];
					sInputString = sInputString.replaceAll(sMovexChar, sPolishCode);
					log.info("ReplaceMovexFonts out:"+sInputString);
				}
				
			}//end for
		}//end for
		
		log.info("ReplaceMovexFonts out: "+sInputString);
		
		sInputString	= Tools.decodeJavaUTF8String(sInputString);
		
		log.info("ReplaceMovexFonts out: "+sInputString);
		return sInputString;
	}
	
	/**
	 * Turns each $(name) for a name in hmValues into a JDBC marker and appends that name's value
	 * to lParams in order of occurrence. For example, a = '$(numer_dziennika)' AND b =
	 * $(userNumber) with values 123 and U1 becomes a = ? AND b = ?, with lParams [123, U1]; a
	 * repeated placeholder adds its value again.
	 */
	private static String bindQueryParameters(String sQuery, Map<String,String> hmValues, List<String> lParams){
		StringBuilder sbNames = new StringBuilder();
		for (String sName : hmValues.keySet()) {
			if (sbNames.length() > 0) {
				sbNames.append('|');
			}
			// Names are quoted so any regex characters in a key match literally.
			sbNames.append(Pattern.quote(sName));
		}
		// The quoted form is tried first, so surrounding single quotes are consumed with the
		// placeholder rather than left around the '?' marker.
		Matcher m = Pattern.compile("'\\$\\((" + sbNames + ")\\)'|\\$\\((" + sbNames + ")\\)").matcher(sQuery);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Group 1 is set for the quoted alternative and group 2 for the bare one; exactly one
			// of them matched.
			String sName = m.group(1) != null ? m.group(1) : m.group(2);
			lParams.add(hmValues.get(sName));
			m.appendReplacement(sb, "?");
		}
		// Copies the text after the last match, so a query without placeholders comes back
		// unchanged and lParams stays empty.
		m.appendTail(sb);
		return sb.toString();
	}
	

}
