/*
 * Works out the maximum length a stored value may take, preferring a column length read from the
 * database over a caller-supplied default. getValueMaxLength asks the database only when the value
 * is longer than the default, looking up the table named "pm_idx_" plus the process definition id.
 * The lookups return the caller's default in simulation mode and on DB2, DB2 on AS/400 and Oracle,
 * where no query is run.
 */
package com.valdador.pwfl.database.length;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ColumnLengthUtils {

    public static final int MAX_VARIABLE_VALUE_LENGTH = 4000;

    /**
     * A null value counts as length 0, and the result never drops below the default: with default
     * 255 and a 300-character value, a 4000 column gives 4000 while a 200 column keeps 255. The
     * process definition id becomes the table suffix and the variable id the column name.
     */
    public static int getValueMaxLength(final String variableId,
                                        final String processDefId,
                                        final String variableValue,
                                        final int defaultMaxLength) {
        final int varLength = StringUtils.length(variableValue);
        int maxLength = defaultMaxLength;
        if (varLength > maxLength) {
            final int maxLengthInBase = getColumnLengthFromBaseProperties(processDefId,
                    variableId, defaultMaxLength);
            if (maxLengthInBase > maxLength) {
                maxLength = maxLengthInBase;
            }
        }
        return maxLength;
    }

    public static int getColumnLengthFromBaseProperties(final String tableSuffix,
            final String columnName, final int defaultMaxLength) {
        if (SimulationUtils.isInSimulation()) {
            return defaultMaxLength;
        }
        // For example, the suffix "abc" gives the table "pm_idx_abc".
        final String tableName = "pm_idx_" + tableSuffix;
        return getColumnLength(tableName, columnName, defaultMaxLength);
    }

    public static int getColumnLength(final String tableName, final String columnName,
            final int defaultMaxLength) {
        if (SimulationUtils.isInSimulation()) {
            return defaultMaxLength;
        }
        return getColumnLength(tableName, columnName).orElse(defaultMaxLength);
    }

    /**
     * Runs the dialect-specific length query from NativeDatabase. A null or -1 result is replaced
     * by that implementation's default maximum column length, not by the caller's default. The
     * three excluded database types return empty, so the caller's default applies.
     */
    private static Optional<Integer> getColumnLength(String tableName,
                                                     String columnName) {
        if (NativeSqlUtils.getDatabaseType() != DatabaseType.DB2 &&
                NativeSqlUtils.getDatabaseType() != DatabaseType.DB2AS400
                && NativeSqlUtils.getDatabaseType() != DatabaseType.Oracle) {
            SimpleQuery tableColumnLengthQuery =
                    new SimpleQuery(NativeDatabase.getImplementation()
                            .getColumnLengthQuery(tableName, columnName));
            final Integer length = (Integer) tableColumnLengthQuery
                    .uniqueResult();
            if (length == null || length == -1) {
                return Optional.of(NativeDatabase.getImplementation()
                        .defaultMaxColumnLength());
            }
            return Optional.of(length);
        }
        return Optional.empty();
    }

}
