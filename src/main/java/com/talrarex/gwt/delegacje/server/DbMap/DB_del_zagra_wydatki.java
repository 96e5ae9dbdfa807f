/*
 * Mutable holder of a boxed Long Id and five Strings with plain getters and setters; all fields
 * are package-private and null until set.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

public class DB_del_zagra_wydatki {
    Long Id;
    String Nr_del;
    String Wydatek;
    String Koszt;
    /**
     * Waluta sits beside Koszt but nothing links them: a cost of "100" with Waluta "EUR" is kept
     * as two unrelated strings, and no conversion happens here.
     */
    String Waluta;
    String Data;
    
    public Long getId(){ return Id; }
    public void setId(Long Id){ this.Id = Id; }
    
    public String getNr_del(){ return Nr_del; }
    public void setNr_del(String Nr_del){ this.Nr_del = Nr_del; }

    public String getWydatek(){ return Wydatek; }
    public void setWydatek(String Wydatek){ this.Wydatek = Wydatek; }
    
    public String getKoszt(){ return Koszt; }
    public void setKoszt(String Koszt){ this.Koszt = Koszt; }
    
    public String getWaluta(){ return Waluta; }
    public void setWaluta(String Waluta){ this.Waluta = Waluta; }

    /**
     * Data is free text with no format check.
     */
    public String getData(){ return Data; }
    public void setData(String Data){ this.Data = Data; }
}
