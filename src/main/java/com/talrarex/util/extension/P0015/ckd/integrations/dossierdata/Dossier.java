/*
 * Holds one IPAO dossier as plain beans: the header fields, plus orders and invoices in maps keyed
 * by Long. Their lines are kept as flat lists for the whole dossier, and each line refers back to
 * its dossier and to its parent order or invoice.
 */
package com.talrarex.util.extension.P0015.ckd.integrations.dossierdata;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Dane dossier pobrane z IPAO: nagłówek, zamówienia, faktury i ich linie.
 */
@Getter
@Setter
public class Dossier {

	private int store_no;
	private int nr_dossier;
	private Date ipao_date;
	private String dzial;
	private Date data_zakwestionowania;
	private String nr_dostawcy_ipao;
	private String nr_oracle;
	private double kwota_rozbieznosci;
	private String waluta;
	private double kurs_spot;
	private String nr_zdz;
	private Map<Long, DossierRec> rec;
	private List<DossierRecLine> rec_line;
	private Map<Long, DossierFvat> fvat;
	private List<DossierFvatLine> fvat_line;
}
