/*
 * Holds one index definition attached to a link: its name, display description, type code,
 * optional allowed values and order. getIndexTypeName maps the type code to a localized label
 * through MessageHelper, and getValues splits the allowed values into separate entries. id and
 * indexOrder are set only by their setters, never by a constructor.
 */
package com.talrarex.database;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * Obiektrelacyjnydanychtabeliplusmpm_linkindex
 *
 */
public class LinkIndexTable {
	/**
	 * Id
	 */
	private Long id;
	
	/**
	 * Id linku do którego należy indeks
	 */
	private Long linkId;

	/**
	 * Nazwa indeksu
	 */
	private String indexName;
	
	/**
	 * Nazwa wyświetlana dla indeksu
	 */
	private String indexDescription;
	
	/**
	 * typ indeksu - string, integer itp...
	 */
	private String indexType;
	
	/**
	 * dozwolone wartości indeksu oddzielone znakiem nowej linii lub przecinkiem. Używane są w przypadku typu indeksu: list
	 */
	private String indexValues;

	/**
	 * Kolejność indeksu
	 */
	private Long indexOrder;

	public LinkIndexTable(Long linkId, String indexName, String indexDescription, String indexType, String indexValues) {
		this.linkId = linkId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValues = indexValues;
	}
	
	/**
	 * Reassigns the same five fields as the five-argument constructor and leaves id and indexOrder
	 * untouched.
	 */
	public void setLinkIndexTable(Long linkId, String indexName, String indexDescription, String indexType, String indexValues){
		this.linkId = linkId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValues = indexValues;
	}
	
	public LinkIndexTable() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIndexDescription() {
		return indexDescription;
	}

	public void setIndexDescription(String indexDescription) {
		this.indexDescription = indexDescription;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	/**
	 * Compares exact, case-sensitive codes. An unknown code such as "text" is returned unchanged,
	 * and a null indexType throws NullPointerException at the first compareTo.
	 */
	public String getIndexTypeName() {
		if (indexType.compareTo("integer") == 0) {
			return MessageHelper.getMessage("Calkowity");
		} else if(indexType.compareTo("float")==0){
			return MessageHelper.getMessage("Zmiennoprzecinkowy");
		} else if(indexType.compareTo("string")==0){
			return MessageHelper.getMessage("Tekstowy");
		} else if(indexType.compareTo("date")==0){
			return MessageHelper.getMessage("Data");
		} else if(indexType.compareTo("list")==0){
			return MessageHelper.getMessage("Lista_wartosci");
		} else if(indexType.compareTo("dateTime")==0){
			return MessageHelper.getMessage("Data_i_czas");
		} else if(indexType.compareTo("boolean")==0){
			return MessageHelper.getMessage("IndexType.boolean");
		} else {
			return indexType;
		}
	}

	public String getIndexValues() {
		return indexValues;
	}

	public void setIndexValues(String indexValues) {
		this.indexValues = indexValues;
	}

	/**
	 * Splits on newlines first and falls back to commas only if that yields at most one piece.
	 * Examples: "a\nb" gives [a, b]. "a,b" gives one piece from the newline split, then [a, b].
	 * "a,b\nc" gives [a,b, c], keeping the comma inside the first entry. A carriage return before
	 * a newline stays at the end of its piece, and a null indexValues throws NullPointerException.
	 */
	public String[] getValues() {
		String[] values = indexValues.split("\n");
		if (values != null && values.length <= 1) {
			values = indexValues.split(",");
		}
		return values;
	}

	public Long getLinkId() {
		return linkId;
	}

	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}

	public Long getIndexOrder() { return indexOrder;}

	public void setIndexOrder(Long indexOrder) {
		this.indexOrder = indexOrder;
	}
}
