/*
 * One order line bean, linked to its Dossier and its DossierRec, carrying quantities, price,
 * conversion factor and unit, damages and EAN.
 */
package com.talrarex.util.extension.P0015.ckd.integrations.dossierdata;

import lombok.Getter;
import lombok.Setter;

/**
 * Linia zamówienia dossier.
 */
@Getter
@Setter
public class DossierRecLine {

	private Dossier dossier;
	private DossierRec rec;
	private int nr_linii;
	private String referencja_lm;
	private String opis;
	private double przelicznik;
	private String jednostka_przel;
	private double ilosc_wz;
	private double cena;
	private double ilosc_zwalo;
	private double uszkodzenia;
	private String ean;
}
