package com.talrarex.util.extension.P0015.ckd.integrations.dossierlist;

import java.util.Date;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Wpis tabeli pm_ckd_dossier_list: dossier sklepu, czy jest otwarte w IPAO i kiedy to sprawdzono.
 */
@Entity
@Table(name = "pm_ckd_dossier_list")
@NoArgsConstructor
public class DossierListElement {

	@EmbeddedId
	private DossierKey key;
	@Setter
	private Date date_of_check;
	@Setter
	private boolean ipao_open;

	public DossierListElement(DossierKey key) {
		this.key = key;
	}

	public void closeInIpao() {
		ipao_open = false;
	}

	public String keyToString() {
		return key.keyToString();
	}
}
