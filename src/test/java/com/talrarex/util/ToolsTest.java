/*
 * Two tests of Tools. The first builds WHERE fragments with the Tools search builders and runs
 * each one against a temporary three-row table on one JDBC connection. It compares the matching
 * names with the expected lists, keyed by fragment text. The second wires a storage device,
 * document class, index and synchronizing action, stores a PDF form template, starts a process and
 * calls AddDocumentFromTemplate. It then reads the produced file back to check flattening and the
 * stamped value, plus the process's DocIds and the document index. Each test removes what it made
 * in a finally block.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.hibernate.Session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

    /**
     * The WHERE conditions Tools builds for a search select the expected rows of a temporary
     * table with text, number and timestamp columns: like (any case), quoted equality, '*' as
     * wildcard, parts joined by '&amp;', a value with an apostrophe, a numeric range with a
     * decimal comma, a date range whose day-only upper bound takes in the whole day, a text range,
     * a deadline strictly between two numbers, a boolean bound and a value searched in either of
     * two columns.
     */
    @Test
    void whereBuildersSelectTheMatchingRows() throws Exception {
        // Only the database context is needed, since no process package is loaded.
        TestContext.start();
        // Insertion order is kept so both maps list conditions the same way. Two builders yielding
        // the same text would collapse into one key.
        Map<String, List<String>> expected = new LinkedHashMap<>();
        expected.put(Tools.CreatWhereStatement("", "title", "invoice", true), Arrays.asList("Ann", "Bob"));
        expected.put(Tools.CreatWhereStatement("", "title", "\"Memo\"", false), Arrays.asList("Cid"));
        expected.put(Tools.CreatWhereStatement("", "title", "m*", true), Arrays.asList("Cid"));
        expected.put(Tools.CreatWhereStatement("", "title", "invoice & march", true), Arrays.asList("Ann"));
        // Ann's title2 holds an apostrophe doubled in the insert, so searching n's matches it only
        // if the builder quotes it correctly.
        expected.put(Tools.CreatWhereStatement("", "title2", "n's", true), Arrays.asList("Ann"));
        // With the comma read as a point the range is 5.5 to 25. Ann's 5 is out and Cid's 25 is
        // in, so the upper bound is inclusive.
        expected.put(Tools.CreatWhere2NumericValuesStatement("", "amount", "5,5", "25"), Arrays.asList("Bob", "Cid"));
        // Bob's evening time on the upper day is kept, while Cid, at the following midnight, is
        // not.
        expected.put(Tools.CreatWhere2DateValuesStatement("", "made", "2024-03-06", "2024-04-30"), Arrays.asList("Bob"));
        // Cid sorts after "C", so the text range B to C keeps Bob only.
        expected.put(Tools.CreatWhere2ValuesStatement("", "name", "B", "C"), Arrays.asList("Bob"));
        // Both bounds are strict, so 5 and 25 drop out and only 15.5 remains.
        expected.put(Tools.CreatWhere2DeadlineValuesStatement("", "amount", "5", "25"), Arrays.asList("Bob"));
        // The column argument is an expression here. With an empty lower bound and an upper bound
        // of false, only rows where amount > 10 is false are kept, which is Ann with 5.
        expected.put(Tools.CreateWhere2BooleanValuesStatement("", "(amount > 10)", "", "false"), Arrays.asList("Ann"));
        // Either column may match, case ignored: Ann and Bob by title, and Cid through title2's
        // Invoice copy.
        expected.put(Tools.CreatWhereStatementOR("", "title", "title2", "invoice", true), Arrays.asList("Ann", "Bob", "Cid"));
        Map<String, List<String>> actual = TransactionWrapper.get().doInJdbcConnection(connection -> {
            Map<String, List<String>> found = new LinkedHashMap<>();
            try (Statement st = connection.createStatement()) {
                // A temporary table is visible only on this connection, and the finally block
                // drops it even when a query fails.
                st.execute("CREATE TEMPORARY TABLE tools_where (name varchar(10), title varchar(40), title2 varchar(40),"
                        + " amount numeric(10,2), made timestamp)");
                st.execute("INSERT INTO tools_where VALUES ('Ann', 'Invoice March', 'Ann''s', 5, '2024-03-05 10:00'),"
                        + " ('Bob', 'invoice april', 'y', 15.5, '2024-04-30 18:00'),"
                        + " ('Cid', 'Memo', 'Invoice copy', 25, '2024-05-01 00:00')");
                try {
                    for (String condition : expected.keySet()) {
                        List<String> names = new ArrayList<>();
                        // Each fragment is appended right after WHERE 1=1. ORDER BY name makes the
                        // lists comparable with the expected ones.
                        try (ResultSet rs = st.executeQuery("SELECT name FROM tools_where WHERE 1=1" + condition + " ORDER BY name")) {
                            while (rs.next()) {
                                names.add(rs.getString(1));
                            }
                        }
                        found.put(condition, names);
                    }
                } finally {
                    st.execute("DROP TABLE tools_where");
                }
            }
            return found;
        });
        assertEquals(expected, actual);
    }

    /**
     * JUnit creates this directory for the test and deletes it afterwards, and it serves as the
     * device path the document is written under.
     */
    @TempDir
    Path storage;

    /**
     * Templates and actions are stored and found by name and by event type; a document made from
     * a template for a class with no document yet is a flattened PDF in the class's storage, its
     * file id is returned and added to the process's DocIds, and the class's synchronizing action
     * saves the process value as the document's index.
     */
    @Test
    void documentFromTemplateCarriesTheProcessValues() throws Exception {
        TestEngine.start();
        String run = Long.toString(System.nanoTime(), 36);
        String pkg = "tplpkg_" + run;
        String proc = "tplproc_" + run;
        TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pkg + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"" + proc + "\"><DataFields>" + field("client") + field("DocIds")
                + "</DataFields><Activities><Activity Id=\"a\"/></Activities></WorkflowProcess></WorkflowProcesses></Package>");
        DBManagement db = new DBManagement();
        Device device = new Device();
        device.setName("template storage");
        device.setDevicePath(storage.toString() + File.separator);
        TransactionWrapper.get().doInHibernateTransaction((Session session) -> session.save(device));
        long classId = db.addDocClass(new DocClassTable("tpl-" + run, null, null, null, null, null, null));
        List<Long> templates = new ArrayList<>();
        Long[] fileId = new Long[1];
        try {
            // The device is linked to the class by plain SQL after the class row exists.
            sql("UPDATE pm_docclasses SET deviceid = " + device.getId() + " WHERE id = " + classId);
            IndexTable index = new IndexTable();
            index.setIndexName("client");
            index.setIndexType("string");
            index.setIndexOrderId(1L);
            index.setDocclassId(classId);
            long indexId = db.addIndex(index);
            ActionTable action = new ActionTable();
            action.setDocclassId(classId);
            action.setActionsource(ActionTable.SOURCE_PROCESS);
            action.setActionType("synchronizeIndecies");
            action.setActionValue(proc);
            // Maps the new index id to the process variable client in id=name form.
            action.setActionValue2(indexId + "=client");
            long actionId = db.addAction(action);
            // The synchronizing action is listed for the add-to-process event and not for the
            // expired event.
            assertEquals(Arrays.asList(actionId), DBManagement.GetActionsByType(String.valueOf(classId),
                    DocumentEventTypes.ADD_DOCUMENT_TO_PROCESS).stream().map(ActionTable::getId).collect(Collectors.toList()));
            assertEquals(0, DBManagement.GetActionsByType(String.valueOf(classId), DocumentEventTypes.DOCUMENT_EXPIRED).size());

            File pdf = new File(storage.toFile(), "template.pdf");
            Document document = new Document();
            // Writes a one-page PDF with the text Offer and a text field named client, the same
            // name as the process variable that fills it.
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
            document.open();
            document.add(new Paragraph("Offer"));
            writer.addAnnotation(new TextField(writer, new Rectangle(50, 600, 300, 630), "client").getTextField());
            document.close();
            DocumentTemplateTable template = new DocumentTemplateTable();
            template.setTemplateName("offer " + run);
            template.setTemplatePath(pdf.getPath());
            template.setProcessId(proc);
            templates.add(db.addDocumentTemplate(template));
            DocumentTemplateTable stored = db.getDocumentTemplateByName("offer " + run);
            // Path and process id are joined into one string, so a failure shows both.
            assertEquals(pdf.getPath() + " " + proc, stored.getTemplatePath() + " " + stored.getProcessId());

            String processId = TransactionWrapper.get().doInSharkTransaction(t -> Shark.getInstance().startProcess(t, pkg, proc,
                    "tester", new HashMap<String, Object>(Collections.singletonMap("client", "ACME Ltd"))));
            // The new file id is kept in the array so that the finally block can delete its rows.
            fileId[0] = TransactionWrapper.get().doInSharkTransaction(t -> new Tools().AddDocumentFromTemplate(t, stored,
                    DBManagement.getDocClass(String.valueOf(classId)), SharkUtils.getExecutionAdministration().getProcess(t, processId),
                    "", "tester"));

            WfFile file = TransactionWrapper.get().doInHibernateTransaction((Session session) -> (WfFile) session.get(WfFile.class, fileId[0]));
            // the form was stamped and flattened, then only the first page kept: the page, numbered "1 of 1",
            // draws the stamped page as a form XObject, and inside it the field's value is drawn by another one
            PdfReader made = new PdfReader(file.getFullPath());
            // Page count, extracted text and remaining form field count are joined. The zero means
            // no fields are left after flattening.
            assertEquals("1 1 of 1 0", made.getNumberOfPages() + " " + new PdfTextExtractor(made).getTextFromPage(1).trim() + " "
                    + made.getAcroFields().getFields().size());
            PRStream stamped = firstXObject(made.getPageN(1));
            // The bytes are decoded as ISO-8859-1, so each byte becomes one char and the Tj
            // operator text can be searched as plain text.
            assertTrue(new String(PdfReader.getStreamBytes(stamped), "ISO-8859-1").contains("(Offer)Tj"));
            assertTrue(new String(PdfReader.getStreamBytes(firstXObject(stamped)), "ISO-8859-1").contains("(ACME Ltd)Tj"));
            // DocIds started empty, so after the call it holds only this file's id.
            assertEquals(fileId[0].toString(), SharkUtils.getExecutionAdministration().getProcess(processId).process_context().get("DocIds"));
            // The document's first index holds the value the synchronizing action copied from the
            // process.
            assertEquals("ACME Ltd", CoreTools.GetDocumentByFileId(String.valueOf(classId), fileId[0].toString()).getAlIndecies().get(0).getValue());
        } finally {
            for (Long template : templates) {
                db.deleteDocumentTemplate(String.valueOf(template));
            }
            db.deleteActionsForDocClass(String.valueOf(classId));
            if (fileId[0] != null) {
                // File versions are deleted before the file row.
                sql("DELETE FROM pm_file_versions WHERE fileid = " + fileId[0]);
                sql("DELETE FROM pm_files WHERE id = " + fileId[0]);
            }
            // Drops the per-class index table, whose name is built from the class id.
            sql("DROP TABLE IF EXISTS pm_idx000" + classId);
            sql("DELETE FROM pm_indextable WHERE docclassid = " + classId);
            sql("DELETE FROM pm_docclasses WHERE id = " + classId);
            sql("DELETE FROM pm_devices WHERE id = " + device.getId());
        }
    }

    /**
     * Takes the first key the owner's XObject resources yield and resolves it to a stream. It is
     * used twice: from the page to the stamped form, and from there to the field's drawing.
     */
    private static PRStream firstXObject(PdfDictionary owner) {
        PdfDictionary xobjects = owner.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        return (PRStream) PdfReader.getPdfObject(xobjects.get((PdfName) xobjects.getKeys().iterator().next()));
    }

    /**
     * A string data field with an empty initial value.
     */
    private static String field(String name) {
        return "<DataField Id=\"" + name + "\"><DataType><BasicType Type=\"STRING\"/></DataType><InitialValue></InitialValue></DataField>";
    }

    /**
     * Runs one statement on a plain JDBC connection. Callers build its text by concatenating ids.
     */
    private static void sql(String statement) {
        TransactionWrapper.get().doInJdbcConnection(connection -> {
            try (Statement st = connection.createStatement()) {
                st.execute(statement);
            }
            return null;
        });
    }
}
