/*
 * Builds a fixed grid of quoted text cells, one row per output line, fills it column by column
 * from a process context map or from constants, and renders it as separator-joined lines or a byte
 * stream. Callers create it with the row and column counts, set each column, then call toString or
 * generateCSV. The grid size is fixed in the constructor, so changing iLineNo or iColumnNo later
 * does not resize values.
 */
package com.talrarex.util.extension.P0050.platnosci;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfree.util.Log;

public class CSVGenerator {
	private String[][] values;
	public int iLineNo;
	public int iColumnNo;
	public String sSeparator;
	public String sQuote;
	public Map<String, Object> mProcessMap; 
	/**
	 * When true, a value without ";" is written only on the first row, and later rows get an empty
	 * quoted cell.
	 */
	public boolean setOnlyFirstWhenOneValue;

	public String[][] getValues() {
		return values;
	}

	public void setValues(String[][] values) {
		this.values = values;
	}

	public void setSetOnlyFirstWhenOneValue(boolean setOnlyFirstWhenOneValue) {
		this.setOnlyFirstWhenOneValue = setOnlyFirstWhenOneValue;
	}

	public CSVGenerator(int iLineNo, int iColumnNo, Map<String, Object> mProcessMap, String sStandardQuote, String sSeparator){
		this.sSeparator = sSeparator;
		this.iColumnNo = iColumnNo;
		this.iLineNo = iLineNo;
		this.values = new String[iLineNo][iColumnNo];
		this.mProcessMap = mProcessMap;
		this.sQuote = sStandardQuote;
		this.setOnlyFirstWhenOneValue = false;
	}
	
	/**
	 * Fills every cell with the default wrapped in the standard quote, so columns that are never
	 * set still render: default X with quote Q gives QXQ in each cell.
	 */
	public CSVGenerator(int iLineNo, int iColumnNo, Map<String, Object> mProcessMap, String sStandardQuote, String sSeparator, String defaultValue){
		this(iLineNo,iColumnNo,mProcessMap,sStandardQuote,sSeparator);
		
		for (int i = 0; i < iLineNo; i++) {
			for (int j = 0; j < iColumnNo; j++) {
				this.values[i][j] = sQuote + defaultValue + sQuote;
			}
		}
	}
	
	public void setColumnValues(int iThisColumnNo, String sMapId){
		Log.debug("Ustawiam wartość dla: " + sMapId);
		setColumnValues(iThisColumnNo, sMapId, sQuote);
	}
	
	/**
	 * Doubles are formatted with two decimals in the default locale (1234.5 becomes "1234.50"
	 * where the decimal mark is a dot) and Longs as plain digits. Any other value is cast to
	 * String, so another type throws ClassCastException, and a missing key passes null on, which
	 * fails at indexOf.
	 */
	public void setColumnValues(int iThisColumnNo, String sMapId, String sQuo){
		Object oValue = mProcessMap.get(sMapId);
		String value;
		if(oValue instanceof Double){
			value = String.format("%.2f", oValue);
		}else if(oValue instanceof Long){
			value = String.valueOf(oValue);
		}else{
			value = (String) mProcessMap.get(sMapId);
		}
		
		setConstColumnValues(iThisColumnNo, value, sQuo);
	}
	
	public void setConstColumnValues(int iThisColumnNo, String value){
		setConstColumnValues(iThisColumnNo, value, sQuote);
	}
	
	/**
	 * A value containing ";" is split with limit -1, so trailing empty pieces are kept, and piece
	 * i goes to row i: "a;b;" gives "a", "b" and "" for three rows. Fewer pieces than rows throws
	 * ArrayIndexOutOfBoundsException, and extra pieces are dropped. A value without ";" is copied
	 * to every row.
	 */
	public void setConstColumnValues(int iThisColumnNo, String value, String sQuo){
		String[] aValue = new String[iLineNo];
		if(value.indexOf(";") > -1){
			aValue = value.split(";", -1);
		}else{
			for (int i = 0; i < iLineNo; i++) {
				aValue[i] = value;
				if(setOnlyFirstWhenOneValue){
					if(i > 0){
						aValue[i] = "";
					}
				}
			}
		}
		
		for (int i = 0; i < iLineNo; i++) {
			values[i][iThisColumnNo] = sQuo + aValue[i] + sQuo;
		}
	}
	
	/**
	 * Cells are joined with sSeparator only, because the quotes were already added when each cell
	 * was set.
	 */
	public List<String> generateAllLines(){
		List<String> resultList = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < iLineNo; i++) {
			for(int j = 0; j < iColumnNo; j++){
				if(j == 0){
					line.append(values[i][j]);
				}else{
					line.append(sSeparator + values[i][j]);
				}
			}
			resultList.add(line.toString());
			line = new StringBuilder();
		}
		return resultList;
	}

	/**
	 * The separator follows every line, including the last one.
	 */
	public String toString(String sLineSeparator){
		StringBuilder sb = new StringBuilder();
		List<String> resultList = generateAllLines();
		for (String line : resultList) {
			sb.append(line+sLineSeparator);
		}
		return sb.toString();
	}
	
	@Override
	public String toString(){
		return toString(System.getProperty("line.separator"));
	}
	
	/**
	 * The bytes come from String.getBytes, so they use the platform default charset.
	 */
	public InputStream generateCSV(){
		return new ByteArrayInputStream(this.toString().getBytes());
	}
	
	public InputStream generateCSV(String sLineSeparator){
		return new ByteArrayInputStream(this.toString(sLineSeparator).getBytes());
	}
}
