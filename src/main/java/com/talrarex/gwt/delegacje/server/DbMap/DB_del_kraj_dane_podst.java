/*
 * Mutable holder of fifteen String values, each with a getter that returns the field and a setter
 * that overwrites it, with no parsing, checks or defaults beyond null. Twelve fields are
 * package-private, so other classes in this package can read or write them directly without the
 * accessors. The last three are private and reachable only through their methods. No call order is
 * required: any field read before its setter runs yields null.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

public class DB_del_kraj_dane_podst {
    /**
     * Package-private like the eleven fields after it, so code in this package can skip setNr_del
     * and assign the field directly.
     */
    String Nr_del;
    String Cel;
    String Data_odjazdu;
    String Data_powrotu;
    String Miasto_docelowe;
    String Sr_lokomocji;
    String Marka_pojazdu;
    String Nr_rej;
    String Rachunki_paliwo;
    String Doby_sr_miejskie;
    String Ilosc_niezap_nocleg;
    String Ilosc_zap_wyzywienie;
    
    /**
     * These three are private, unlike the fields above, so changes go only through
     * setIlosc_sniadan, setIlosc_obiadow and setIlosc_kolacji.
     */
    private String Ilosc_sniadan;
    private String Ilosc_obiadow;
    private String Ilosc_kolacji;
    
    public String getNr_del(){ return Nr_del; }
    public void setNr_del(String Nr_del){ this.Nr_del = Nr_del; }
    
    public String getCel(){ return Cel; }
    public void setCel(String Cel){ this.Cel = Cel; }

    /**
     * Dates are kept as whatever text the caller passes; nothing compares Data_odjazdu with
     * Data_powrotu or checks their format.
     */
    public String getData_odjazdu(){ return Data_odjazdu; }
    public void setData_odjazdu(String Data_odjazdu){ this.Data_odjazdu = Data_odjazdu; }

    public String getData_powrotu(){ return Data_powrotu; }
    public void setData_powrotu(String Data_powrotu){ this.Data_powrotu = Data_powrotu; }

    public String getMiasto_docelowe(){ return Miasto_docelowe; }
    public void setMiasto_docelowe(String Miasto_docelowe){ this.Miasto_docelowe = Miasto_docelowe; }

    public String getSr_lokomocji(){ return Sr_lokomocji; }
    public void setSr_lokomocji(String Sr_lokomocji){ this.Sr_lokomocji = Sr_lokomocji; }

    public String getMarka_pojazdu(){ return Marka_pojazdu; }
    public void setMarka_pojazdu(String Marka_pojazdu){ this.Marka_pojazdu = Marka_pojazdu; }
    
    public String getNr_rej(){ return Nr_rej; }
    public void setNr_rej(String Nr_rej){ this.Nr_rej = Nr_rej; }
    
    public String getRachunki_paliwo(){ return Rachunki_paliwo; }
    public void setRachunki_paliwo(String Rachunki_paliwo){ this.Rachunki_paliwo = Rachunki_paliwo; }
    
    public String getDoby_sr_miejskie(){ return Doby_sr_miejskie; }
    public void setDoby_sr_miejskie(String Doby_sr_miejskie){ this.Doby_sr_miejskie = Doby_sr_miejskie; }
    
    /**
     * Count-like values are held as String, so a value such as "3" stays text; any arithmetic
     * needs the caller to parse it, and empty or non-numeric text is stored unchanged.
     */
    public String getIlosc_niezap_nocleg(){ return Ilosc_niezap_nocleg; }
    public void setIlosc_niezap_nocleg(String Ilosc_niezap_nocleg){ this.Ilosc_niezap_nocleg = Ilosc_niezap_nocleg; }
    
    public String getIlosc_zap_wyzywienie(){ return Ilosc_zap_wyzywienie; }
    public void setIlosc_zap_wyzywienie(String Ilosc_zap_wyzywienie){ this.Ilosc_zap_wyzywienie = Ilosc_zap_wyzywienie; }

    /**
     * Stores the argument as given, including null or an empty string.
     */
    public void setIlosc_sniadan(String ilosc_sniadan) {
        this.Ilosc_sniadan = ilosc_sniadan;
    }

    public String getIlosc_sniadan() {
        return Ilosc_sniadan;
    }

    public void setIlosc_obiadow(String ilosc_obiadow) {
        this.Ilosc_obiadow = ilosc_obiadow;
    }

    public String getIlosc_obiadow() {
        return Ilosc_obiadow;
    }

    public void setIlosc_kolacji(String ilosc_kolacji) {
        this.Ilosc_kolacji = ilosc_kolacji;
    }

    public String getIlosc_kolacji() {
        return Ilosc_kolacji;
    }
}
