/*
 * Mutable holder of one Long and nine String values, each exposed through a plain getter and
 * setter with no validation. All fields are package-private, so same-package code can set them
 * without the accessors. Every field starts as null, including Id, which is a boxed Long rather
 * than a primitive, so an unset Id reads as null, not 0.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

public class DB_del_kraj_trasa {
    /**
     * Unboxing a never-set Id into a long throws NullPointerException.
     */
    Long Id;
    String Nr_del;
    String Wyjazd_miejscowowsc;
    String Wyjazd_data;
    String Wyjazd_godzina;
    String Przyjazd_miejscowowsc;
    String Przyjazd_data;
    String Przyjazd_godzina;
    String Sr_trans;
    String Km;
    
    
    public Long getId(){ return Id; }
    public void setId(Long Id){ this.Id = Id; }
    
    public String getNr_del(){ return Nr_del; }
    public void setNr_del(String Nr_del){ this.Nr_del = Nr_del; }
    
    public String getWyjazd_miejscowowsc(){ return Wyjazd_miejscowowsc; }
    public void setWyjazd_miejscowowsc(String Wyjazd_miejscowowsc){ this.Wyjazd_miejscowowsc = Wyjazd_miejscowowsc; }

    /**
     * The date and time of each end are separate strings; nothing joins them or checks them
     * against Przyjazd_data and Przyjazd_godzina.
     */
    public String getWyjazd_data(){ return Wyjazd_data; }
    public void setWyjazd_data(String Wyjazd_data){ this.Wyjazd_data = Wyjazd_data; }

    public String getWyjazd_godzina(){ return Wyjazd_godzina; }
    public void setWyjazd_godzina(String Wyjazd_godzina){ this.Wyjazd_godzina = Wyjazd_godzina; }

    public String getPrzyjazd_miejscowowsc(){ return Przyjazd_miejscowowsc; }
    public void setPrzyjazd_miejscowowsc(String Przyjazd_miejscowowsc){ this.Przyjazd_miejscowowsc = Przyjazd_miejscowowsc; }

    public String getPrzyjazd_data(){ return Przyjazd_data; }
    public void setPrzyjazd_data(String Przyjazd_data){ this.Przyjazd_data = Przyjazd_data; }

    public String getPrzyjazd_godzina(){ return Przyjazd_godzina; }
    public void setPrzyjazd_godzina(String Przyjazd_godzina){ this.Przyjazd_godzina = Przyjazd_godzina; }

    public String getSr_trans(){ return Sr_trans; }
    public void setSr_trans(String Sr_trans){ this.Sr_trans = Sr_trans; }

    /**
     * Km is text, so a value like "120" must be parsed by the caller before it can be summed.
     */
    public String getKm(){ return Km; }
    public void setKm(String Km){ this.Km = Km; }
}
