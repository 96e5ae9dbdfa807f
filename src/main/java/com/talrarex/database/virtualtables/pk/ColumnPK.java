package com.talrarex.database.virtualtables.pk;

import java.io.Serializable;

/**
 * Klucz kolumny w obrębie tabeli
 *
 */
public class ColumnPK implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/** Id kolumny w obrębie tabeli */
	private String id;	
	/** Id tabeli, którego dotyczy */
	private String tableId;
        
        
        public ColumnPK(){
            
        }
        /**
	 * Konstruktor obiektu
	 * @param table_id
	 * @param column_id
	 */
	public ColumnPK(String table_id, String column_id)
	{
		// Arguments come table id first, then column id. Swapping them gives a different key.
		tableId = table_id;
                id = column_id;
	}
        
        /**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param columnId the id to set
	 */
	public void setId(String columnId) {
		this.id = columnId;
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
	 * Funkcja porównująca obiekty
	 */
	public boolean equals(Object o)
	{
		// A non-ColumnPK argument fails the cast, and a null id on either side throws in
		// compareTo. Both cases end in the catch and compare unequal.
		try{
			ColumnPK columnPK = (ColumnPK) o;
			if(id.compareTo(columnPK.getId()) != 0)
				return false;
                        if(tableId.compareTo(columnPK.getTableId()) == 0)
                            return true;
                        else 
                            return false;
		}catch(Exception e)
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
		// Both ids must be non-null here. A plain sum of hashes means ("a","b") and ("b","a")
		// collide while staying unequal.
		result = tableId.hashCode() + id.hashCode();
		return result; 
	}
}
