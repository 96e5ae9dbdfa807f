/*
 * Loads specification-to-unit relations from one workbook with JExcelAPI. One method reads the
 * "Akceptacje" sheet and the other reads "Weryfikacje". Row 0 is skipped as a header. Column 0
 * holds the type, column 1 the unit and column 2 the sequence. Reading stops at the first row with
 * a blank type or at a cell lookup that throws IndexOutOfBoundsException. The workbook is closed
 * on every exit.
 */
package com.talrarex.util.extension.JExcel;

import com.talrarex.util.extension.Specification_ou.Specification_akc_ou;
import com.talrarex.util.extension.Specification_ou.Specification_ver_ou;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.lang.StringUtils;

public class JExcelTools {
	public static List<Specification_akc_ou> get_relation_akc_form_xls(String filepath) throws Exception {
		List<Specification_akc_ou> relations = null;
		Workbook workbook = null;
		try {
			relations = new ArrayList<Specification_akc_ou>();
			workbook = Workbook.getWorkbook(new File(filepath));
			// If the named sheet is absent, the following getRows call fails, and that exception
			// is rethrown after the finally block closes the workbook.
			Sheet sheet = workbook.getSheet("Akceptacje");
			int rowsNumber = sheet.getRows();
			// Row i + 1 is read so the header is skipped. The last pass asks for a row index equal
			// to the row count; if that lookup throws IndexOutOfBoundsException, the catch returns
			// what was read.
			for (int i = 0; i < rowsNumber; ++i) {
				try {
					Specification_akc_ou specification_ou = new Specification_akc_ou();
					// type_of_specyfikation
					Cell type_of_specyfikation_cell = sheet.getCell(0, i + 1);
					String type_of_specyfikation = type_of_specyfikation_cell.getContents();
					// A blank type ends the whole read, so rows after a gap in column 0 are never
					// loaded.
					if(StringUtils.isBlank(type_of_specyfikation)){
						return relations;
					}
					specification_ou.setType_of_specyfikation(type_of_specyfikation);
					// org_unit
					Cell ouCell = sheet.getCell(1, i + 1);
					String ou = ouCell.getContents();
					// Blank unit or sequence cells leave the field unset rather than storing an
					// empty string.
					if(!StringUtils.isBlank(ou)){
						specification_ou.setOrg_unit(ou);
					}
					
					// sequence
					Cell seqCell = sheet.getCell(2, i + 1);
					String seq = seqCell.getContents();
					if(!StringUtils.isBlank(seq)){
						specification_ou.setSequence(seq);
					}
					relations.add(specification_ou);
					
				} catch (IndexOutOfBoundsException ex) {
					return relations;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs for the early returns inside the loop as well as for normal and failing exits.
			if (workbook != null) {
				workbook.close();
			}
		}
				
		return relations;
	}
	
	/**
	 * Mirrors the acceptance reader cell for cell, so a change to the sheet layout has to be made
	 * in both methods.
	 */
	public static List<Specification_ver_ou> get_relation_ver_form_xls(String filepath) throws Exception {
		List<Specification_ver_ou> relations = null;
		Workbook workbook = null;
		try {
			relations = new ArrayList<Specification_ver_ou>();
			workbook = Workbook.getWorkbook(new File(filepath));
			Sheet sheet = workbook.getSheet("Weryfikacje");
			int rowsNumber = sheet.getRows();
			for (int i = 0; i < rowsNumber; ++i) {
				try {
					Specification_ver_ou specification_ou = new Specification_ver_ou();
					// type_of_specyfikation
					Cell type_of_specyfikation_cell = sheet.getCell(0, i + 1);
					String type_of_specyfikation = type_of_specyfikation_cell.getContents();
					if(StringUtils.isBlank(type_of_specyfikation)){
						return relations;
					}
					specification_ou.setType_of_specyfikation(type_of_specyfikation);
					// org_unit
					Cell ouCell = sheet.getCell(1, i + 1);
					String ou = ouCell.getContents();
					if(!StringUtils.isBlank(ou)){
						specification_ou.setOrg_unit(ou);
					}
					
					// sequence
					Cell seqCell = sheet.getCell(2, i + 1);
					String seq = seqCell.getContents();
					if(!StringUtils.isBlank(seq)){
						specification_ou.setSequence(seq);
					}
					relations.add(specification_ou);
					
				} catch (IndexOutOfBoundsException ex) {
					return relations;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (workbook != null) {
				workbook.close();
			}
		}
				
		return relations;
	}
}
