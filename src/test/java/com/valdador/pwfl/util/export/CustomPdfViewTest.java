/*
 * Checks that CustomPdfView turns a displaytag TableModel into a landscape PDF whose first page
 * holds the column titles without their HTML markup and every cell value. The report description
 * and the user's full name with user name appear only while export.pdf.includeHeader is "true". A
 * user row is saved in its own Hibernate transaction so that the expected "Anna Nowak (tag)" text
 * matches it, and the finally block deletes that row whatever the assertions do. The export helper
 * writes each PDF to memory and parses it again with PdfReader, so its text can be extracted.
 */
package com.valdador.pwfl.util.export;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.displaytag.model.Cell;
import org.displaytag.model.HeaderCell;
import org.displaytag.model.Row;
import org.displaytag.model.TableModel;
import org.displaytag.properties.TableProperties;
import org.junit.jupiter.api.Test;

class CustomPdfViewTest {

    @Test
    void exportsLandscapeTableWithReportHeaderAndFooterOnlyWhenAsked() throws Exception {
        TestContext.start();
        // An eight-character random suffix keeps the user name unique between runs, so the insert
        // cannot clash with leftovers and the cleanup deletes only this row.
        String tag = "t" + UUID.randomUUID().toString().substring(0, 8);
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            User user = new User();
            user.setUserName(tag);
            user.setFirstName("Anna");
            user.setLastName("Nowak");
            session.save(user);
        });
        try {
            // The model built below keeps this properties object, so the second export sees the
            // later change to includeHeader without building a new model.
            TableProperties properties = TableProperties.getInstance(null);
            properties.setProperty("export.pdf.includeHeader", "true");
            properties.setProperty("export.pdf.description", "Open invoices");
            properties.setProperty("export.pdf.user", tag);
            TableModel model = new TableModel(properties, "UTF-8", null);
            // The bold markup in the first title must be gone from the PDF text, which the check
            // for "<b>" confirms.
            for (String title : new String[]{"<b>Number</b>", "Amount"}) {
                HeaderCell header = new HeaderCell();
                header.setTitle(title);
                model.addColumnHeader(header);
            }
            model.addRow(row(0, "FV/1/2024", "120.50"));
            model.addRow(row(1, "FV/2/2024", "99.00"));

            PdfReader pdf = export(model);
            Rectangle page = pdf.getPageSizeWithRotation(1);
            // getPageSizeWithRotation accounts for page rotation, so a width greater than the
            // height means the first page is shown landscape.
            assertTrue(page.getWidth() > page.getHeight());
            String text = new PdfTextExtractor(pdf).getTextFromPage(1);
            for (String expected : new String[]{"Number", "Amount", "FV/1/2024", "120.50", "FV/2/2024", "99.00",
                    "Open invoices", "Anna Nowak (" + tag + ")"}) {
                assertTrue(text.contains(expected), expected + " missing from: " + text);
            }
            assertFalse(text.contains("<b>"), text);

            // without the property, no report header or footer
            properties.setProperty("export.pdf.includeHeader", "false");
            // The same model is exported again; only the property has changed, so the cell values
            // must still be there while the description and user are gone.
            String plain = new PdfTextExtractor(export(model)).getTextFromPage(1);
            assertTrue(plain.contains("FV/2/2024"), plain);
            assertFalse(plain.contains("Open invoices") || plain.contains("Anna Nowak"), plain);
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                    session.createSQLQuery("delete from usertable where userid = :tag").setString("tag", tag).executeUpdate());
        }
    }

    /**
     * The number is passed to Row as its row number, and the cells are added in the order of the
     * column headers.
     */
    private static Row row(int number, Object... values) {
        Row row = new Row(null, number);
        for (Object value : values) {
            row.addCell(new Cell(value));
        }
        return row;
    }

    private static PdfReader export(TableModel model) throws Exception {
        // A new view is built for each export, so nothing from the first PDF carries into the
        // second.
        CustomPdfView view = new CustomPdfView();
        view.setParameters(model, true, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        view.doExport(out);
        // The bytes are parsed again, so a malformed PDF fails here before any text check.
        return new PdfReader(out.toByteArray());
    }
}
