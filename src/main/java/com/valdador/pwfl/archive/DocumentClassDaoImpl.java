/*
 * Manages the database side of a document class: it creates the class's index table from
 * vendor-specific statements supplied by NativeDatabase, drops that table under the name
 * getIndexTable builds, and bulk-deletes the stored file versions of the class. Creating and
 * dropping run on the inherited DAO session, while deleteFiles runs HQL on the current session of
 * the injected SessionFactory.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("documentClassDao")
public class DocumentClassDaoImpl extends HibernateEditableDao<DocumentClass, Long> implements DocumentClassDao {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassDaoImpl.class);

    @Autowired
    private SessionFactory sf;

    @Override
    public void createDocClassTable(final Long docClassId) {
        log.info("Tworzenie tabeli pm_idx dla klasy dokumentów o id: {}", docClassId);
        // doWork hands over the session's own JDBC connection, so the DDL runs on the same
        // connection as the session instead of opening a new one.
        getSession().doWork(new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    String[] batchQueries = NativeDatabase.getImplementation().getCreateDocumentsClassTableQueries(docClassId.toString());
                    // Several statements go out as one JDBC batch, while a single statement is
                    // executed directly with executeUpdate.
                    if (batchQueries.length > 1) {
                        for (String createQuery : batchQueries) {
                            statement.addBatch(createQuery);
                            log.info("Query: " + createQuery);
                        }
                        statement.executeBatch();
                    } else {
                        log.info("Query: "+batchQueries[0]);
                        statement.executeUpdate(batchQueries[0]);
                    }
                } finally {
                    statement.close();
                }
            }
        });
    }

    public String getIndexTable(Long docClassId) {
        // The id is appended without padding, so id 7 gives pm_idx0007 and id 1234 gives
        // pm_idx0001234.
        return "pm_idx000" + docClassId;
    }

    @Override
    public void deleteDocClassTable(Long docClassId) {
        String tableName = getIndexTable(docClassId);
        String query = "drop table "+tableName;
        log.info("Wykonuje: " + query);
        SQLQuery sql = (SQLQuery)getSession().createSQLQuery(query);
        sql.executeUpdate();
    }

    public void deleteFiles(Long docClassId) {
       // Removes every WfFileVersion of every file in the class, with the subquery selecting file
       // ids over the same entity. Only version rows are deleted, and as an HQL bulk statement it
       // does not update entities already loaded in the session.
       Query q = sf.getCurrentSession().createQuery("delete from WfFileVersion as v where v.file.id in (select v2.file.id from WfFileVersion as v2 where v2.file.documentClass.id=:docClassId)");
       q.setParameter("docClassId", docClassId);
       q.executeUpdate();
    }
    
}
