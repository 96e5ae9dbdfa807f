/*
 * Fills workflow output parameters for an invoice document. It first reads the invoice row for the
 * given document id from the pm_idx_LM_rej table, then loads six pick lists as newline-separated
 * strings. Each list comes from one column of the Arkusz1 sheet in a separate workbook in the
 * engine's working directory. Both execute overloads run the database query first, release the
 * statement and connection, and then call the six list readers in a fixed order. The readers share
 * no state, and each one opens and closes its own workbook connection. Failures are logged and
 * swallowed, so unfilled outputs keep their incoming values, and an empty list comes back as an
 * empty string.
 */
package com.talrarex.util.extension;

import com.talrarex.database.DBManagement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GetLMInvoiceData {

    public static Logger log = Logger.getLogger(GetLMInvoiceData.class);

    /**
     * Thirteen-parameter form. i_Id_dokumentu is the input, and every other parameter is an output
     * written through the_value. The invoice fields come from the database, and the list outputs
     * come from the workbook readers.
     */
    public static void execute(
            AppParameter i_Id_dokumentu,
            AppParameter o_Nr_faktury,
            AppParameter o_nip,
            AppParameter o_Kwota_netto,
            AppParameter o_Data_wystawienia_faktury,
            AppParameter o_firm_list,
            AppParameter o_sklep_list,
            AppParameter o_mpk_list,
            AppParameter o_konto_list,
            AppParameter o_projekt_list,
            AppParameter o_kontrahent,
            AppParameter o_dostawca,
            AppParameter o_nr_dostawcy) {

        log.debug("*******************************GetLMDocumentInfo ivnoked***************");

        // The document id is bound as a parameter after conversion with String.valueOf. A null
        // input therefore becomes the text "null" rather than an error.
        String sQuerry = "Select * from pm_idx_LM_rej where Id_dokumentu = ?";
        log.debug("sQuerry:" + sQuerry);
        Connection con = null;
        PreparedStatement st = null;
        try {
            con = DBManagement.ConnectToDB();
            // When the connection comes back already closed, the query is skipped and the invoice
            // outputs keep their incoming values. The workbook lists are still loaded afterwards.
            if (!con.isClosed()) {
                st = con.prepareStatement(sQuerry);
                st.setString(1, String.valueOf(i_Id_dokumentu.the_value));
                ResultSet rs = null;

                log.debug("Querry: " + sQuerry);
                rs = st.executeQuery();
                log.debug("Querry completed");

                // Each row overwrites the same outputs, so with several matching rows the last one
                // wins. With no rows, the invoice outputs are left untouched.
                while (rs.next()) {
                    o_Nr_faktury.the_value = rs.getString("Nr_faktury");
                    o_nip.the_value = rs.getString("nip");
                    o_Kwota_netto.the_value = rs.getString("Kwota_netto");
                    o_Data_wystawienia_faktury.the_value = rs.getString("Data_wystawienia_faktury");
                    o_dostawca.the_value = rs.getString("Dostawca");
                    o_nr_dostawcy.the_value = rs.getString("Nr_dostawcy");
                }

                log.debug("End Querry");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // The statement is closed before the connection is handed back to DBManagement, and a
            // close failure is only logged. The result set is not closed separately here.
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }

            DBManagement.CloseConnection(con);
        }

        // These run even when the database step failed, because any exception above has already
        // been caught. Each call opens its own workbook, in this order.
        o_firm_list.the_value = getFirm();
        o_sklep_list.the_value = getSklep();
        o_mpk_list.the_value = getMPK();
        o_konto_list.the_value = getKonto();
        o_projekt_list.the_value = getProjekt();
        o_kontrahent.the_value = getKontrahent();
    }

    /**
     * Reads the Firma column of Firmy.xls and returns its non-null values joined by newlines. For
     * example, rows Alpha, null and Beta give "Alpha\nBeta". Any failure is logged, and whatever
     * was collected so far is returned, which is an empty string if nothing was read.
     */
    public static String getFirm() {
        String sResult = "";
        // The working directory is concatenated with the file name with no separator added, so the
        // property value must end with a path separator. Quote characters are removed first.
        String sWorkDir = Shark.getInstance().getProperties().getProperty(
                "WorkingDirectory").replaceAll("[\"]", "");
        String sXLSFilePath = (sWorkDir + "Firmy.xls");
        String sQuery = "";

        Connection con = null;
        sQuery = "select \"Firma\" from [Arkusz1$] " + " ";
        log.debug("sQuery:" + sQuery);
        log.debug("sXLSFilePath:" + sXLSFilePath);
        String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ="
                + sXLSFilePath + ";DriverID=22;READONLY=false";

        //creates a Connection object for the Excel database and issues a query through it
        try {
            // The driver is loaded inside the try block, so a missing class is caught by the
            // generic handler and yields an empty result instead of propagating.
            String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
            Class.forName(DRIVER_NAME);
            con = DriverManager.getConnection(DATABASE_URL);
            //Create a Statement object
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sQuery);
            while (rs.next()) {
                log.debug("OK3");

                String firm_list = rs.getString("Firma");
                log.debug("firm_list:" + firm_list);
                if (firm_list != null) {
                    // An empty check on the accumulated text decides whether a newline goes before
                    // the next entry, so separators fall only between entries.
                    if (!(sResult.compareToIgnoreCase("") == 0)) {
                        sResult += "\n";
                    }
                    sResult += firm_list;
                }
            }
            rs.close();
            stmt.close();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // The connection is closed here on every path. If a query fails, the statement and
            // result set are not closed before the connection.
            closeWorkbook(con);
        }

        return sResult;
    }

    /**
     * Shared closing step for every workbook reader. It tolerates a null connection, which is what
     * remains when opening the workbook failed, and logs close errors instead of throwing them.
     */
    private static void closeWorkbook(Connection con) {
        if (con != null) {
            try {
                con.close();
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }
        }
    }

    /**
     * Same procedure as getFirm, but it reads the Sklep column of Sklepy.xls and returns the
     * non-null values joined by newlines, or an empty string when nothing could be read.
     */
    public static String getSklep() {
        String sResult = "";
        String sWorkDir = Shark.getInstance().getProperties().getProperty(
                "WorkingDirectory").replaceAll("[\"]", "");
        // The file name is appended straight to the working directory, so the directory property
        // needs its trailing separator.
        String sXLSFilePath = (sWorkDir + "Sklepy.xls");
        String sQuery = "";

        Connection con = null;
        sQuery = "select \"Sklep\" from [Arkusz1$] " + " ";
        log.debug("sQuery:" + sQuery);
        log.debug("sXLSFilePath:" + sXLSFilePath);
        String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ="
                + sXLSFilePath + ";DriverID=22;READONLY=false";

        //creates a Connection object for the Excel database and issues a query through it
        try {
            String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
            Class.forName(DRIVER_NAME);
            con = DriverManager.getConnection(DATABASE_URL);
            //Create a Statement object
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sQuery);
            while (rs.next()) {
                log.debug("OK3");

                String sklep_list = rs.getString("Sklep");
                log.debug("sklep_list:" + sklep_list);
                if (sklep_list != null) {
                    // The first entry is written without a leading newline, and later ones are
                    // prefixed with one.
                    if (!(sResult.compareToIgnoreCase("") == 0)) {
                        sResult += "\n";
                    }
                    sResult += sklep_list;
                }
            }
            rs.close();
            stmt.close();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            closeWorkbook(con);
        }

        return sResult;
    }

    /**
     * Reads the MPK column of Mpk.xls into a newline-joined string, skipping null cells. Errors
     * leave the partial or empty result.
     */
    public static String getMPK() {
        String sResult = "";
        String sWorkDir = Shark.getInstance().getProperties().getProperty(
                "WorkingDirectory").replaceAll("[\"]", "");
        String sXLSFilePath = (sWorkDir + "Mpk.xls");
        String sQuery = "";

        Connection con = null;
        sQuery = "select \"MPK\" from [Arkusz1$] " + " ";
        log.debug("sQuery:" + sQuery);
        log.debug("sXLSFilePath:" + sXLSFilePath);
        String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ="
                + sXLSFilePath + ";DriverID=22;READONLY=false";

        //creates a Connection object for the Excel database and issues a query through it
        try {
            String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
            Class.forName(DRIVER_NAME);
            // Driver loading and opening the connection are both inside the try block, so a
            // missing workbook file ends in an empty string rather than an exception to the
            // caller.
            con = DriverManager.getConnection(DATABASE_URL);
            //Create a Statement object
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sQuery);
            while (rs.next()) {
                log.debug("OK3");

                String mpk_list = rs.getString("MPK");
                log.debug("mpk_list:" + mpk_list);
                if (mpk_list != null) {
                    if (!(sResult.compareToIgnoreCase("") == 0)) {
                        sResult += "\n";
                    }
                    sResult += mpk_list;
                }
            }
            rs.close();
            stmt.close();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            closeWorkbook(con);
        }

        return sResult;
    }

    /**
     * Reads the Konto column of Konto.xls into a newline-joined string, skipping null cells.
     * Errors leave the partial or empty result.
     */
    public static String getKonto() {
        String sResult = "";
        String sWorkDir = Shark.getInstance().getProperties().getProperty(
                "WorkingDirectory").replaceAll("[\"]", "");
        String sXLSFilePath = (sWorkDir + "Konto.xls");
        String sQuery = "";

        Connection con = null;
        sQuery = "select \"Konto\" from [Arkusz1$] " + " ";
        log.debug("sQuery:" + sQuery);
        log.debug("sXLSFilePath:" + sXLSFilePath);
        String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ="
                + sXLSFilePath + ";DriverID=22;READONLY=false";

        //creates a Connection object for the Excel database and issues a query through it
        try {
            String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
            Class.forName(DRIVER_NAME);
            con = DriverManager.getConnection(DATABASE_URL);
            //Create a Statement object
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sQuery);
            while (rs.next()) {
                log.debug("OK3");

                String konto_list = rs.getString("Konto");
                log.debug("konto_list:" + konto_list);
                // Null cells, such as blank rows in the sheet, are skipped and add no empty line.
                if (konto_list != null) {
                    if (!(sResult.compareToIgnoreCase("") == 0)) {
                        sResult += "\n";
                    }
                    sResult += konto_list;
                }
            }
            rs.close();
            stmt.close();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            closeWorkbook(con);
        }

        return sResult;
    }

    /**
     * Reads the Projekt column of Projekt.xls into a newline-joined string. Unlike the other
     * readers, it also logs the accumulated result after each row.
     */
    public static String getProjekt() {
        String sResult = "";
        String sWorkDir = Shark.getInstance().getProperties().getProperty(
                "WorkingDirectory").replaceAll("[\"]", "");
        String sXLSFilePath = (sWorkDir + "Projekt.xls");
        String sQuery = "";

        Connection con = null;
        sQuery = "select \"Projekt\" from [Arkusz1$] " + " ";
        log.debug("sQuery:" + sQuery);
        log.debug("sXLSFilePath:" + sXLSFilePath);
        String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ="
                + sXLSFilePath + ";DriverID=22;READONLY=false";

        //creates a Connection object for the Excel database and issues a query through it
        try {
            String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
            Class.forName(DRIVER_NAME);
            con = DriverManager.getConnection(DATABASE_URL);
            //Create a Statement object
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sQuery);
            while (rs.next()) {
                log.debug("OK3");

                String projekt_list = rs.getString("Projekt");
                log.debug("firm_list:" + projekt_list);
                // A row whose Projekt cell is null adds nothing, and the running result is logged
                // unchanged.
                if (projekt_list != null) {
                    if (!(sResult.compareToIgnoreCase("") == 0)) {
                        sResult += "\n";
                    }
                    sResult += projekt_list;
                }
                log.debug("sResult:" + sResult);
            }
            rs.close();
            stmt.close();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            closeWorkbook(con);
        }

        return sResult;
    }

    /**
     * Reads the Kontrahent column of Kontrahenci.xls into a newline-joined string, skipping null
     * cells. Errors leave the partial or empty result.
     */
    public static String getKontrahent() {
        String sResult = "";
        String sWorkDir = Shark.getInstance().getProperties().getProperty(
                "WorkingDirectory").replaceAll("[\"]", "");
        String sXLSFilePath = (sWorkDir + "Kontrahenci.xls");
        String sQuery = "";

        Connection con = null;
        sQuery = "select \"Kontrahent\" from [Arkusz1$] " + " ";
        log.debug("sQuery:" + sQuery);
        log.debug("sXLSFilePath:" + sXLSFilePath);
        String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ="
                + sXLSFilePath + ";DriverID=22;READONLY=false";

        //creates a Connection object for the Excel database and issues a query through it
        try {
            String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
            Class.forName(DRIVER_NAME);
            con = DriverManager.getConnection(DATABASE_URL);
            //Create a Statement object
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sQuery);
            while (rs.next()) {
                log.debug("OK3");

                String kontrahent_list = rs.getString("Kontrahent");
                log.debug("kontahent_list:" + kontrahent_list);
                if (kontrahent_list != null) {
                    if (!(sResult.compareToIgnoreCase("") == 0)) {
                        sResult += "\n";
                    }
                    sResult += kontrahent_list;
                }
            }
            rs.close();
            stmt.close();

        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // This is the last of the six readers called from execute, and its connection is
            // released here just like the others.
            closeWorkbook(con);
        }

        return sResult;
    }
    
    /**
     * Fourteen-parameter form. It does the same work as the thirteen-parameter execute but also
     * fills o_odpowiedzialny from the os_odpowiedzialna column. The engine can bind either form
     * depending on how many parameters the activity passes.
     */
    public static void execute(
            AppParameter i_Id_dokumentu,
            AppParameter o_Nr_faktury,
            AppParameter o_nip,
            AppParameter o_Kwota_netto,
            AppParameter o_Data_wystawienia_faktury,
            AppParameter o_firm_list,
            AppParameter o_sklep_list,
            AppParameter o_mpk_list,
            AppParameter o_konto_list,
            AppParameter o_projekt_list,
            AppParameter o_kontrahent,
            AppParameter o_dostawca,
            AppParameter o_nr_dostawcy,
            AppParameter o_odpowiedzialny) {

        log.debug("*******************************GetLMDocumentInfo ivnoked***************");

        String sQuerry = "Select * from pm_idx_LM_rej where Id_dokumentu = ?";
        log.debug("sQuerry:" + sQuerry);
        Connection con = null;
        PreparedStatement st = null;
        try {
            con = DBManagement.ConnectToDB();
            // A connection that is already closed skips the row lookup, leaving every invoice
            // output, including o_odpowiedzialny, at its incoming value.
            if (!con.isClosed()) {
                st = con.prepareStatement(sQuerry);
                st.setString(1, String.valueOf(i_Id_dokumentu.the_value));
                ResultSet rs = null;

                log.debug("Querry: " + sQuerry);
                rs = st.executeQuery();
                log.debug("Querry completed");

                while (rs.next()) {
                    o_Nr_faktury.the_value = rs.getString("Nr_faktury");
                    o_nip.the_value = rs.getString("nip");
                    o_Kwota_netto.the_value = rs.getString("Kwota_netto");
                    o_Data_wystawienia_faktury.the_value = rs.getString("Data_wystawienia_faktury");
                    o_dostawca.the_value = rs.getString("Dostawca");
                    o_nr_dostawcy.the_value = rs.getString("Nr_dostawcy");
                    // Filled from the same row as the other invoice fields, so with several
                    // matching rows it also takes the last row's value.
                    o_odpowiedzialny.the_value = rs.getString("os_odpowiedzialna");
                }

                log.debug("End Querry");
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }

            DBManagement.CloseConnection(con);
        }

        // The workbook lists are loaded after the database resources are released, and even when
        // the invoice lookup failed.
        o_firm_list.the_value = getFirm();
        o_sklep_list.the_value = getSklep();
        o_mpk_list.the_value = getMPK();
        o_konto_list.the_value = getKonto();
        o_projekt_list.the_value = getProjekt();
        o_kontrahent.the_value = getKontrahent();
    }    
}
