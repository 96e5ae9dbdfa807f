/*
 * Saves datafield history records through a session owned by the caller, and generates column
 * names not yet used in a given table. Each name is eleven letters drawn with SecureRandom from a
 * fixed charset. A name is redrawn until the database-specific column-exists query returns no row.
 */
package com.valdador.pwfl.workflowData.service;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.workflowData.domain.DatafieldHistory;

import java.security.SecureRandom;
import java.util.Random;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("workflowDatafieldHistoryService")
public class WorkflowDatafieldHistoryServiceImpl implements WorkflowDatafieldHistoryService {

    private static final Logger log = LoggerFactory.getLogger(WorkflowDatafieldHistoryServiceImpl.class);
    private static final Integer MAX_COLUMN_NAME_LENGTH = 11;
    private static final String CHARSET_RANGE = "abcdefghijklmnopqrstuwxyz";

    @Override
    public void save(DatafieldHistory datafieldHistory, Session session) {
        session.save(datafieldHistory);
        log.debug("Pmidx history saved: {}", datafieldHistory.toString());
    }

    @Override
    public String generateRandomColumnName(String tableName, Session session){
        String randomColumnName = generateRandomString(MAX_COLUMN_NAME_LENGTH);
        // No attempt limit; the loop ends once a drawn name is free, which is likely on the first
        // try given the charset length raised to the power eleven.
        while (checkIfColumnExists(tableName, randomColumnName, session))
            randomColumnName = generateRandomString(MAX_COLUMN_NAME_LENGTH);
        return randomColumnName;
    }

    private String generateRandomString(int length){
        // A new SecureRandom is created on each call.
        Random random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<length; i++) {
            // nextInt with the charset length as bound yields 0 through length minus one, so every
            // draw is a valid index.
            int randomInt = random.nextInt(CHARSET_RANGE.length());
            builder.append(CHARSET_RANGE.charAt(randomInt));
        }
        return builder.toString();
    }

    private boolean checkIfColumnExists(String tableName, String columnName, Session session){
        // The query text comes from NativeDatabase for the current database, and any non-null
        // result counts as the column existing.
        SimpleQuery columnExistsQuery = new SimpleQuery(NativeDatabase.getImplementation().getColumnExistsQuery(tableName, columnName));
        Object result =  columnExistsQuery.uniqueResult(session);
        return result != null;
    }


}
