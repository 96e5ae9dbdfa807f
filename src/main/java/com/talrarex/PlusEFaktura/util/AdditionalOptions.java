package com.talrarex.PlusEFaktura.util;

/**
 * Dodatkowe ustawienia konwersji e-maila do PDF: sciezka do wlasnego szablonu DOCX (domyslnie
 * mail-as-pdf.docx w katalogu roboczym; plik, ktory
 * nie istnieje, daje szablon domyslny) i katalog, w ktorym powstaje plik PDF.
 */
public class AdditionalOptions {

	private String mailAsPdfTemplatePath = "mail-as-pdf.docx";

	private String dirPathForTempFile = System.getProperty("java.io.tmpdir");

	public String getMailAsPdfTemplatePath() {
		return mailAsPdfTemplatePath;
	}

	public void setMailAsPdfTemplatePath(String mailAsPdfTemplatePath) {
		this.mailAsPdfTemplatePath = mailAsPdfTemplatePath;
	}

	public String getDirPathForTempFile() {
		return dirPathForTempFile;
	}

	public void setDirPathForTempFile(String dirPathForTempFile) {
		this.dirPathForTempFile = dirPathForTempFile;
	}
}
