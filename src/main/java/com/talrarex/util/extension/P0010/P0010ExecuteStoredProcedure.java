/*
 * Runs a named SQL Server stored procedure for one document id as a Shark tool. The procedure name
 * and id arrive in AppParameter values, and the call's three VARCHAR outputs are returned through
 * the three output AppParameters. It borrows a connection from DBManagement and unwraps it to the
 * driver connection, so the statement can be cast to SQLServerCallableStatement. In finally it
 * closes the statement and hands the connection back to DBManagement.
 */
package com.talrarex.util.extension.P0010;

import com.microsoft.sqlserver.jdbc.SQLServerCallableStatement;
import com.talrarex.database.DBManagement;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.DelegatingConnection;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0010ExecuteStoredProcedure {

	private static Logger log = Logger
			.getLogger(P0010ExecuteStoredProcedure.class);

	/**
	 * Execute stored procedure with one input parameter and 3 output parameters
	 */
	public static void execute(AppParameter i_procesdureName,
			AppParameter i_parameter, AppParameter o_result1,
			AppParameter o_result2, AppParameter o_result3) throws Exception {
		log
				.info("*************P0010ExecuteStoredProcedure.execute( )****************************");

		Connection con = null;
		CallableStatement cstmt = null;
		try {

			// The sharkdb URL with double quotes stripped, e.g. "abc" becomes abc, appears only in
			// the closed-connection error message.
			String sMssqlUrl = Shark
					.getInstance()
					.getProperties()
					.getProperty(
							"DatabaseManager.DB.sharkdb.Connection.Url")
					.replaceAll("[\"]", "");

			// Both inputs are expected as Strings; any other value type fails the cast and is
			// rethrown after logging.
			String procesdureName = (String) i_procesdureName.the_value;
			String parameter = (String) i_parameter.the_value;

			log.info("procesdureName: " + procesdureName);
			log.info("parameter: " + parameter);

			String sQuery = "EXEC " + procesdureName + " '" + parameter + "'";

			log.debug("Querry: " + sQuery);

			/************ POLACZENIE Z LOKALNA BAZA MSSQL ***********************/

			log.debug("Próba połączenia do lokalnej bazy MSSQL.");

			con = DBManagement.ConnectToDB();
			
			DelegatingConnection delegating = new DelegatingConnection(con);
	        // getInnermostDelegate goes past the pool wrappers to the underlying driver
	        // connection, on which the call is prepared.
	        Connection innermostCon = delegating.getInnermostDelegate();
	        

			log.debug("Nawiązano połączenie do bazy MSSQL");

			// check if connection is opened
			if (con.isClosed()) {
				log
						.error("Error in : P0010ExecuteStoredProcedure.execute( )."
								+ " Brak polaczenia do bazy danych:"
								+ sMssqlUrl);
				throw new Exception(
						"Error in : P0010ExecuteStoredProcedure.execute( )."
								+ " Brak polaczenia do bazy danych:"
								+ sMssqlUrl);
			}

			/************ WYKONANIE PROCEDURY SKLADOWANEJ *****************/

			cstmt = innermostCon.prepareCall("{CALL "
					+ procesdureName + "(?, ?, ?, ?)}");
			
			// All four placeholders are bound by name, so the procedure has to declare parameters
			// id_dok, status, description1 and description2.
			cstmt.setString("id_dok", parameter);
			cstmt.registerOutParameter("status", Types.VARCHAR); 
			cstmt.registerOutParameter("description1", Types.VARCHAR);
			cstmt.registerOutParameter("description2", Types.VARCHAR);
			
			SQLServerCallableStatement sqlServerCstmt = (SQLServerCallableStatement) cstmt;
			System.out.println("Response buffering mode is: " + sqlServerCstmt.getResponseBuffering());
			
			
			sqlServerCstmt.execute(); 
			
			String sStatus = cstmt.getString("status");
			String sDescription1 = cstmt.getString("description1");
			String sDescription2 = cstmt.getString("description2");
	        
			// Outputs mark line breaks with the literal token $newLine$, e.g. a$newLine$b becomes
			// a, a newline, then b.
			sStatus = sStatus.replaceAll("(\\$newLine\\$)", "\n");
			sDescription1 = sDescription1.replaceAll("(\\$newLine\\$)", "\n");
			sDescription2 = sDescription2.replaceAll("(\\$newLine\\$)", "\n");
			
	        log.info("status: " + sStatus);
	        log.info("description1: " + sDescription1);
	        log.info("description2: " + sDescription2); 
			
			// Results go back in the order status, description1, description2.
			o_result1.the_value = sStatus;
			o_result2.the_value = sDescription1;
			o_result3.the_value = sDescription2;

			log.info("P0010ExecuteStoredProcedure.execute( ) finished ok");

		} catch (Exception e) {
			log
					.error(
							"Error in : P0010ExecuteStoredProcedure.execute( )."
									+ e.getMessage(), e);
			throw e;
		} finally {
			// A failure closing the statement is only logged, so the connection is still returned
			// below.
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (Exception e) {
					log.error("Error closing statement: " + e.getMessage(), e);
				}
			}
			if (con != null) {
				DBManagement.CloseConnection(con);
			}
		}

	}
}
