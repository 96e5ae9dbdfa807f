package com.valdador.plugin.lm.DirectDB.copyInitData;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

/**
 * Sklep: symbol i numer sklepu w IPAO (ckd).
 */
@Entity
@Table(name = "pm_lm_sklepy")
@Getter
public class Sklepy {

	@Id
	private String symbol;
	private String ckd;
}
