/*
 * Mutable holder of twenty-two String values with a getter and setter for each, none of which
 * validates, parses or defaults its input. Compared with DB_del_kraj_dane_podst, it adds
 * Kraj_docelowy and splits the counts into groups suffixed _kraj and _zagra. The two classes share
 * no type, so moving data between them is a field-by-field copy. Nineteen fields are
 * package-private and the last three are private; every one reads as null until its setter runs.
 */
package com.talrarex.gwt.delegacje.server.DbMap;

public class DB_del_zagra_dane_podst {
    String Nr_del;
    String Cel;
    String Data_odjazdu;
    String Data_powrotu;
    /**
     * Kraj_docelowy is independent of Miasto_docelowe; nothing checks that the two agree.
     */
    String Kraj_docelowy;
    String Miasto_docelowe;
    String Sr_lokomocji;
    String Marka_pojazdu;
    String Nr_rej;
    String Rachunki_paliwo;
    
    /**
     * The _kraj and _zagra values are separate strings. The class never adds or compares them, so
     * any total across both groups must be computed by the caller.
     */
    String Doby_sr_miejskie_kraj;
    String Ilosc_niezap_nocleg_kraj;
    String Ilosc_zap_wyzywienie_kraj;
    String Doby_sr_miejskie_zagra;
    String Ilosc_niezap_nocleg_zagra;
    /**
     * This count has no _kraj counterpart, and Ilosc_zap_wyzywienie_kraj has no _zagra one, so the
     * two groups are not symmetric.
     */
    String Ilosc_niezap_dworzec_zagra;
    /**
     * The _zagra meal counts are package-private while the matching _kraj ones below are private,
     * so only the _zagra ones can be assigned directly by same-package code.
     */
    String Ilosc_sniadan_zagra;
    String Ilosc_obiadow_zagra;
    String Ilosc_kolacji_zagra;
        
    /**
     * Private, so reachable only through the accessors further down, which come in
     * setter-then-getter order, unlike the rest of the class.
     */
    private String Ilosc_sniadan_kraj;
    private String Ilosc_obiadow_kraj;
    private String Ilosc_kolacji_kraj;
    
    public String getNr_del(){ return Nr_del; }
    public void setNr_del(String Nr_del){ this.Nr_del = Nr_del; }
    
    public String getCel(){ return Cel; }
    public void setCel(String Cel){ this.Cel = Cel; }

    public String getData_odjazdu(){ return Data_odjazdu; }
    public void setData_odjazdu(String Data_odjazdu){ this.Data_odjazdu = Data_odjazdu; }

    public String getData_powrotu(){ return Data_powrotu; }
    public void setData_powrotu(String Data_powrotu){ this.Data_powrotu = Data_powrotu; }

    public String getKraj_docelowy(){ return Kraj_docelowy; }
    public void setKraj_docelowy(String Kraj_docelowy){ this.Kraj_docelowy = Kraj_docelowy; }
    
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
    
    public String getDoby_sr_miejskie_kraj(){ return Doby_sr_miejskie_kraj; }
    public void setDoby_sr_miejskie_kraj(String Doby_sr_miejskie_kraj){ this.Doby_sr_miejskie_kraj = Doby_sr_miejskie_kraj; }

    public String getIlosc_niezap_nocleg_kraj(){ return Ilosc_niezap_nocleg_kraj; }
    public void setIlosc_niezap_nocleg_kraj(String Ilosc_niezap_nocleg_kraj){ this.Ilosc_niezap_nocleg_kraj = Ilosc_niezap_nocleg_kraj; }

    public String getIlosc_zap_wyzywienie_kraj(){ return Ilosc_zap_wyzywienie_kraj; }
    public void setIlosc_zap_wyzywienie_kraj(String Ilosc_zap_wyzywienie_kraj){ this.Ilosc_zap_wyzywienie_kraj = Ilosc_zap_wyzywienie_kraj; }
    
    public String getDoby_sr_miejskie_zagra(){ return Doby_sr_miejskie_zagra; }
    public void setDoby_sr_miejskie_zagra(String Doby_sr_miejskie_zagra){ this.Doby_sr_miejskie_zagra = Doby_sr_miejskie_zagra; } 
        
    public String getIlosc_niezap_nocleg_zagra(){ return Ilosc_niezap_nocleg_zagra; }
    public void setIlosc_niezap_nocleg_zagra(String Ilosc_niezap_nocleg_zagra){ this.Ilosc_niezap_nocleg_zagra = Ilosc_niezap_nocleg_zagra; }
    
    public String getIlosc_niezap_dworzec_zagra(){ return Ilosc_niezap_dworzec_zagra; }
    public void setIlosc_niezap_dworzec_zagra(String Ilosc_niezap_dworzec_zagra){ this.Ilosc_niezap_dworzec_zagra = Ilosc_niezap_dworzec_zagra; }

    public String getIlosc_sniadan_zagra(){ return Ilosc_sniadan_zagra; }
    public void setIlosc_sniadan_zagra(String Ilosc_sniadan_zagra){ this.Ilosc_sniadan_zagra = Ilosc_sniadan_zagra; }

    public String getIlosc_obiadow_zagra(){ return Ilosc_obiadow_zagra; }
    public void setIlosc_obiadow_zagra(String Ilosc_obiadow_zagra){ this.Ilosc_obiadow_zagra = Ilosc_obiadow_zagra; }

    public String getIlosc_kolacji_zagra(){ return Ilosc_kolacji_zagra; }
    public void setIlosc_kolacji_zagra(String Ilosc_kolacji_zagra){ this.Ilosc_kolacji_zagra = Ilosc_kolacji_zagra; }

    /**
     * Stores the argument unchanged; null or empty text is accepted.
     */
    public void setIlosc_obiadow_kraj(String ilosc_obiadow_kraj) {
        this.Ilosc_obiadow_kraj = ilosc_obiadow_kraj;
    }

    public String getIlosc_obiadow_kraj() {
        return Ilosc_obiadow_kraj;
    }

    public void setIlosc_sniadan_kraj(String ilosc_sniadan_kraj) {
        this.Ilosc_sniadan_kraj = ilosc_sniadan_kraj;
    }

    public String getIlosc_sniadan_kraj() {
        return Ilosc_sniadan_kraj;
    }

    public void setIlosc_kolacji_kraj(String ilosc_kolacji_kraj) {
        this.Ilosc_kolacji_kraj = ilosc_kolacji_kraj;
    }

    public String getIlosc_kolacji_kraj() {
        return Ilosc_kolacji_kraj;
    }
}
