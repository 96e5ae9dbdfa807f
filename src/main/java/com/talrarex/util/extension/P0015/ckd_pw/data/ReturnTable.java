package com.talrarex.util.extension.P0015.ckd_pw.data;

import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Wpis tabeli sterującej zwrotów (PW) pm_ckd_return_table: zwrot sklepu po numerze bonu i odbioru,
 * jego status, proces, który go zarejestrował, i ten, który go ostatnio aktualizował (sod_open:
 * zwrot jest właśnie przetwarzany).
 */
@Entity
@Table(name = "pm_ckd_return_table")
@Getter
@Setter
public class ReturnTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private int store_no;
	private String nr_bonu_wyjscia;
	private String nr_odbioru;
	private String status_dossier;
	private String owner;
	private String original_processid;
	private Date date_of_record;
	private String id_rejestracji;
	private boolean sod_open;
	private String updated_by;
	private String update_processid;
	private boolean faktura_do_anulacji;
	private String korekta_processid;
}
