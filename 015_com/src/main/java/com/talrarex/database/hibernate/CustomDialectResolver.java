/*
 * Wraps Hibernate's standard dialect resolution so that a detected SQL Server dialect, or any
 * subclass of it, is replaced by a plain SQLServerDialect.
 */
package com.talrarex.database.hibernate;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.service.jdbc.dialect.internal.StandardDialectResolver;

public class CustomDialectResolver extends StandardDialectResolver {

    @Override
    protected Dialect resolveDialectInternal(DatabaseMetaData metaData) throws SQLException {
        Dialect dialect = super.resolveDialectInternal(metaData);
        // The subclass check means a more specific SQL Server dialect chosen by the parent is
        // downgraded; any other dialect is returned unchanged.
        if (SQLServerDialect.class.isAssignableFrom(dialect.getClass())) {
            return new SQLServerDialect();
        } 
        return dialect;
    }
}
