package com.valdador.pwfl.util.export;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Page event of a PDF export that writes the report's description in the top margin and the
 * exporting user in the bottom margin of every page, aligned with the left edge of the body.
 * A missing description or user leaves its line out.
 */
public class HeaderAndFooter extends PdfPageEventHelper {

    /** Distance, in points, between the body and the header or footer line. */
    private static final float GAP = 8;

    private final String description;
    private final String user;
    private final Document document;
    private final Font font;

    public HeaderAndFooter(String description, String user, Document document, Font font) {
        this.description = description;
        this.user = user;
        this.document = document;
        this.font = font;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document pageDocument) {
        // Margins come from the document given to the constructor, not from the event's document
        // argument.
        PdfContentByte canvas = writer.getDirectContent();
        if (description != null) {
            // The header's baseline sits GAP points above the body's top: with a top of 800, it
            // sits at 808.
            ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(description, font),
                    document.left(), document.top() + GAP, 0);
        }
        if (user != null) {
            // The font size is subtracted too, so the whole line stays GAP below the body: bottom
            // 36, size 10 gives a baseline of 18.
            ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT, new Phrase(user, font),
                    document.left(), document.bottom() - GAP - font.getSize(), 0);
        }
    }
}
