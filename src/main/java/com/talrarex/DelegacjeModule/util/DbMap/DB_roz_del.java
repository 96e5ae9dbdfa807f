package com.talrarex.DelegacjeModule.util.DbMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A settled delegation as the delegations module hands it to the process: its number and its
 * expenses.
 */
public class DB_roz_del {
    String Nr_delegacji;
    List<DB_roz_del_wydatki> Wydatki = new ArrayList<DB_roz_del_wydatki>();

    public String getNr_delegacji(){ return Nr_delegacji; }
    public void setNr_delegacji(String Nr_delegacji){ this.Nr_delegacji = Nr_delegacji; }

    public List<DB_roz_del_wydatki> getWydatki(){ return Wydatki; }
    public void setWydatki(List<DB_roz_del_wydatki> Wydatki){ this.Wydatki = Wydatki; }
}
