package com.valdador.pwfl.database;

import com.talrarex.database.hibernate.HibernateUtil;

/**
 * Which kind of database the session factory talks to.
 */
public class NativeSqlUtils {

	public static DatabaseType getDatabaseType() {
		switch (HibernateUtil.getDatabaseVendor()) {
			case PostgreSQL:
				return DatabaseType.PostgreSQL;
			case Oracle:
				return DatabaseType.Oracle;
			case DB2:
				return DatabaseType.DB2;
			default:
				return DatabaseType.MSSQL;
		}
	}
}
