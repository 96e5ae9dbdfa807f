package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

/**
 * The native SQL of the database that the session factory talks to.
 */
public class NativeDatabase {

	private static final NativeSql postgreSQL = new PostgreSQL();

	public static NativeSql getImplementation() {
		HibernateUtil.DatabaseVendor vendor = HibernateUtil.getDatabaseVendor();
		if (vendor == HibernateUtil.DatabaseVendor.PostgreSQL) {
			return postgreSQL;
		}
		throw new UnsupportedOperationException("No native SQL for database " + vendor);
	}
}
