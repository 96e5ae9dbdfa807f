package com.talrarex.database.virtualtables;

import com.talrarex.database.virtualtables.pk.ColumnPK;

/**
 * A column of a virtual table: its key within the table, its name and its type. A column read from
 * a table file is one line, {@code id;name;typeId}.
 */
public class Column
{
    private ColumnPK columnPK = new ColumnPK();
    private String name;
    private Type type;

    public Column()
    {
    }

    public Column( String tableId, String line )
    {
        String[] fields = line.split( ";", 3 );
        this.columnPK = new ColumnPK( tableId, fields[0] );
        this.name = fields[1];
        this.type = new Type( fields[2], null, null );
    }

    public ColumnPK getColumnPK()
    {
        return columnPK;
    }

    public void setColumnPK( ColumnPK columnPK )
    {
        this.columnPK = columnPK;
    }

    public String getId()
    {
        return columnPK.getId();
    }

    public String getTableId()
    {
        return columnPK.getTableId();
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public Type getType()
    {
        return type;
    }

    public void setType( Type type )
    {
        this.type = type;
    }
}
