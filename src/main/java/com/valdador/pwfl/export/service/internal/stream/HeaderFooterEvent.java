package com.valdador.pwfl.export.service.internal.stream;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The header of each page of a PDF export: the export's title on the left and the full name of
 * the user who made it on the right, above the top margin.
 */
class HeaderFooterEvent extends PdfPageEventHelper {

    private final String title;
    private final String userName;
    private final Document document;
    private final Font font;

    HeaderFooterEvent(String title, String userName, Document document, Font font) {
        this.title = title;
        this.userName = userName;
        this.document = document;
        this.font = font;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document pdf) {
        float y = document.top() + 12;
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(title, font), document.left(), y, 0);
        ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT, new Phrase(userName, font), document.right(), y, 0);
    }
}
