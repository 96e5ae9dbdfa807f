package com.talrarex.DelegacjeModule.util.DbMap;

/**
 * One expense of a settled delegation: its name, its cost in its currency, the rate, the cost in
 * PLN and its day (yyyy-MM-dd).
 */
public class DB_roz_del_wydatki {
    String Nazwa_wydatku;
    Double Koszt;
    String Waluta;
    Double Kurs;
    Double Koszt_pln;
    String Data;

    public String getNazwa_wydatku(){ return Nazwa_wydatku; }
    public void setNazwa_wydatku(String Nazwa_wydatku){ this.Nazwa_wydatku = Nazwa_wydatku; }

    public Double getKoszt(){ return Koszt; }
    public void setKoszt(Double Koszt){ this.Koszt = Koszt; }

    public String getWaluta(){ return Waluta; }
    public void setWaluta(String Waluta){ this.Waluta = Waluta; }

    public Double getKurs(){ return Kurs; }
    public void setKurs(Double Kurs){ this.Kurs = Kurs; }

    public Double getKoszt_pln(){ return Koszt_pln; }
    public void setKoszt_pln(Double Koszt_pln){ this.Koszt_pln = Koszt_pln; }

    public String getData(){ return Data; }
    public void setData(String Data){ this.Data = Data; }
}
