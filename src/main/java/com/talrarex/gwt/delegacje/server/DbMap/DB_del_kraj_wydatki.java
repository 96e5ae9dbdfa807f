/*
 * Mutable holder of a boxed Long Id and three Strings, each with a plain getter and setter; every
 * field is package-private and null until set.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

public class DB_del_kraj_wydatki {
    Long Id;
    String Nr_del;
    String Wydatek;
    String Koszt;
    
    public Long getId(){ return Id; }
    public void setId(Long Id){ this.Id = Id; }
    
    public String getNr_del(){ return Nr_del; }
    public void setNr_del(String Nr_del){ this.Nr_del = Nr_del; }

    public String getWydatek(){ return Wydatek; }
    public void setWydatek(String Wydatek){ this.Wydatek = Wydatek; }
    
    /**
     * Koszt is stored as text, so "12.50" and "12,50" are both kept exactly as written.
     */
    public String getKoszt(){ return Koszt; }
    public void setKoszt(String Koszt){ this.Koszt = Koszt; }
}
