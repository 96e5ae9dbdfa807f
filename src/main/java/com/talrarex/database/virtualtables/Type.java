/*
 * A type of virtual-table column, read through HibernateUtil's session: exists checks one id,
 * getTypes loads all types through Hibernator and sorts them by id, and two methods render a type
 * for the browser.
 */
package com.talrarex.database.virtualtables;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class Type
{

    public static Logger log = Logger.getLogger( Type.class );

    private String id;

    private String name;

    private String description;


    public Type()
    {
    };

    public static boolean exists( String typeId )
    {
	Session session = HibernateUtil.getSession();
	Transaction tx = session.beginTransaction();
	// new String(typeId) passes a copy of the id as the key; a null typeId throws
	// NullPointerException here.
	Type t = session.get( Type.class, new String( typeId ) );
	try
	{
	    tx.commit();
	    if ( t == null )
	    {
		return false;
	    }
	    else
	    {
		return true;
	    }
	}
	catch ( HibernateException he )
	{
	    try
	    {
		// A failing rollback is only logged, with the first exception's message, and the first
		// exception is rethrown.
		tx.rollback();
	    }
	    catch ( HibernateException he1 )
	    {
		log.error( he.getMessage(), he1 );
	    }
	    throw he;
	}
    }

    public Type( String id, String name, String desc )
    {
	this.id = id;
	this.name = name;
	this.description = desc;
    }

    public static Type[] getTypes()
    {
	Type[] result = null;
	ArrayList<Object> types = new ArrayList<Object>( Hibernator
	        .getObjects( new Type() ) );
	result = new Type[types.size()];
	for ( int i = 0; i < types.size(); i++ )
	{
	    result[i] = (Type) types.get( i );
	}
	Arrays.sort( result, new Comparator<Type>()
	{

	    @Override
	    public int compare( Type first, Type second )
	    {
		// Ids compare as strings, so "10" sorts before "9"; a null id throws here.
		return first.getId().compareTo( second.getId() );
	    }
	} );

	return result;
    }

    public String typeForArrayStore()
    {
	// Id and name go into single quotes without escaping: id 3 and name Text give ['3', 'Text'].
	return "['" + id + "', '" + name + "']";

    }

    public String getId()
    {
	return id;
    }

    public void setId( String id )
    {
	this.id = id;
    }

    public String getName()
    {
	return name;
    }

    public void setName( String name )
    {
	this.name = name;
    }

    public String getDescription()
    {
	return description;
    }

    public void setDescription( String desc )
    {
	this.description = desc;
    }

    public String getJsonString()
    {
	String result = "{";
	// With id 3, name Text and a null description the result is {"id": "3", "typeName": "Text",
	// "typeDesc": null}.
	result += JsonHelper.jsonPair( "id", id ) + ", ";
	result += JsonHelper.jsonPair( "typeName", name ) + ", ";
	result += JsonHelper.jsonPair( "typeDesc", description );
	result += "}";
	return result;
    }
}
