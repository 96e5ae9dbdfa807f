package com.talrarex.PZ.util;

import com.talrarex.PZ.util.objects.PZResultSet;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Plain stand-in of the goods-receipt (PZ) module's search, a host module that is not part of this program: its list of
 * receipts, read from the file that a {@link FileConfig} names. A receipt is attached when its key is one of
 * attachedKeysTab; the list takes the attached receipts, or the others. Each filter keeps the receipts whose column
 * (filterIdsTab) holds its from text (type "string") or lies between its from and to (other types; an empty bound is
 * open); the receipts are sorted by a column (numbers as numbers), ASC or DESC, and paged by offset and limit (a limit
 * under 1 takes all). The process's variables and the group value choose nothing here.
 */
public class PZTools {

	public static PZResultSet prepareGetPZ(boolean bAttached, Map<String, String> processParams, int iOffset, int iLimit,
			String sortBy, String sortDir, String[] filterIdsTab, String[] filterTypesTab, String[] filterFromsTab,
			String[] filterTosTab, String[] attachedKeysTab, String groupValue, FileConfig fileConfig) throws Exception {
		List<String[]> rows;
		try (CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(fileConfig.getPath()), StandardCharsets.UTF_8), ';')) {
			rows = reader.readAll();
		}
		List<String> attached = attachedKeysTab == null ? List.of() : Arrays.asList(attachedKeysTab);
		List<Map<String, String>> records = new ArrayList<>();
		for (int r = 1; r < rows.size(); r++) {
			Map<String, String> record = new LinkedHashMap<>();
			for (int c = 0; c < rows.get(0).length && c < rows.get(r).length; c++) {
				record.put(rows.get(0)[c], rows.get(r)[c]);
			}
			if (attached.contains(record.get(fileConfig.getKeyColumn())) == bAttached
					&& passes(record, filterIdsTab, filterTypesTab, filterFromsTab, filterTosTab)) {
				records.add(record);
			}
		}
		if (sortBy != null && !sortBy.isEmpty()) {
			Comparator<Map<String, String>> order = (a, b) -> compare(a.get(sortBy), b.get(sortBy));
			records.sort("DESC".equalsIgnoreCase(sortDir) ? order.reversed() : order);
		}
		int from = Math.min(Math.max(iOffset, 0), records.size());
		int to = iLimit > 0 ? Math.min(from + iLimit, records.size()) : records.size();
		return new PZResultSet(new ArrayList<>(records.subList(from, to)));
	}

	private static boolean passes(Map<String, String> record, String[] ids, String[] types, String[] froms, String[] tos) {
		for (int i = 0; ids != null && i < ids.length; i++) {
			String value = record.get(ids[i]);
			String from = froms != null && i < froms.length ? froms[i] : null;
			String to = tos != null && i < tos.length ? tos[i] : null;
			if (types != null && i < types.length && "string".equalsIgnoreCase(types[i])) {
				if (from != null && (value == null || !value.toLowerCase().contains(from.toLowerCase()))) {
					return false;
				}
			} else if ((from != null && !from.isEmpty() && compare(value, from) < 0) || (to != null && !to.isEmpty() && compare(value, to) > 0)) {
				return false;
			}
		}
		return true;
	}

	private static int compare(String a, String b) {
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		return x != null && y != null ? x.compareTo(y) : Objects.toString(a, "").compareTo(Objects.toString(b, ""));
	}

	private static BigDecimal number(String text) {
		try {
			return new BigDecimal(text.trim().replace(',', '.'));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
