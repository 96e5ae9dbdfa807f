/*
 * Tool-agent step that stores the process's client name in pm_cust_klient and then sets the
 * acceptor login variable from the users of a role picked by production plant. It writes the
 * updated context back to the process at the end. A failed insert is only logged and the step
 * continues. An exception while choosing the acceptor leaves execute before the context is
 * written.
 */
package com.talrarex.util.extension.P0050.zwwg;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050ZapisDanychKlienta
{

    public static Logger log = Logger.getLogger(P0050GenerujKarteZWWG.class);

    public static void execute(AppParameter transaction, AppParameter s_activityid, AppParameter s_processid)
            throws ClassNotFoundException, Exception
    {
        String sProcessId = (String) s_processid.the_value;
        SharkTransaction st = (SharkTransaction) transaction.the_value;
        ProcessService ps = ServiceFactory.getProcessService();

        Map<String, Object> mappings = ps.getProcessContext(sProcessId);
        String sKlient = (String) mappings.get("klient");

        // The insert result affects only which message is logged; processing goes on either way.
        if (zapiszDaneKlienta(sKlient))
        {
            log.info("dane klienta zostaly zapisane do bazy danych");
        }
        else
        {
            log.debug("podczas zapisy wystapil blad lub dane klienta istnieja juz w bazie");
        }
        
        ustawOsobeAkceptujaca(mappings);
        
        ps.setProcessContext(sProcessId, mappings);
    }

    private static Boolean zapiszDaneKlienta(String sKlient)
    {
        // Stays true unless the JNDI lookup, getting the connection or the insert throws, for
        // example when the database refuses the row.
        Boolean answer = true;
        Connection conn = null;
        PreparedStatement stat = null;
        try
        {
            InitialContext initialContext = new InitialContext();
            // Each call takes a fresh connection from the container's data source and releases it
            // in finally.
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            conn = dataSource.getConnection();

            String sInsertQuery = "insert into pm_cust_klient (nazwa_klienta) values (?)";
            stat = conn.prepareStatement(sInsertQuery);
            stat.setString(1, sKlient);
            log.debug(sInsertQuery);
            stat.executeUpdate();

            log.debug("Insert query executed");

        }
        catch (Exception e)
        {
            answer = false;
            log.error(e.getMessage(), e);
        }
        finally
        {
            // Each resource is closed in its own try so a failing statement close can't keep the
            // connection open. Errors here are logged only and leave the returned value unchanged.
            try
            {
                if (stat != null)
                {
                    stat.close();
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                log.error(e.getMessage(), e);
            }
        }
        return answer;
    }
    
    private static void ustawOsobeAkceptujaca(Map<String, Object> contextMap)
    {
        String zakladProdukcyjny = (String) contextMap.get("zaklad_produkcyjny");
        String sRoleId = "akceptujacy_zamowienie_na_wzor_opakowania";
        
        // Throws NullPointerException when zaklad_produkcyjny is missing, so execute stops before
        // the context is saved.
        if (zakladProdukcyjny.equals("KDC Pomorzanka"))
        {
            sRoleId = "akceptujacy_zamowienie_na_wzor_opakowania_pomorzanka";
        }
        
        // The logins of the chosen role are formatted by P0050Tools.convertToMPMList before being
        // stored.
        List<String> logins = P0050Tools.findUsersIdsByRoleId(sRoleId);
        
        String mpmFormatLogin = P0050Tools.convertToMPMList(logins);
        
        Object akceptujacyLogin1 = contextMap.get("akceptujacy_login");
        
        // Only an existing non-null akceptujacy_login is replaced; if the variable is absent, the
        // looked-up logins are not stored.
        if (akceptujacyLogin1 != null)
        {
            contextMap.put("akceptujacy_login", mpmFormatLogin);
        }
    }

    

}
