/*
 * One dossier order bean with receipt and valuation dates, amounts, and the supplier's franco size
 * and unit. It refers back to its Dossier, while its lines point to it.
 */
package com.talrarex.util.extension.P0015.ckd.integrations.dossierdata;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Zamówienie dossier wraz z danymi franco dostawcy.
 */
@Getter
@Setter
public class DossierRec {

	private Dossier dossier;
	private long id_zamowienia;
	private long nr_zamowienia;
	private Date data_zamowienia;
	private long odbior;
	private Date data_odbioru;
	private Date data_waloryzacji;
	private double kwota_zwalo;
	private double kwota_boni;
	private double wielkosc_franco;
	private String jednostka_franco;
	private String tryb_odbioru;
}
