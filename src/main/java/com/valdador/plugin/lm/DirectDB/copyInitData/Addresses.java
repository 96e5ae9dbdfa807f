package com.valdador.plugin.lm.DirectDB.copyInitData;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

/**
 * Adres centrum księgowego (address_ck) lokalizacji, czyli numeru sklepu w IPAO.
 */
@Entity
@Table(name = "pm_lm_addresses")
@Getter
public class Addresses {

	@Id
	private String localization;
	private String address_ck;
}
