package com.talrarex.database.virtualtables.pk;

import java.io.Serializable;

/**
 * Przechowuje wartosci danych komorki widoku
 *
 */
public class ValuePK implements Serializable{
    private static final long serialVersionUID = 1L;

    /** Id tabeli, którego dotyczy */
    private String tableId;
    /** Id kolumny, którego dotyczy */
    private String columnId;
    /** Id wiersza, którego dotyczy */
    private int rowId;
    
    /**
     * Konstruktor obiektu.
     */
    public ValuePK(){}

    /**
	 * Konstruktor obiektu
	 * @param tid
	 * @param cid
     * @param rid
	 */
	public ValuePK(String tid, String cid, int rid)
	{
		this.tableId = tid;
        this.columnId = cid;
        this.rowId = rid;
	}

    /**
	 * @return the tableId
	 */
	public String getTableId() {
		return tableId;
	}

	/**
	 * @param tableId the tableId to set
	 */
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

    /**
	 * @return the columnId
	 */
	public String getColumnId() {
		return columnId;
	}

	/**
	 * @param columnId the columnId to set
	 */
	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}

    /**
	 * @return the rowId
	 */
	public int getRowId() {
		return rowId;
	}

	/**
	 * @param rowId the rowId to set
	 */
	public void setRowId(int rowId) {
		this.rowId = rowId;
	}

    /**
	 * @return unikalny numer seryjny
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
		
	
	
	/**
	 * Funkcja porównująca obiekty
	 */
	public boolean equals(Object o)
	{
		try{
			// A failed cast, a null argument or a null id on either side throws and lands in the
			// catch, so the keys compare unequal. Row id is compared first because an int
			// comparison cannot throw.
			ValuePK valuePK = (ValuePK) o;
            if(rowId != valuePK.getRowId())
            {
                return false;
            }
            if(tableId.compareTo(valuePK.getTableId()) != 0)
            {
                return false;
            }
            if(columnId.compareTo(valuePK.getColumnId()) == 0)
            {
                return true;
            }
            else
            {
                return false;
            }
		}
        catch(Exception e)
		{
			return false;
		}
	}
	
	 /* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		int result = 0;
		// Both string ids must be non-null. The row id is added as is, so rows 1 and 2 of the same
		// table and column hash exactly one apart. An int overflow simply wraps.
		result = tableId.hashCode() + columnId.hashCode() + rowId;
		return result; 
	}
}
