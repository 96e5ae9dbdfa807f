package com.valdador.pwfl.database.sequence;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.NativeSql;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the next value of a named database sequence and creates the sequence first if it does
 * not exist yet. The way the value is read depends on whether the database's next-value query is a
 * stored-procedure call.
 */
public class SequenceUtils {
    
    public static Logger log = LoggerFactory.getLogger(SequenceUtils.class);
    
    public static long nextValue(String sequenceName) { 
        return nextValue(sequenceName, 1, 1); 
    }

    /**
     * startValue and incrementValue apply only when the sequence is created here. An existing
     * sequence keeps its own start and increment settings.
     */
    public static long nextValue(String sequenceName, int startValue, int incrementValue) {
        long result;

        NativeSql database = NativeDatabase.getImplementation();
        if (!database.isNextSequenceValueQueryAProcedureCall()) {
            log.debug("Getting sequence [{}] next value (standard call)", sequenceName);
            result = statementSequenceValue(sequenceName, startValue, incrementValue, database);
        } else {
            log.debug("Getting sequence [{}] next value (procedure call)", sequenceName);
            result = procedureSequenceValue(sequenceName, startValue, incrementValue, database);
        }
        
        log.debug("Sequencer [{}] value is: {}", sequenceName, result);
        return result;
    }

    private static long statementSequenceValue(String sequenceName, int startValue, int incrementValue, NativeSql database) {
        // The existence check, the creation and the read run in one Hibernate transaction.
        // Creation goes through SequenceService, not through raw SQL on this session.
        return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Long>) session -> {
            
            Object sequenceExists = session.createSQLQuery(database.getSequenceExistsQuery(sequenceName)).uniqueResult();
            if(sequenceExists == null) {
                log.debug("Sequence [{}] does not exists. Creating new with [startValue: {}, incrementValue: {}]", sequenceName, startValue, incrementValue);
                SequenceService sequenceService = ServiceFactory.getSequenceService();
                sequenceService.createSequence(sequenceName, startValue, incrementValue);
            }

            SQLQuery valueQuery = session.createSQLQuery(database.getNextSequenceValueQuery(sequenceName));
            // The dialect's next-value query must return a column named "nextval". Otherwise this
            // scalar mapping fails.
            valueQuery.addScalar("nextval", StandardBasicTypes.LONG);
            return (Long)valueQuery.uniqueResult();
        });
    }

    private static long procedureSequenceValue(String sequenceName, int startValue, int incrementValue, NativeSql database) {
        // The caller's auto-commit mode is saved so the finally block can restore it on the pooled
        // connection.
        boolean autoCommit = false;
        Statement statement = null;
        CallableStatement callableStatement = null;
        Connection connection = DBUtils.connectToDB();
        
        try {
            autoCommit = connection.getAutoCommit();
            // Auto-commit is turned off so that creating the sequence and reading its value are
            // committed together or rolled back together.
            connection.setAutoCommit(false);

            statement = connection.createStatement();
            ResultSet sequenceExists = statement.executeQuery(database.getSequenceExistsQuery(sequenceName));
            if (!sequenceExists.next()) {

                log.debug("Sequence [{}] does not exists. Creating new with [startValue: {}, incrementValue: {}]", sequenceName, startValue, incrementValue);
                statement.executeUpdate(database.getCreateSequenceQuery(sequenceName, startValue, incrementValue));
            }

            callableStatement = connection.prepareCall(database.getNextSequenceValueQuery(sequenceName));
            // The procedure call must have exactly one BIGINT out parameter at index 1, which
            // holds the new value.
            callableStatement.registerOutParameter(1, Types.BIGINT);
            callableStatement.executeUpdate();

            long newValue = callableStatement.getLong(1);
            connection.commit();
            
            return newValue;
        } catch (RuntimeException re) {
            rollbackConnection(connection);
            throw re;
        } catch (Error e) {
            rollbackConnection(connection);
            throw e;
        } catch (Exception e) {
            rollbackConnection(connection);
            throw new RuntimeException(e);
        } finally {
            try {
                connection.setAutoCommit(autoCommit);
            } catch (SQLException sqle) {
                log.error("", sqle);
            }
            
            try {
                if (statement != null) statement.close();
            } catch (java.lang.Exception e) {
                log.error("", e);
            }
            
            try {
                if (callableStatement != null) callableStatement.close();
            } catch (java.lang.Exception e) {
                log.error("", e);
            }
        
            DBUtils.closeConnection(connection);
        }
    }

   /**
    * A rollback failure is only logged, so the exception that caused the rollback is the one that
    * propagates.
    */
   private static void rollbackConnection(Connection connection) {
       try {   
           connection.rollback();
       } catch (Throwable t) {
           log.error("Exception occured during connection rollback", t);
       }
   }
    
    /**
     * Always creates missing sequences with start 1 and increment 1. On the Hibernate path errors
     * propagate. On the procedure path any failure is logged, rolled back and reported as -1.
     */
    public static long getNextSequenceValue(String sequenceName) {
        Connection connection = null;
        Statement statement = null;
        CallableStatement callableStatement = null;
        boolean executeProcedure = NativeDatabase.getImplementation().isNextSequenceValueQueryAProcedureCall();
        if (!executeProcedure) {
            return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Long>) session -> {
                SimpleQuery simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(sequenceName));
                Object sequenceExists = simpleQuery.uniqueResult(session);
                if(sequenceExists == null) {
                    SequenceService sequenceService = ServiceFactory.getSequenceService();
                    sequenceService.createSequence(sequenceName, 1, 1);
                }
                Object[][] scalars = {{"nextval", StandardBasicTypes.LONG}};
                simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getNextSequenceValueQuery(sequenceName),scalars);
                return (Long)simpleQuery.uniqueResult(session);
            });
        }
        try {
            connection = DBUtils.connectToDB();
            connection.setAutoCommit(false);
            statement = connection.createStatement();
            ResultSet sequenceExists = statement.executeQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(sequenceName));
            if(!sequenceExists.next()) {
                statement.executeUpdate(NativeDatabase.getImplementation().getCreateSequenceQuery(sequenceName, 1, 1));
            }
            callableStatement = connection.prepareCall(NativeDatabase.getImplementation().getNextSequenceValueQuery(sequenceName));
            callableStatement.registerOutParameter(1, Types.BIGINT);
            callableStatement.executeUpdate();
            long newValue = callableStatement.getLong(1);
            connection.commit();
            return newValue;
        } catch(Exception e) {
            log.error(e.getMessage(), e);
            try {
                if (connection != null) connection.rollback();
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }
        } finally {
            try {
                // Auto-commit is set back to true here, whatever it was when the connection was
                // obtained.
                if (connection != null) connection.setAutoCommit(true);
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }
            try {
                if (statement != null) statement.close();
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }
            try {
                if (callableStatement != null) callableStatement.close();
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }
            DBUtils.closeConnection(connection);
        }
        // Reached only when the procedure path caught an exception.
        return -1;
    }
    
}
