/*
 * Holds one country of a settled delegation as a plain bean: every field is package-private, with
 * a getter and setter that store values unchanged, and all fields start null. A boxed Integer or
 * Double read into arithmetic is unboxed, so a null one there throws NullPointerException.
 */
package com.talrarex.DelegacjeModule.util.DbMap;

/**
 * One country of a settled delegation: the time spent there, the meals and nights provided, the
 * allowance rate in its currency with that currency's rate, and the allowance and the lump sum for
 * nights stored on the row.
 */
public class DB_roz_del_ilosci {
    String Kraj;
    /**
     * The time is held in minutes as given; this class does no conversion to days or hours.
     */
    Integer Minuty_w_delegacji;
    Integer Niezapewnione_noclegi;
    /**
     * Stored as text rather than a Boolean or a count, so callers decide what values it takes.
     */
    String Calodobowe_wyzywienie;
    Integer Zapewnione_obiady;
    Integer Zapewnione_kolacje;
    /**
     * The rate, its currency and the exchange rate are stored side by side; nothing here
     * multiplies them or checks that they fit together.
     */
    Double Stawka_diety;
    String Waluta;
    Double Kurs_walutowy;
    Double Ryczalt_noclegi;
    /**
     * Stored, not derived: setting the rate, the time or the meals does not update this allowance,
     * so a caller must keep them consistent.
     */
    Double Dieta_w_walucie_kraju;

    public String getKraj(){ return Kraj; }
    public void setKraj(String Kraj){ this.Kraj = Kraj; }

    public Integer getMinuty_w_delegacji(){ return Minuty_w_delegacji; }
    public void setMinuty_w_delegacji(Integer Minuty_w_delegacji){ this.Minuty_w_delegacji = Minuty_w_delegacji; }

    public Integer getNiezapewnione_noclegi(){ return Niezapewnione_noclegi; }
    public void setNiezapewnione_noclegi(Integer Niezapewnione_noclegi){ this.Niezapewnione_noclegi = Niezapewnione_noclegi; }

    public String getCalodobowe_wyzywienie(){ return Calodobowe_wyzywienie; }
    public void setCalodobowe_wyzywienie(String Calodobowe_wyzywienie){ this.Calodobowe_wyzywienie = Calodobowe_wyzywienie; }

    public Integer getZapewnione_obiady(){ return Zapewnione_obiady; }
    public void setZapewnione_obiady(Integer Zapewnione_obiady){ this.Zapewnione_obiady = Zapewnione_obiady; }

    public Integer getZapewnione_kolacje(){ return Zapewnione_kolacje; }
    public void setZapewnione_kolacje(Integer Zapewnione_kolacje){ this.Zapewnione_kolacje = Zapewnione_kolacje; }

    public Double getStawka_diety(){ return Stawka_diety; }
    public void setStawka_diety(Double Stawka_diety){ this.Stawka_diety = Stawka_diety; }

    public String getWaluta(){ return Waluta; }
    public void setWaluta(String Waluta){ this.Waluta = Waluta; }

    public Double getKurs_walutowy(){ return Kurs_walutowy; }
    public void setKurs_walutowy(Double Kurs_walutowy){ this.Kurs_walutowy = Kurs_walutowy; }

    public Double getRyczalt_noclegi(){ return Ryczalt_noclegi; }
    public void setRyczalt_noclegi(Double Ryczalt_noclegi){ this.Ryczalt_noclegi = Ryczalt_noclegi; }

    public Double getDieta_w_walucie_kraju(){ return Dieta_w_walucie_kraju; }
    public void setDieta_w_walucie_kraju(Double Dieta_w_walucie_kraju){ this.Dieta_w_walucie_kraju = Dieta_w_walucie_kraju; }
}
