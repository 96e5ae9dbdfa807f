/*
 * Holds one row of data as a plain mutable bean: a Long id, a boxed Boolean flag and a set of
 * String fields, each with a getter and setter that only read or assign its field. No method
 * validates, converts or copies anything, so a value set is returned exactly as given, null
 * included, and callers do all parsing of the text fields.
 */
package com.talrarex.gwt.PzModule.server.DbMap;

public class PzData 
{
	//orm 
	private Long id;

	//dane
	private String processId;
	/**
	 * Boxed, so besides true and false it can be null, which is what the getter returns until the
	 * setter is called; unboxing that null into a boolean would throw.
	 */
	private Boolean przekroczonaTolerancja;

	private String nrZamowienia;
	private String nrPozycji;
	private String nrWagonu;
	private String nazwaPoz;
	private String jMiary;
	private String idAwiza;
	private String ilosc;
	private String nowaIlosc;
	private String cenaJd;
	private String nowaCenaJd;
	private String nrDostawcy;
	private String wartoscNowaIlosNowaCena;
	
	
	public String getNrDostawcy() {
		return nrDostawcy;
	}

	public void setNrDostawcy(String nrDostawcy) {
		this.nrDostawcy = nrDostawcy;
	}

	
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getNrZamowienia() {
		return nrZamowienia;
	}

	public void setNrZamowienia(String nrZamowienia) {
		this.nrZamowienia = nrZamowienia;
	}

	public String getNrPozycji() {
		return nrPozycji;
	}

	public void setNrPozycji(String nrPozycji) {
		this.nrPozycji = nrPozycji;
	}

	public String getNrWagonu() {
		return nrWagonu;
	}

	public void setNrWagonu(String nrWagonu) {
		this.nrWagonu = nrWagonu;
	}

	public String getNazwaPoz() {
		return nazwaPoz;
	}

	public void setNazwaPoz(String nazwaPoz) {
		this.nazwaPoz = nazwaPoz;
	}

	/**
	 * The lower-case j after get keeps the JavaBeans property name derived from this accessor as
	 * jMiary, the same as the field, whereas getJMiary would yield JMiary.
	 */
	public String getjMiary() {
		return jMiary;
	}

	public void setjMiary(String jMiary) {
		this.jMiary = jMiary;
	}

	public String getIdAwiza() {
		return idAwiza;
	}

	public void setIdAwiza(String idAwiza) {
		this.idAwiza = idAwiza;
	}

	public String getIlosc() {
		return ilosc;
	}

	public void setIlosc(String ilosc) {
		this.ilosc = ilosc;
	}

	public String getNowaIlosc() {
		return nowaIlosc;
	}

	public void setNowaIlosc(String nowaIlosc) {
		this.nowaIlosc = nowaIlosc;
	}

	public String getCenaJd() {
		return cenaJd;
	}

	public void setCenaJd(String cenaJd) {
		this.cenaJd = cenaJd;
	}

	public String getNowaCenaJd() {
		return nowaCenaJd;
	}

	public void setNowaCenaJd(String nowaCenaJd) {
		this.nowaCenaJd = nowaCenaJd;
	}

	public void setPrzekroczonaTolerancja(Boolean przekroczonaTolerancja) {
		this.przekroczonaTolerancja = przekroczonaTolerancja;
	}

	public Boolean getPrzekroczonaTolerancja() {
		return przekroczonaTolerancja;
	}

	public void setWartoscNowaIlosNowaCena(String wartoscNowaIlosNowaCena) {
		this.wartoscNowaIlosNowaCena = wartoscNowaIlosNowaCena;
	}

	public String getWartoscNowaIlosNowaCena() {
		return wartoscNowaIlosNowaCena;
	}


}
