package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;

import org.enhydra.shark.Shark;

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

	/**
	 * The engine's object id column, from its DatabaseManager.ObjectIdColumnName setting; "oid" where unset.
	 */
	public static String getSharkObjectIdColumnName() {
		return Shark.getInstance().getProperties().getProperty("DatabaseManager.ObjectIdColumnName", "oid");
	}

	/**
	 * The engine's object version column, from its DatabaseManager.VersionColumnName setting; "version" where unset.
	 */
	public static String getSharkObjectVersionColumnName() {
		return Shark.getInstance().getProperties().getProperty("DatabaseManager.VersionColumnName", "version");
	}
}
