package com.valdador.plugin.lm.DirectDB.copyInitData;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

/**
 * MPK (mpk, opis) działu o numerze nr_ckd w IPAO.
 */
@Entity
@Table(name = "pm_lm_mpk")
@Getter
public class MPK {

	@Id
	private String nr_ckd;
	private String mpk;
	private String opis;
}
