/*
 * Holds one settled delegation as a plain bean: every field is package-private, with a getter and
 * setter that pass values through unchanged, so nothing here computes or checks amounts. The three
 * lists start as empty ArrayLists, while the other fields start null until set.
 */
package com.talrarex.DelegacjeModule.util.DbMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A settled delegation as the delegations module hands it to the process: its number, its
 * expenses, its route with the fuel costs and the mileage, its countries, the foreign lump sum for
 * nights and the day the advance was paid.
 */
public class DB_roz_del {
    String Nr_delegacji;
    /**
     * A getter hands out this same list, so adding to it changes the delegation. A setter swaps in
     * the caller's list, including null.
     */
    List<DB_roz_del_wydatki> Wydatki = new ArrayList<DB_roz_del_wydatki>();
    List<DB_roz_del_trasa> Trasa = new ArrayList<DB_roz_del_trasa>();
    List<DB_roz_del_ilosci> Ilosci = new ArrayList<DB_roz_del_ilosci>();
    /**
     * The fuel costs are kept as text, unlike the numeric mileage fields beside them, and no
     * parsing happens here.
     */
    String Koszty_paliwa;
    Double Kilometrowka;
    Double Stawka_za_1_km;
    Double Ryczalt_noclegi_zagranica;
    /**
     * Kept as text; no date format is checked or applied here.
     */
    String Data_wydania_zaliczki;

    public String getNr_delegacji(){ return Nr_delegacji; }
    public void setNr_delegacji(String Nr_delegacji){ this.Nr_delegacji = Nr_delegacji; }

    public List<DB_roz_del_wydatki> getWydatki(){ return Wydatki; }
    public void setWydatki(List<DB_roz_del_wydatki> Wydatki){ this.Wydatki = Wydatki; }

    public List<DB_roz_del_trasa> getTrasa(){ return Trasa; }
    public void setTrasa(List<DB_roz_del_trasa> Trasa){ this.Trasa = Trasa; }

    public List<DB_roz_del_ilosci> getIlosci(){ return Ilosci; }
    public void setIlosci(List<DB_roz_del_ilosci> Ilosci){ this.Ilosci = Ilosci; }

    public String getKoszty_paliwa(){ return Koszty_paliwa; }
    public void setKoszty_paliwa(String Koszty_paliwa){ this.Koszty_paliwa = Koszty_paliwa; }

    public Double getKilometrowka(){ return Kilometrowka; }
    public void setKilometrowka(Double Kilometrowka){ this.Kilometrowka = Kilometrowka; }

    public Double getStawka_za_1_km(){ return Stawka_za_1_km; }
    public void setStawka_za_1_km(Double Stawka_za_1_km){ this.Stawka_za_1_km = Stawka_za_1_km; }

    public Double getRyczalt_noclegi_zagranica(){ return Ryczalt_noclegi_zagranica; }
    public void setRyczalt_noclegi_zagranica(Double Ryczalt_noclegi_zagranica){ this.Ryczalt_noclegi_zagranica = Ryczalt_noclegi_zagranica; }

    public String getData_wydania_zaliczki(){ return Data_wydania_zaliczki; }
    public void setData_wydania_zaliczki(String Data_wydania_zaliczki){ this.Data_wydania_zaliczki = Data_wydania_zaliczki; }
}
