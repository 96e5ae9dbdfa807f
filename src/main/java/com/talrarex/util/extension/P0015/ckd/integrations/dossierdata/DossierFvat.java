/*
 * One dossier invoice bean with a back reference to its Dossier; its lines point to it from
 * DossierFvatLine, not from here.
 */
package com.talrarex.util.extension.P0015.ckd.integrations.dossierdata;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Faktura dossier.
 */
@Getter
@Setter
public class DossierFvat {

	private Dossier dossier;
	private long id_faktury;
	private long protokol;
	private char typ;
	private String rodzaj;
	private String nr_faktury;
	private Date data_faktury;
	private double suma_brutto;
	private double suma_netto;
	private Date data_zdz;
	private Date termin_platnosci;
}
