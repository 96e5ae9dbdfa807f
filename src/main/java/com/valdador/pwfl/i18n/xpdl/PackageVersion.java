package com.valdador.pwfl.i18n.xpdl;

import java.util.Date;

import lombok.Data;

/**
 * One version of an XPDL package, with the date it was exported (uploaded).
 */
@Data
public class PackageVersion {

	private String id;
	private Long version;
	private Date exportDate;
}
