// Stands in for displaytag's org.displaytag.export.PdfView, whose members CustomPdfView uses are private in the served jar.
package org.displaytag.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Objects;

import javax.servlet.jsp.JspException;

import org.displaytag.Messages;
import org.displaytag.model.ColumnIterator;
import org.displaytag.model.HeaderCell;
import org.displaytag.model.Row;
import org.displaytag.model.RowIterator;
import org.displaytag.model.TableModel;
import org.displaytag.properties.TableProperties;

/**
 * displaytag export view that writes a table model as a PDF table: one column per header cell, the
 * header titles as the first row (repeated on every page) when the header is exported, then one
 * row per table row. Subclasses reach the model, the PDF table and its font to lay out their own
 * document.
 */
public class PdfView implements BinaryExportView {

    /** Point size of the table's font. */
    private static final float FONT_SIZE = 7;

    /** The table model being exported. */
    protected TableModel model;
    /** The PDF table, made and filled by {@link #initTable()} and {@link #generatePDFTable()}. */
    protected PdfPTable tablePDF;
    /** The font of the table's cells. */
    protected Font smallFont;

    /** Whether all rows are exported, or only those of the current page. */
    private boolean exportFull;
    /** Whether the header titles are exported. */
    private boolean header;
    /** Whether the column values are exported decorated. */
    private boolean decorated;

    public void setParameters(TableModel tableModel, boolean exportFullList, boolean includeHeader,
            boolean decorateValues) {
        this.model = tableModel;
        this.exportFull = exportFullList;
        this.header = includeHeader;
        this.decorated = decorateValues;
    }

    public String getMimeType() {
        return "application/pdf";
    }

    /**
     * Makes the PDF table, as wide as the page with one column per header cell, and its font;
     * adds the header titles as the repeated header row when the header is exported.
     */
    protected void initTable() {
        smallFont = FontFactory.getFont(FontFactory.HELVETICA, BaseFont.CP1250, FONT_SIZE);
        tablePDF = new PdfPTable(model.getNumberOfColumns());
        tablePDF.setWidthPercentage(100);
        if (header) {
            Font headerFont = FontFactory.getFont(FontFactory.HELVETICA, BaseFont.CP1250, FONT_SIZE, Font.BOLD);
            for (Object cell : model.getHeaderCellList()) {
                tablePDF.addCell(new Phrase(Objects.toString(((HeaderCell) cell).getTitle(), ""), headerFont));
            }
            tablePDF.setHeaderRows(1);
        }
    }

    /**
     * Adds a table row per row of the model (all rows or the current page), with the columns'
     * values, decorated or not, as text; a missing value gives an empty cell.
     */
    protected void generatePDFTable() throws JspException {
        RowIterator rows = model.getRowIterator(exportFull);
        while (rows.hasNext()) {
            Row row = rows.next();
            ColumnIterator columns = row.getColumnIterator(model.getHeaderCellList());
            while (columns.hasNext()) {
                Object value = columns.nextColumn().getValue(decorated);
                tablePDF.addCell(new Phrase(Objects.toString(value, ""), smallFont));
            }
        }
    }

    /**
     * Writes the table alone into a portrait A4 document.
     */
    public void doExport(OutputStream out) throws JspException {
        // Portrait A4 with no footer. displaytag's PdfView uses landscape A4 with a centred
        // page-number footer.
        try {
            initTable();
            Document document = new Document(PageSize.A4);
            PdfWriter.getInstance(document, out);
            generatePDFTable();
            document.open();
            document.add(tablePDF);
            document.close();
        } catch (DocumentException e) {
            throw new JspException(Messages.getString("PdfView.errorexporting"), e);
        }
    }

    /**
     * The table property of the name (as set with TableProperties.setProperty or in
     * displaytag.properties), or null. TableProperties keeps its lookup by name private, so it is
     * called reflectively.
     */
    protected String getProperty(String name) {
        try {
            Method lookup = TableProperties.class.getDeclaredMethod("getProperty", String.class);
            lookup.setAccessible(true);
            return (String) lookup.invoke(model.getProperties(), name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read table property " + name, e);
        }
    }
}
