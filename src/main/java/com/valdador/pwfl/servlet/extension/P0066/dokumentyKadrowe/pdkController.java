/*
 * Spring controller that handles /custom/dokumentyKadrowe/addNewClient by inserting one row into
 * p0066_klienci through InternalDataBase. The boolean response body is true after the insert and
 * false when a naming or SQL error occurs.
 */
package com.valdador.pwfl.servlet.extension.P0066.dokumentyKadrowe;

import com.talrarex.CUF.util.extension.InternalDataBase;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Kontroller dla procesu dokumenty kadrowe
 * 
 **/
@Controller
@RequestMapping(value="/custom/dokumentyKadrowe")
public class pdkController {
	public static Logger log = Logger.getLogger(pdkController.class);
	/**
	 * addNewClient
	 * Dodawanie klienta do tabeli p0066_klienci
	 * 
	 * @param id_klienta - identyfikator dodawanego klienta
	 **/
	@RequestMapping(value = "addNewClient")
	public @ResponseBody boolean getKursWaluty(@RequestParam String id_klienta) throws Exception
	{
		try {
			Connection con = InternalDataBase.connect();
			log.debug("id_klienta: "+id_klienta);
			// The new id is computed inside the insert as the largest id plus one, or 0 when the
			// table is empty; for example, a largest id of 7 gives 8. Single quotes in the client
			// id are doubled so the value stays inside the string literal.
			String sQuery = "INSERT INTO p0066_klienci (id, id_klienta) VALUES ((SELECT ISNULL(MAX(id)+1,0) FROM p0066_klienci), '"+id_klienta.replace("'", "''")+"')";
			InternalDataBase.executeNoResultQuery(con, sQuery);
		} catch (NamingException | SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
