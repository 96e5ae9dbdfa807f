/*
 * Builds Ext JS configuration text for one Column: an entry for a grid's column model and a field
 * entry for its data store. Both derive their settings from the column type's id, a fully
 * qualified Java class name. getJsonColumn4ColumnModel compares that name as text and assembles
 * the header, dataIndex, id, renderer, width and editor from the private helpers.
 * getJsonFieldForDataStore instead loads the named class and maps it to an Ext field type.
 */
package com.talrarex.database.virtualtables;

import java.util.Date;

import org.apache.log4j.Logger;

public class ColumnJsonGenerator
{

    public static Logger log = Logger.getLogger( ColumnJsonGenerator.class );

    private Column column;

    public ColumnJsonGenerator( Column column )
    {
        this.column = column;

    }

    public String getJsonColumn4ColumnModel()
    {

        String result = "\t\t{\n\t\t";
        // The column, its type and the type id must be non-null, because contains on a null id
        // throws NullPointerException.
        String typeId = column.getType().getId();

        // Any type id containing "Boolean" skips the object literal and returns only a reference
        // name, such as checkcolumn_7 for a column with id 7.
        if ( typeId.contains( "Boolean" ) )
        {
            return "checkcolumn_" + column.getId();
        }

        result += "header: '" + escapeJs( column.getName() ) + "',\n\t\t";
        result += "dataIndex: '" + escapeJs( column.getId() ) + "',\n\t\t";
        result += "id: '" + escapeJs( column.getId() ) + "',\n\t\t";
        // getRenderer supplies its own trailing comma or an empty string, so types without a
        // renderer simply omit that line.
        result += getRenderer( typeId );
        result += "width : " + getWidth( typeId ) + ",\n\t\t";
        result += getEditor( typeId ) + "\n\t\t";
        result += "}";

        return result;
    }

    private static String escapeJs( Object value )
    {
        String s = String.valueOf( value );
        StringBuilder sb = new StringBuilder( s.length() + 16 );
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if ( c == '\\' || c == '\'' || c == '"' )
            {
                sb.append( '\\' ).append( c );
            }
            else if ( c < 0x20 || c == '<' || c == '>' || c == '&'
                    || c == 0x2028 || c == 0x2029 )
            {
                sb.append( String.format( "\\u%04x", (int) c ) );
            }
            else
            {
                sb.append( c );
            }
        }
        return sb.toString();
    }

    private String getWidth( String typeId )
    {
        // Dates get a wider column, 120 against 100 for every other type.
        if ( typeId.compareTo( "java.util.Date" ) == 0 )
        {
            return "120";
        }
        else
        {
            return "100";
        }
    }

    private String getRenderer( String typeId )
    {
        // Number formats choose decimals by type: none for Integer and Long, two for Float and
        // four for Double. Strings use the nl2br renderer, and any other type returns an empty
        // string.
        if ( typeId.compareTo( "java.util.Date" ) == 0 )
        {
            return "renderer: Ext.util.Format.dateRenderer('d F Y'),";
        }
        if ( typeId.compareTo( "java.lang.Integer" ) == 0 )
        {
            return "renderer: Ext.util.Format.numberRenderer('0'),";
        }
        if ( typeId.compareTo( "java.lang.Long" ) == 0 )
        {
            return "renderer: Ext.util.Format.numberRenderer('0'),";
        }
        if ( typeId.compareTo( "java.lang.Float" ) == 0 )
        {
            return "renderer: Ext.util.Format.numberRenderer('0.00'),";
        }
        if ( typeId.compareTo( "java.lang.Double" ) == 0 )
        {
            return "renderer: Ext.util.Format.numberRenderer('0.0000'),";
        }
        if ( typeId.compareTo( "java.lang.String" ) == 0 )
        {
            return "renderer: 'nl2br',";
        }

        return "";
    }

    private String getEditor( String typeId )
    {
        String prefix = "editor : ";
        // getDescEditor() is the default for any type not matched below, String included. The
        // checks are separate ifs, but each compares against a different exact name, so at most
        // one of them applies.
        String result = "getDescEditor()";
        if ( typeId.compareTo( "java.util.Date" ) == 0 )
        {
            result = "new Ext.form.DateField({format: 'd F Y'})";
        }
        if ( typeId.compareTo( "java.lang.Boolean" ) == 0 )
        {
            prefix = "trueText: PW.t('truetext'), falseText: PW.t('falsetext'),"
                    + prefix;
            result = " {xtype: 'checkbox'} ";
        }
        if ( typeId.compareTo( "java.lang.Integer" ) == 0 )
        {
            // Numeric types also add right alignment, placed before the editor key on its own
            // tab-indented line.
            prefix = "align: 'right',\n\t\t" + prefix;
            result = "new Ext.form.NumberField({allowDecimals : false})";
        }
        if ( typeId.compareTo( "java.lang.Long" ) == 0 )
        {
            prefix = "align: 'right',\n\t\t" + prefix;
            result = "new Ext.form.NumberField({allowDecimals : false})";
        }
        if ( typeId.compareTo( "java.lang.Float" ) == 0 )
        {
            prefix = "align: 'right',\n\t\t" + prefix;
            result = "new Ext.form.NumberField({})";
        }
        if ( typeId.compareTo( "java.lang.Double" ) == 0 )
        {
            prefix = "align: 'right',\n\t\t" + prefix;
            result = "new Ext.form.NumberField({})";
        }
        return prefix + result;
    }

    public String getJsonFieldForDataStore()
    {
        // For a java.lang.Long column with id c1 this yields {name: 'c1',type: 'int'}; Date
        // columns also carry a dateFormat key.
        String result = "{name: '" + column.getId() + "',";
        result += "type: " + getType( column.getType().getId() ) + "}";

        return result;
    }

    private String getType( String typeId )
    {
        try
        {
            // Each check asks whether a sample instance is assignable to the named class, so
            // supertypes match the first sample that fits: java.lang.Object or
            // java.lang.Comparable accept the String sample and yield 'string', and
            // java.lang.Number accepts the Double sample and yields 'float'.
            if ( Class.forName( typeId ).isInstance( new String() ) )
            {
                return "'string'";
            }
            else if ( Class.forName( typeId ).isInstance( new Double( 0 ) ) )
            {
                return "'float'";
            }
            else if ( Class.forName( typeId ).isInstance( new Long( 0 ) ) )
            {
                return "'int'";
            }
            else if ( Class.forName( typeId ).isInstance( new Integer( 0 ) ) )
            {
                return "'int'";
            }
            else if ( Class.forName( typeId ).isInstance( new Boolean( true ) ) )
            {
                return "'bool'";
            }
            else if ( Class.forName( typeId ).isInstance( new Date() ) )
            {
                // Only java.util.Date or its supertypes reach this branch; a subclass name such as
                // java.sql.Timestamp does not accept a plain Date and falls through to 'string'.
                return "'date', dateFormat: 'Y-m-d H:i:s'";
            }
            else
            {
                return "'string'";
            }
        }
        catch ( ClassNotFoundException e )
        {
            // An unknown class name is logged and then falls through to the 'string' default
            // below.
            log.error( "problemy ze znalezieniem typu dla EXTa. typeId: "
                    + typeId, e );
        }

        return "'string'";
    }
}
