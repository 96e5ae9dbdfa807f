/*
 * Marks purchase invoices as settled by setting their 'Faktura rozliczona' index column to 'Tak',
 * filtered by worker code, company and a 'Data PK' date condition. changeInvoiceStatus first finds
 * the id of the 'Faktury zakupu' document class, which names the index table, then reads the ids
 * of the four index columns it needs. It then builds one SELECT from the arguments, with "*"
 * meaning no filter, and updates each returned row one by one. All database calls share the single
 * connection opened at the start, which is closed at the end whatever happens.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur.plannedTask;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class PlannedTask {
	
	/**
	 * Loggers here use the PlannedTask category; UpdateOrderShippingInMySql also logs under this
	 * class.
	 */
	public static Logger log = Logger.getLogger(PlannedTask.class);
	
	/*Metoda, która wykonywana będzie przez uruchomione zaplanowane zadanie*/
	public static void changeInvoiceStatus(String workerCode, String feCompany, String datePK1, String datePK2) throws NamingException, SQLException{
		
		Connection connection = null;
		try{
			
			// Every helper call below uses this one connection, and the finally block closes it.
			connection = DBManagement.ConnectToDB();
			
			
			log.debug("Rozpoczynam wykonanie zadania zaplanowanego");
			
			String queryPM_IDX ="SELECT  id FROM pm_docclasses WHERE docclassname='Faktury zakupu'";
			ArrayList<HashMap<String,String>> pm_idx_RESULT = new ArrayList<HashMap<String,String>>();
			// Only the first row is used. If no class has this name, get(0) throws and the catch
			// below logs it.
			pm_idx_RESULT = executeQuery(connection, queryPM_IDX);
			// The class id is appended to a fixed prefix. For example, id 5 gives the index table
			// pm_idx0005.
			String sIndeciesClass = "pm_idx000"+pm_idx_RESULT.get(0).get("id");
			String queryPMINDECIES = 
					"SELECT  id, indexname FROM pm_indecies WHERE indexname='Kod pracownika' AND " +
					"docclassid="+"@docid@"+" UNION "+
					"SELECT  id, indexname FROM pm_indecies WHERE indexname='Spółka' AND " +
					"docclassid="+"@docid@"+" UNION "+
					"SELECT  id, indexname FROM pm_indecies WHERE indexname='Data PK' AND " +
					"docclassid="+"@docid@"+" UNION "+
					"SELECT  id, indexname FROM pm_indecies WHERE indexname='Faktura rozliczona' AND " +
					"docclassid="+"@docid@";
			ArrayList<HashMap<String,String>> pmindeciesRESULT = new ArrayList<HashMap<String,String>>();
			// One class id fills all four @docid@ markers, so each UNION part looks up its index
			// name within the same document class.
			queryPMINDECIES = queryPMINDECIES.replace("@docid@", pm_idx_RESULT.get(0).get("id"));
			pmindeciesRESULT = executeQuery(connection, queryPMINDECIES);
			
			//pobranie nazw kolumn dla tabeli pm_idx000?
			String sWorkerCode = "";
			String sDatePK = "";
			String sInvoice = "";
			String sCompanyCode = "";
			// Each index name is turned into its column name with the idx000 prefix. For example,
			// id 12 for 'Data PK' gives column idx00012. Row order in the UNION result does not
			// matter because matching is by name.
			for(int i = 0; i < pmindeciesRESULT.size(); i++){
				if(pmindeciesRESULT.get(i).get("indexname").toString().equals("Kod pracownika")){
					sWorkerCode = "idx000"+pmindeciesRESULT.get(i).get("id").toString();
				}
				if(pmindeciesRESULT.get(i).get("indexname").toString().equals("Data PK")){
					sDatePK = "idx000"+pmindeciesRESULT.get(i).get("id").toString();
				}
				if(pmindeciesRESULT.get(i).get("indexname").toString().equals("Faktura rozliczona")){
					sInvoice = "idx000"+pmindeciesRESULT.get(i).get("id").toString();
				}
				if(pmindeciesRESULT.get(i).get("indexname").toString().equals("Spółka")){
					sCompanyCode = "idx000"+pmindeciesRESULT.get(i).get("id").toString();
				}
			}
			String query = "";
			// Placeholder values are added in the same order as the ? marks in the chosen query.
			// Each branch adds only the values its query uses.
			ArrayList<String> params = new ArrayList<String>();
			
			
			ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
			
			//jesli zostaje okreslona jedna data
			if(datePK1.compareTo("*") != 0 && datePK2.compareTo("*") != 0 && datePK1.equals(datePK2)){
				// The same four-way split is used in every date branch: only company given, only
				// worker given, neither given, or both given.
				if(workerCode.equals("*") && feCompany.compareTo("*") != 0){
					//jesli zostal zaznaczony tylko kod firmy
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sCompanyCode+" = ? AND " +
							 sDatePK+" = ?";
					params.add(feCompany);
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if(workerCode.compareTo("*") != 0 && feCompany.equals("*")){
					//jesli zostal zaznaczony tylko kod pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							 sDatePK+" = ?";
					params.add(workerCode);
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if (workerCode.equals("*") && feCompany.equals("*")){
					//jesli jest data ale nie ma ani konkretnej firmy ani konkretnego pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE " +
							 sDatePK+" = ?";
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else {
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							sCompanyCode+""+"= ? AND "+sDatePK+" = ?";
					params.add(workerCode);
					params.add(feCompany);
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				}
				log.debug(query);
				results = executeQuery(connection, query, params);
				// Each matching id gets its own UPDATE statement. A failure on one id is logged
				// inside executeUPDATEQuery, and the loop moves on to the next id.
				for(int i = 0; i < results.size(); i++){
					String id = results.get(i).get("id");
					String queryUPDATE = "UPDATE  " +sIndeciesClass+"  SET "+sInvoice+"='Tak' WHERE id='"+id+"'";
					log.debug("Wykonane zostanie zapytanie UPDATE : "+queryUPDATE);
					executeUPDATEQuery(connection, queryUPDATE);
				}
			} else if ( datePK1.compareTo("*") == 0 && datePK2.compareTo("*") == 0 ){
				//jesli nie ma zdefiniowanych obu dat
				if( datePK1.equals("*") || datePK2.equals("*") ){
					//jesli obie daty sa gwiazkami to przeszukuje dane bez dat
					ArrayList<HashMap<String,String>> resultsWITHOUTDATES = new ArrayList<HashMap<String,String>>();
					if(workerCode.equals("*") && !feCompany.equals("*")){
						//jesli zostal zaznaczony tylko kod firmy
						query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sCompanyCode+" = ?";
						params.add(feCompany);
					} else if(!workerCode.equals("*") && feCompany.equals("*")){
						//jesli zostal zaznaczony tylko kod pracownika
						query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ?";
						params.add(workerCode);
						log.debug("Wykonane zostanie zapytanie sql : "+query);
					}  else if(workerCode.equals("*") && feCompany.equals("*")){
						//jesli nie ma ani konkretnej firmy ani konkretnego pracownika
						query ="SELECT id FROM  "+sIndeciesClass+" ";
						log.debug("Wykonane zostanie zapytanie sql : "+query);
					} else {
						query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sCompanyCode+" = ? AND " +
								 sWorkerCode+" = ?";
						params.add(feCompany);
						params.add(workerCode);
						log.debug("Wykonane zostanie zapytanie sql : "+query);
					}
					log.debug(query);
					resultsWITHOUTDATES = executeQuery(connection, query, params);
					for(int i = 0; i < resultsWITHOUTDATES.size(); i++){
						String id = resultsWITHOUTDATES.get(i).get("id");
						String queryUPDATE = "UPDATE  " +sIndeciesClass+"  SET "+sInvoice+"='Tak' WHERE id='"+id+"'";
						executeUPDATEQuery(connection, queryUPDATE);
					}
				}
			} else if ( datePK1.compareTo("*") != 0 && datePK2.compareTo("*") != 0 ) {
				//jesli okresla sie dla dat od _ do
				if(workerCode.equals("*") && feCompany.compareTo("*") != 0){
					//jesli zostal zaznaczony tylko kod firmy
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sCompanyCode+" = ? AND " +
							 sDatePK+" BETWEEN ? AND ?";
					params.add(feCompany);
					params.add(datePK1);
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if(workerCode.compareTo("*") != 0 && feCompany.equals("*")){
					//jesli zostal zaznaczony tylko kod pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							sDatePK+" BETWEEN ? AND ?";
					params.add(workerCode);
					params.add(datePK1);
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if (workerCode.equals("*") && feCompany.equals("*")){
					//jesli jest data ale nie ma ani konkretnej firmy ani konkretnego pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE " +
							sDatePK+" BETWEEN ? AND ?";
					params.add(datePK1);
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else {
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							" "+sCompanyCode+"  = ? AND "+sDatePK+" BETWEEN ? AND ?";
					params.add(workerCode);
					params.add(feCompany);
					params.add(datePK1);
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				}
				log.debug(query);
				results = executeQuery(connection, query, params);
				for(int i = 0; i < results.size(); i++){
					String id = results.get(i).get("id");
					String queryUPDATE = "UPDATE  " +sIndeciesClass+"  SET "+sInvoice+"='Tak' WHERE id='"+id+"'";
					log.debug("Wykonane zostanie zapytanie UPDATE : "+queryUPDATE);
					executeUPDATEQuery(connection, queryUPDATE);
				}
			} else if ( datePK1.equals("*") && datePK2.compareTo("*") != 0){
				//data *_datePK2
				if(workerCode.equals("*") && feCompany.compareTo("*") != 0){
					//jesli zostal zaznaczony tylko kod firmy
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sCompanyCode+" = ? AND " +
							 sDatePK+" <= ?";
					params.add(feCompany);
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if(workerCode.compareTo("*") != 0 && feCompany.equals("*")){
					//jesli zostal zaznaczony tylko kod pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							 sDatePK+" <= ?";
					params.add(workerCode);
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if (workerCode.equals("*") && feCompany.equals("*")){
					//jesli jest data ale nie ma ani konkretnej firmy ani konkretnego pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE " +
							 sDatePK+" <= ?";
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else {
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							" "+sCompanyCode+"  = ? AND "+sDatePK+" <= ?";
					params.add(workerCode);
					params.add(feCompany);
					params.add(datePK2);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				}
				log.debug(query);
				results = executeQuery(connection, query, params);
				for(int i = 0; i < results.size(); i++){
					String id = results.get(i).get("id");
					String queryUPDATE = "UPDATE  " +sIndeciesClass+"  SET "+sInvoice+"='Tak' WHERE id='"+id+"'";
					log.debug("Wykonane zostanie zapytanie UPDATE : "+queryUPDATE);
					executeUPDATEQuery(connection, queryUPDATE);
				}
			} else if ( datePK1.compareTo("*") != 0 && datePK2.equals("*")){
				//data datePK1_*
				if(workerCode.equals("*") && feCompany.compareTo("*") != 0){
					//jesli zostal zaznaczony tylko kod firmy
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sCompanyCode+" = ? AND " +
							 sDatePK+" >= ?";
					params.add(feCompany);
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if(workerCode.compareTo("*") != 0 && feCompany.equals("*")){
					//jesli zostal zaznaczony tylko kod pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							 sDatePK+" >= ?";
					params.add(workerCode);
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else if (workerCode.equals("*") && feCompany.equals("*")){
					//jesli jest data ale nie ma ani konkretnej firmy ani konkretnego pracownika
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE " +
							 sDatePK+" >= ?";
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				} else {
					query ="SELECT id FROM  "+sIndeciesClass+"  WHERE "+sWorkerCode+" = ? AND " +
							sCompanyCode+" = ? AND "+sDatePK+" >= ?";
					params.add(workerCode);
					params.add(feCompany);
					params.add(datePK1);
					log.debug("Wykonane zostanie zapytanie sql : "+query);
				}
				log.debug(query);
				results = executeQuery(connection, query, params);
				for(int i = 0; i < results.size(); i++){
					String id = results.get(i).get("id");
					String queryUPDATE = "UPDATE  " +sIndeciesClass+"  SET "+sInvoice+"='Tak' WHERE id='"+id+"'";
					log.debug("Wykonane zostanie zapytanie UPDATE : "+queryUPDATE);
					executeUPDATEQuery(connection, queryUPDATE);
				}
			}
		} catch (Exception e){
			log.error(e.getMessage(),e);
		} finally {
			DBManagement.CloseConnection(connection);
		}
		
		
		
	}
	
	/**
	 * Runs an unparameterised SELECT and returns each row as a map from column name to string
	 * value. On an error it logs the exception and returns the rows collected so far, which may be
	 * none.
	 */
	private static ArrayList<HashMap<String,String>> executeQuery(Connection con, String sQuery) throws Exception
	{
		ResultSet rs = null;
		Statement st = null;
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
	    try
	    {	
	    	st = con.createStatement();
	    	rs=st.executeQuery(sQuery); 
	    	
	    	
	    	ResultSetMetaData rsmd = rs.getMetaData();
	    	int numberOfColumns = rsmd.getColumnCount();
	    	while (rs.next())
	    	{
	    		HashMap<String,String> tmp = new HashMap<String,String>();
	    		Object[] obj = new Object[numberOfColumns];
	    		for (int i=1; i<=numberOfColumns; i++) {
	    			// get the data, put it in the map
	    			tmp.put(rsmd.getColumnName(i),rs.getString(i));
	    		}
	    		results.add(tmp);
	    	}	
	    	

	    		
	    	} catch (Exception e)
	    	{
	    	 log.error(e.getMessage(), e);
	    	} finally {
	    		  if (st != null){
	    			  st.close();
	    		  }
	    	}
	    	return results;
	    
	}
	
	/**
	 * Same row-to-map conversion as the plain version, but binds params to the ? marks in list
	 * order, starting at index 1. Errors are also logged and yield the rows collected so far.
	 */
	private static ArrayList<HashMap<String,String>> executeQuery(Connection con, String sQuery, ArrayList<String> params) throws Exception
	{
		ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(sQuery);
			for (int i = 0; i < params.size(); i++) {
				// Each string is bound as Types.OTHER rather than as a character type, which
				// leaves type conversion for the compared column to the driver and database.
				st.setObject(i + 1, params.get(i), Types.OTHER);
			}
			ResultSet rs = st.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();
			while (rs.next()) {
				HashMap<String,String> tmp = new HashMap<String,String>();
				for (int i = 1; i <= numberOfColumns; i++) {
					tmp.put(rsmd.getColumnName(i), rs.getString(i));
				}
				results.add(tmp);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (st != null) {
				st.close();
			}
		}
		return results;
	}
	
	/**
	 * Runs one statement through executeUpdate and logs success. Errors are logged and not
	 * rethrown, so the caller's update loop keeps going. The returned list is always empty.
	 */
	private static ArrayList<HashMap<String,String>> executeUPDATEQuery(Connection con, String sQuery) throws Exception
	{
		ResultSet rs = null;
		Statement st = null;
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
	    try
	    {	
	    	st = con.createStatement();
	    	st.executeUpdate(sQuery); 
	    	log.debug("Wykonanie zapytania :" +sQuery+" powiodlo sie");
	    	
			
	    	} catch (Exception e)
	    	{
	    	 log.error(e.getMessage(), e);
	    	} finally {
	    		  if (st != null){
	    			  st.close();
	    		  }
	    	}
	    	return results;
	    
	}
}
