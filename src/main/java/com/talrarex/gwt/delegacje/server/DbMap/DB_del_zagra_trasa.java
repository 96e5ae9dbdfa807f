/*
 * Mutable holder of a boxed Long Id and thirteen Strings, each with a plain getter and setter and
 * no checks. All fields are package-private and start as null. Compared with DB_del_kraj_trasa, it
 * adds a country for each end and a separate date and time pair, Data_przekroczenia_granicy and
 * Godzina_przekroczenia_granicy. Nothing relates that pair to the departure or arrival values.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

public class DB_del_zagra_trasa {
    /**
     * Boxed, so an unset Id is null and unboxing it throws NullPointerException.
     */
    Long Id;
    String Nr_del;
    String Wyjazd_kraj;
    String Wyjazd_miejscowowsc;
    String Wyjazd_data;
    String Wyjazd_godzina;
    String Przyjazd_kraj;
    String Przyjazd_miejscowowsc;
    String Przyjazd_data;
    String Przyjazd_godzina;
    /**
     * Kept as two strings like the other date and time pairs; no rule places them between
     * Wyjazd_data and Przyjazd_data.
     */
    String Data_przekroczenia_granicy;
    String Godzina_przekroczenia_granicy;
    String Sr_trans;
    String Km;
    
    
    public Long getId(){ return Id; }
    public void setId(Long Id){ this.Id = Id; }
    
    public String getNr_del(){ return Nr_del; }
    public void setNr_del(String Nr_del){ this.Nr_del = Nr_del; }
    
    public String getWyjazd_kraj(){ return Wyjazd_kraj; }
    public void setWyjazd_kraj(String Wyjazd_kraj){ this.Wyjazd_kraj = Wyjazd_kraj; }
    
    public String getWyjazd_miejscowowsc(){ return Wyjazd_miejscowowsc; }
    public void setWyjazd_miejscowowsc(String Wyjazd_miejscowowsc){ this.Wyjazd_miejscowowsc = Wyjazd_miejscowowsc; }

    public String getWyjazd_data(){ return Wyjazd_data; }
    public void setWyjazd_data(String Wyjazd_data){ this.Wyjazd_data = Wyjazd_data; }

    public String getWyjazd_godzina(){ return Wyjazd_godzina; }
    public void setWyjazd_godzina(String Wyjazd_godzina){ this.Wyjazd_godzina = Wyjazd_godzina; }

    public String getPrzyjazd_kraj(){ return Przyjazd_kraj; }
    public void setPrzyjazd_kraj(String Przyjazd_kraj){ this.Przyjazd_kraj = Przyjazd_kraj; }
   
    public String getPrzyjazd_miejscowowsc(){ return Przyjazd_miejscowowsc; }
    public void setPrzyjazd_miejscowowsc(String Przyjazd_miejscowowsc){ this.Przyjazd_miejscowowsc = Przyjazd_miejscowowsc; }

    public String getPrzyjazd_data(){ return Przyjazd_data; }
    public void setPrzyjazd_data(String Przyjazd_data){ this.Przyjazd_data = Przyjazd_data; }

    public String getPrzyjazd_godzina(){ return Przyjazd_godzina; }
    public void setPrzyjazd_godzina(String Przyjazd_godzina){ this.Przyjazd_godzina = Przyjazd_godzina; }

    public String getData_przekroczenia_granicy(){ return Data_przekroczenia_granicy; }
    public void setData_przekroczenia_granicy(String Data_przekroczenia_granicy){ this.Data_przekroczenia_granicy = Data_przekroczenia_granicy; }

    public String getGodzina_przekroczenia_granicy(){ return Godzina_przekroczenia_granicy; }
    public void setGodzina_przekroczenia_granicy(String Godzina_przekroczenia_granicy){ this.Godzina_przekroczenia_granicy = Godzina_przekroczenia_granicy; }
    
    public String getSr_trans(){ return Sr_trans; }
    public void setSr_trans(String Sr_trans){ this.Sr_trans = Sr_trans; }

    /**
     * Km is text, so summing legs such as "120" and "35" to 155 requires the caller to parse each
     * one.
     */
    public String getKm(){ return Km; }
    public void setKm(String Km){ this.Km = Km; }
}
