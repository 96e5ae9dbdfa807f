/*
 * Composite identity of a dossier, embedded as the id of DossierListElement. Lombok equality over
 * all three fields lets Hibernate match keys by value.
 */
package com.talrarex.util.extension.P0015.ckd.integrations.dossierlist;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Klucz dossier w IPAO: sklep, numer dossier i data jego utworzenia.
 */
@Embeddable
@Getter
@NoArgsConstructor
@EqualsAndHashCode
public class DossierKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private int store_no;
	private long nr_dossier;
	/**
	 * Only the calendar day is persisted.
	 */
	@Temporal(TemporalType.DATE)
	private Date ipao_date;

	public DossierKey(int store_no, long nr_dossier, Date ipao_date) {
		this.store_no = store_no;
		this.nr_dossier = nr_dossier;
		this.ipao_date = ipao_date;
	}

	/**
	 * Joins the fields with slashes and writes the date as dd/MM/yyyy, so the text has five
	 * slash-separated parts, with the store first.
	 */
	public String keyToString() {
		return store_no + "/" + nr_dossier + "/" + new SimpleDateFormat("dd/MM/yyyy").format(ipao_date);
	}
}
