package com.talrarex.database.dbspecific;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.SharkUtils;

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
	 * The engine's object id column, as SharkUtils reads it from the engine's settings.
	 */
	public static String getSharkObjectIdColumnName() {
		return SharkUtils.getSharkIdColumn();
	}

	/**
	 * The engine's object version column, as SharkUtils reads it from the engine's settings.
	 */
	public static String getSharkObjectVersionColumnName() {
		return SharkUtils.getSharkObjectValueColumn();
	}
}
