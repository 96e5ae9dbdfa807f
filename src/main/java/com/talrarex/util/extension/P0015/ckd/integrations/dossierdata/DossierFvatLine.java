/*
 * One invoice line bean, linked both to its Dossier and to its DossierFvat, so the flat line list
 * can be regrouped per invoice.
 */
package com.talrarex.util.extension.P0015.ckd.integrations.dossierdata;

import lombok.Getter;
import lombok.Setter;

/**
 * Linia faktury dossier.
 */
@Getter
@Setter
public class DossierFvatLine {

	private Dossier dossier;
	private DossierFvat fvat;
	private int nr_linii;
	private String referencja_lm;
	private String opis;
	private double ilosc;
	private double cena;
	private String typ_kosztu;
	private double kwota_kosztu;
	private String ean;
}
