/*
 * Imports a PZ CSV file through ImportFromCSV.updateCsvData and then derives id_pz for every row
 * of pm_cust_pz in a separate transaction. Import errors are logged inside updateCsvData and not
 * thrown, so the update still runs against whatever the table holds.
 */
package com.talrarex.util.extension.P0050.planedTask;

import com.talrarex.database.hibernate.HibernateUtil;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class ImprtPZFormCSV {
    public static Logger log = Logger.getLogger(ImprtPZFormCSV.class);
    /**
     * Targets pm_cust_pz whatever sTableName is passed. The id is the concatenation
     * numer_zz_pz_nr_pz_nr_lini, so "ZZ1", "PZ7" and "3" give ZZ1_PZ7_3.
     */
    public static String createIdPZNo 
                = "UPDATE pm_cust_pz "
                + "SET  id_pz = numer_zz_pz || '_' || nr_pz || '_' || nr_lini";
    
    public static void updateCsvPZ(String sPath, String sTableName
                                    ,String sTableColumnNames,String sRowIndexes
                                    ,String sRowTypes){
        ImportFromCSV.updateCsvData(sPath, sTableName
                                    ,sTableColumnNames,sRowIndexes
                                    ,sRowTypes);
        Session session = null;
        Transaction tr = null;
        try {
            session = HibernateUtil.getSessionFactory().openSession();
            tr = session.beginTransaction();
            log.debug("Wykonuję zapytanie nadajace wartośc pola id_pz: " + createIdPZNo);
            // If this update fails, only it is rolled back; the rows just imported stay committed.
            session.createSQLQuery(createIdPZNo).executeUpdate();
            tr.commit();
        } catch (Exception ex){
            if(tr != null)
                {
                    tr.rollback();
                }
                log.error("Nie powiódł się import do BD");
                log.error(ex.getMessage());
        } finally 
            {
                if (session != null && session.isOpen()) 
                {
                     session.close();
                }
                
            }
    }
}
