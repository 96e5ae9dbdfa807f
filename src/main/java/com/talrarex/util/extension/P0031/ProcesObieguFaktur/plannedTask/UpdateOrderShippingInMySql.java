/*
 * Propagates cancelled or deleted invoice processes to a MySQL database and records when that was
 * done. execute runs three stored queries in order, each fetched by name from the 'zlom_fak'
 * group: processes cancelled by the process, cancelled by the system, and deleted. Each non-empty
 * result goes to changeOrdersSshipping. That method runs a stored MySQL update for those process
 * ids, then stamps data_wyczyszczenia for them in pm_cust_processFakId on the first connection.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur.plannedTask;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class UpdateOrderShippingInMySql {
	
	/**
	 * This logger uses the PlannedTask category, so its output appears under that class's name.
	 */
	public static Logger log = Logger.getLogger(PlannedTask.class);
	
	public static void execute() throws NamingException, SQLException {

		Connection connection = null;
		try {
			// The connection comes from the JNDI resource, so the method only works inside a
			// container that defines it.
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext
					.lookup("java:comp/env/PlusWorkflowResource");
			connection = dataSource.getConnection();

			// anulowanie procesowe
			log.debug("Pobranie procesow faktur które zostaly anulowane procesowo");
			String query = P00031Util.getQueryFromDB("zlom_fak","Zadanie zaplanowane, zlecenie spedycyjne- procesy anulowane");
			ArrayList<HashMap<String, Object>> result = P00031Util.executeQuery(connection, query);
			if( result.size() > 0){
				log.debug("Liczba znalezionych procesów: "+result.size());
				changeOrdersSshipping(result,connection);
			} else {
				log.debug("Brak procesów anulowanych przez rejestratora.");
			}
			
			// anulowanie systemowe
			log.debug("Pobranie procesow faktur które zostaly anulowane systemowo");
			query = P00031Util.getQueryFromDB("zlom_fak", "Zadanie zaplanowane, zlecenie spedycyjne- procesy anulowane systemowo");
			result = P00031Util.executeQuery(connection, query);
			if( result.size() > 0){
				log.debug("Liczba znalezionych procesów: "+result.size());
				changeOrdersSshipping(result,connection);
			} else {
				log.debug("Brak procesów anulowanych systemowo.");
			}
			
			// usuniete systemowo
			log.debug("Pobranie procesow faktur które zostaly usuniete z systemu");
			query = P00031Util.getQueryFromDB("zlom_fak", "Zadanie zaplanowane, zlecenie spedycyjne- procesy usunięte");
			result = P00031Util.executeQuery(connection, query);
			if( result.size() > 0){
				log.debug("Liczba znalezionych procesów: "+result.size());
				changeOrdersSshipping(result,connection);
			} else {
				log.debug("Brak procesów które zostaly usunite w systemie.");
			}
			
		} catch (Exception e) {
			// The exception is rethrown and caught at once, so it is only printed and execute
			// returns normally. The finally block still closes the connection.
			try {
				throw e;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}
	
	/**
	 * Opens its own MySQL connection for each call and closes it in finally. Any failure is
	 * rethrown to execute.
	 */
	private static void changeOrdersSshipping(
			ArrayList<HashMap<String, Object>> result,Connection conToPostgreSql) throws Exception {

		Connection mySqlCon = null;
		try {
			mySqlCon = IntegrationIFS.getConnectionMySql();
			String queryIn = "";
			for (int i = 0; i < result.size(); i++) {
				if (!queryIn.equals("")) {
					queryIn = queryIn + ",";
				}
				// Each processid is quoted and comma-joined. For example, ids A1 and B2 give
				// 'A1','B2', which replaces @queryIn@ in both updates.
				queryIn = queryIn + "'" + result.get(i).get("processid") + "'";
			}
			if (!queryIn.equals("")) {
				log.debug("Aktualizujemy dane w MySql");
				String query = P00031Util.getQueryFromDB("zlom_fak", "Zadanie zaplanowane, zlecenie spedycyjne- update MySql");
				query = query.replace("@queryIn@", queryIn);
				IntegrationIFS.executeQuery(mySqlCon, query);
				
				log.debug("Ustawiam czas 'WYCZYSZCZENIA' w tabeli pm_cust_processFakId");
				// The timestamp is the current time in milliseconds since the epoch, written as a
				// plain number.
				query = "update pm_cust_processFakId set data_wyczyszczenia = @data_wyczyszczenia@ where processid in (@queryIn@)";
				query = query.replace("@data_wyczyszczenia@", String.valueOf(System.currentTimeMillis()));
				query = query.replace("@queryIn@", queryIn);
				
				// This runs only after the MySQL update succeeds. If that update throws, no
				// timestamp is written.
				P00031Util.executeUpdateQuery(conToPostgreSql, query);
			}
			
		} catch(Exception e){
			throw e;
		} finally {
			if( mySqlCon != null){
				mySqlCon.close();
			}
		}
	}
}
