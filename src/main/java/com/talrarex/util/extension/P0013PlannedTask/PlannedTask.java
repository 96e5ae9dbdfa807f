/*
 * Replaces the stored acceptance and verification relations with those read from the given
 * workbook.
 */
package com.talrarex.util.extension.P0013PlannedTask;

import com.talrarex.util.extension.JExcel.JExcelTools;
import com.talrarex.util.extension.Specification_ou.Specification_akc_ou;
import com.talrarex.util.extension.Specification_ou.Specification_ver_ou;
import com.talrarex.util.extension.Specification_ou.Specifikation_akc_ouManager;
import com.talrarex.util.extension.Specification_ou.Specifikation_ver_ouManager;

import java.util.List;

import org.apache.log4j.Logger;

public class PlannedTask {
	public static Logger log = Logger.getLogger(PlannedTask.class);
	/**
	 * Zaciaganie relacji specyfikacja-jednostki organizacyjne do weryfikacji i akceptacji specyfikacji
	 */
	public static void get_relation_Spec_ou(String filepath){
		List<Specification_akc_ou> specifikation_akc_ou_list = null;
		List<Specification_ver_ou> specifikation_ver_ou_list = null;
		try {
			// Both sheets are read before anything is deleted, so a failed read leaves the stored
			// relations as they were.
			specifikation_akc_ou_list = JExcelTools.get_relation_akc_form_xls(filepath);
			specifikation_ver_ou_list = JExcelTools.get_relation_ver_form_xls(filepath);
			// Both tables are cleared before either save. If a save fails after the deletes, the
			// error is only logged and nothing restores the removed rows.
			Specifikation_akc_ouManager.deleteAll();
			Specifikation_ver_ouManager.deleteAll();
			Specifikation_akc_ouManager.save(specifikation_akc_ou_list);
			Specifikation_ver_ouManager.save(specifikation_ver_ou_list);
		} catch (Exception e) {
			// Errors are not passed on; callers get no sign that the reload failed.
			log.error(e.getMessage(), e);
		}
		
	}

}
