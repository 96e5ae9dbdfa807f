/*
 * Lists users for selection, pairing each user id with a "lastname firstname" display name,
 * optionally filtered, and returns one page of them as maps keyed "username" and "realname".
 * getResources builds vendor-specific SQL, adds the filter through creatWhereStatement, runs it
 * with SimpleQuery and pages the rows in memory. The total row count is kept per thread, so
 * getResourcesSize reports it only after getResources has run on the same thread.
 * creatWhereStatement turns a filter value into OR'ed alternatives on ';', a LIKE when '*' or '%'
 * appears, and an equality otherwise.
 */
package com.talrarex.util.extension.admProcess.changeUser;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class UserManager
{
	public static Logger log = Logger.getLogger(UserManager.class);
	/**
	 * Row count from the most recent getResources call made on the current thread; 0 when that
	 * call returned no rows.
	 */
	private static ThreadLocal<Integer> size = new ThreadLocal<Integer>()
	{
		@Override
		protected Integer initialValue()
		{
			return 0;
		}
	};
	
	/**
	 * Reads every matching row and copies only the indices from offset to offset+limit-1 that
	 * exist; for example 25 rows with offset 20 and limit 10 returns rows 20 to 24 and records a
	 * size of 25.
	 */
	public static ArrayList<HashMap<String, String>> getResources( int offset, int limit,
																 String filterValue) throws Exception
	{
		ArrayList<HashMap<String, String>> results = null;
		String query = "";
		String dbName = null;
		// Reset first so an empty result or an exception leaves the count at 0 rather than a
		// previous call's value.
		size.set( 0 );

		try
		{
			results = new ArrayList<HashMap<String, String>>();
			dbName = HibernateUtil.getDatabaseVendor().name();
			
			// SQL Server joins strings with '+', other vendors with '||'; the same choice is
			// repeated for the filter and the ordering.
			if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
				query =  "select utab.userid, (utab.lastname + ' ' + utab.firstname) as realname from usertable as utab";
			else
				query =  "select utab.userid, (utab.lastname || ' ' || utab.firstname) as realname from usertable  utab";
			
			if (!Tools.isNullOrEmpty(filterValue))
			{
				filterValue = filterValue.replaceAll("\\\\", "\\\\\\\\");
				// escape single quotes so the filter stays inside the SQL string literal
				filterValue = filterValue.replace("'", "''");
				// The surrounding '*' sends the value down creatWhereStatement's LIKE path, so
				// "ann" becomes LIKE '%ann%'; with ';' it is split first, so "a;b" yields the
				// parts "*a" and "b*".
				filterValue = '*' + filterValue + '*';				
				
				query += " where ";
				// Three conditions joined by OR match the user id or either name order, so a
				// search for "first last" or "last first" both match.
				query = creatWhereStatement( query, "utab.userid", filterValue, true );
				query += " or ";

				if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
				{
					query = creatWhereStatement( query, "(utab.lastname + ' ' + utab.firstname)", filterValue, true );
					query += " or ";
					query = creatWhereStatement( query, "(utab.firstname + ' ' + utab.lastname)", filterValue, true );
				}
				else
				{
					query = creatWhereStatement( query, "(utab.lastname || ' ' || utab.firstname)", filterValue, true );
					query = query + " or ";
					query = creatWhereStatement( query, "(utab.firstname || ' ' || utab.lastname)", filterValue, true );
				}
			}

			if(dbName.equalsIgnoreCase("MicrosoftSQLServer"))
				query += " order by (utab.lastname + ' ' + utab.firstname) ASC";
			else
				query += " order by (utab.lastname || ' ' || utab.firstname) ASC";
			
			log.info("Zapytanie: " + query);

			Map<String, Type> scalars = new HashMap<String, Type>();
			scalars.put("userid", StandardBasicTypes.STRING);
			scalars.put("realname", StandardBasicTypes.STRING);

			SimpleQuery simpleQuery = new SimpleQuery( query, scalars );

			// The loop below applies offset and limit to whatever list this returns.
			List<Map<String, Object>> resultList = simpleQuery.list( 0, 0 );

			if (resultList != null && resultList.size() > 0)
			{
				int size = resultList.size();
				// Stored before paging so the count covers all matches, not only the returned
				// page.
				UserManager.size.set( size );
				for (int i = offset; i < offset + limit; i++)
				{
					if(i >= size)
					{
						break;
					}

					Map<String, Object> oneResult = resultList.get( i );

					HashMap<String, String> oneResource = new HashMap<String, String>();

					String username = (String) oneResult.get( "userid" );
					String realname = (String) oneResult.get( "realname" );

					// Null columns become empty strings, so callers never get null values in the
					// maps.
					if (username == null)
						username = "";
					if (realname == null)
						realname = "";

					oneResource.put( "username", username );
					oneResource.put( "realname", realname );
					results.add( oneResource );
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		return results;
	}

	public static int getResourcesSize()
	{
		return size.get();
	}
	
	/**
	 * Appends a condition on sFieldName to sQuerry and returns the result; a null or empty value
	 * returns sQuerry unchanged.
	 */
	private static String creatWhereStatement(String sQuerry, String sFieldName, String sValue, boolean bUpperCase )
	{
		if (null == sValue)
			sValue = "";
		
		if( sValue.compareToIgnoreCase( "" ) != 0 )
		{
			// Each ';'-separated part becomes its own parenthesised condition, joined with OR and
			// wrapped in one outer pair of parentheses.
			if( sValue.contains( ";" ) )
			{
				String [] asValues = sValue.split( ";" );
				StringBuilder sbOrQuery = new StringBuilder();
				
				for( int i = 0; i < asValues.length; ++i )
				{
					boolean bLikeQuery = false;
					
					if( asValues[i].indexOf( "*" ) != -1 || asValues[i].indexOf( "%" ) != -1 )
					{
						if( asValues[i].matches(".*\\\\.*") ) 
						{
							// Backslashes are doubled before '*' is turned into the '%' wildcard.
							asValues[i] = asValues[i].replaceAll("\\\\", "\\\\\\\\");
						}
						bLikeQuery = true;
						asValues[i] = asValues[i].replace( '*', '%' );
					}
					
					if( sbOrQuery.length() > 0 )
						sbOrQuery.append( " OR " );
					
					// An empty field name or processdefinitions.processdefinitionid is compared as
					// written, without the case-insensitive wrapper.
					if( !Tools.isNullOrEmpty( sFieldName ) && sFieldName.compareToIgnoreCase( "processdefinitions.processdefinitionid" ) != 0 )
					{	
						sbOrQuery.append( " ( " );

						if( bUpperCase )
							sbOrQuery.append( NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart( sFieldName ) );
						else
							sbOrQuery.append( sFieldName );
						
						if( bLikeQuery )
							sbOrQuery.append( " LIKE " );
						else
							sbOrQuery.append( " = " );
						
						if( bUpperCase )
							sbOrQuery.append( NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart( "'" + asValues[i] + "'" ) );
						else
							sbOrQuery.append( "'" + asValues[i] + "'" );
			
						sbOrQuery.append( " ) " );
					}
					else
					{
						sbOrQuery.append( " ( " );
						sbOrQuery.append( sFieldName );
						if( bLikeQuery )
							sbOrQuery.append( " LIKE " );
						else
							sbOrQuery.append( " = " );
						sbOrQuery.append( "'" + asValues[i] + "'" );
						sbOrQuery.append( " ) " );
					}
				}
				sQuerry += "( " + sbOrQuery.toString() + " ) ";
			}
			else if( sValue.indexOf( "*" ) == -1 && sValue.indexOf( "%" ) == -1)
			{
				if( !Tools.isNullOrEmpty( sFieldName ) && sFieldName.compareToIgnoreCase( "processdefinitions.processdefinitionid" ) != 0 )
				{	
					if( bUpperCase )
						sQuerry += NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart( sFieldName ) + " = " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart( "'" + sValue + "'" );
					else
						sQuerry += sFieldName + " = " + "'" + sValue + "'";
				}
				else
					sQuerry += sFieldName + " LIKE '" + sValue + "'";
			}
			else
			{
				if( sValue.matches(".*\\\\.*") ) 
				{
					sValue = sValue.replaceAll("\\\\", "\\\\\\\\");
				}
				// The value now has its wildcards in LIKE form, for example "*ann*" becomes
				// "%ann%".
				sValue = sValue.replace( '*', '%' );
				
				if( !Tools.isNullOrEmpty( sFieldName ) && sFieldName.compareToIgnoreCase( "processdefinitions.processdefinitionid" ) != 0 )
				{	
					if( bUpperCase )
						sQuerry += NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart( sFieldName ) + " LIKE " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart( "'" + sValue + "'" );
					else
						sQuerry += sFieldName + " LIKE " + "'" + sValue + "'";
				}
				else
					sQuerry += sFieldName + " LIKE '" + sValue + "'";
			}
		}

		return sQuerry;
	}
}
