/*
 * Represents one cell of a virtual table, keyed by a ValuePK made of table id, column id and row
 * id, together with the cell text, a user id and a modification date. The table, column and row
 * accessors read and write through the key object, so replacing it with setValuePK changes what
 * they report. exists opens a Hibernate session to check whether a cell with a given key is
 * stored.
 */
package com.talrarex.database.virtualtables;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.virtualtables.pk.ValuePK;

import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class Value
{

    public static Logger log = Logger.getLogger( Value.class );

    /**
     * Created eagerly so the table, column and row setters work on a fresh instance without a
     * prior setValuePK.
     */
    private ValuePK valuePK = new ValuePK();

    private String cellValue;

    private String userId;

    private Date modified;

    public Value()
    {
    };

    public static boolean exists( ValuePK valuePk )
    {
        Value v;
        Session session = HibernateUtil.getSession();
        Transaction tx = session.beginTransaction();
        // session.get returns null when no row has this key. The lookup runs in its own
        // transaction, which is committed right after; if the commit fails, the transaction is
        // rolled back, any rollback failure is logged, and the original exception is rethrown.
        v = session.get( Value.class, valuePk );
        try
        {
            tx.commit();
        }
        catch ( HibernateException he )
        {
            try
            {
                tx.rollback();
            }
            catch ( HibernateException he1 )
            {
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
        if ( v == null )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Sets only the key parts, the cell text and the user; modified stays null until setModified
     * is called.
     */
    public Value( String tableId, String columnId, String cellValue,
            int rowId, String userId )
    {
        this.valuePK.setTableId( tableId );
        this.valuePK.setColumnId( columnId );
        this.valuePK.setRowId( rowId );
        this.cellValue = cellValue;
        this.userId = userId;
    }

    public String getCellValue()
    {
        return cellValue;
    }

    public Date getModified()
    {
        return modified;
    }

    public int getRowId()
    {
        return this.valuePK.getRowId();
    }

    public String getUserId()
    {
        return userId;
    }

    public ValuePK getValuePK()
    {
        return valuePK;
    }

    public String getVcolumnId()
    {
        return this.valuePK.getColumnId();
    }

    public String getVtableId()
    {
        return this.valuePK.getTableId();
    }

    public void setCellValue( String cellValue )
    {
        this.cellValue = cellValue;
    }

    protected void setCellValue( String cellValue, String userId )
    {
        this.cellValue = cellValue;
        this.userId = userId;
    }

    protected void setModified( Date modified )
    {
        this.modified = modified;
    }

    public void setRowId( int rowId )
    {
        this.valuePK.setRowId( rowId );
    }

    public void setUserId( String userId )
    {
        this.userId = userId;
    }

    public void setValuePK( ValuePK valuePK )
    {
        this.valuePK = valuePK;
    }

    public void setVcolumnId( String vcolumnId )
    {
        this.valuePK.setColumnId( vcolumnId );
    }

    public void setVtableId( String vtableId )
    {
        this.valuePK.setTableId( vtableId );
    }

}
