/*
 * Reads XPDL upload times from the xpdls table with native SQL in the current Hibernate
 * transaction. fillExportDateData writes each package's upload time into its PackageVersion in
 * place. getLatestExportDate returns the newest upload time overall, using a database-specific
 * helper to limit the sorted query to one row.
 */
package com.valdador.pwfl.xpdl.translation;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.i18n.xpdl.ExportDateProvider;
import com.valdador.pwfl.i18n.xpdl.PackageVersion;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ExportDateProviderImpl implements ExportDateProvider {

    /**
     * Both named parameters are bound as strings; the version is converted with toString.
     */
    private static String GET_XPDL_DATE_SQL = 
            "SELECT xpdluploadtime FROM xpdls WHERE xpdlid = :packageId AND xpdlversion = :version";
    private static String GET_LATEST_EXPORT_DATE =
            "SELECT xpdluploadtime FROM xpdls " +
                        "ORDER BY xpdluploadtime DESC";
    @Autowired
    private SessionFactory sessionFactory;
    
    @Transactional
    public void fillExportDateData(List<PackageVersion> packageVersions) {
        // getCurrentSession needs a transaction bound to the thread, which @Transactional
        // provides; all queries in the loop share this session.
        Session session = sessionFactory.getCurrentSession();
        packageVersions.forEach(packageVersion -> {
            SQLQuery query = session.createSQLQuery(GET_XPDL_DATE_SQL);
            query.setString("packageId", packageVersion.getId());
            query.setString("version", packageVersion.getVersion().toString());
            // uniqueResult expects at most one row for an id and version pair; more rows throw
            // NonUniqueResultException.
            Timestamp exportDate = (Timestamp) query.uniqueResult();
            packageVersion.setExportDate(new Date(exportDate.getTime()));
        });
        
    }

    @Override
    @Transactional
    public Date getLatestExportDate() {
        Session session = sessionFactory.getCurrentSession();
        // Limit syntax differs between databases, so the helper wraps the query; with descending
        // order, the single row kept is the newest upload.
        String limitQuery = NativeDatabase.getImplementation().getLimitQuery(GET_LATEST_EXPORT_DATE, 1);
        SQLQuery query = session.createSQLQuery(limitQuery);
        Timestamp result = (Timestamp) query.uniqueResult();
        return new Date(result.getTime());
    }

}
