package com.talrarex.DelegacjeModule.util.DbMap;

/**
 * One leg of a settled delegation's route: the means of transport and its kilometres.
 */
public class DB_roz_del_trasa {
    String Srodek_transportu;
    Double Km;

    public String getSrodek_transportu(){ return Srodek_transportu; }
    public void setSrodek_transportu(String Srodek_transportu){ this.Srodek_transportu = Srodek_transportu; }

    public Double getKm(){ return Km; }
    public void setKm(Double Km){ this.Km = Km; }
}
