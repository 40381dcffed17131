package com.talrarex.util.PlusReportGenerator;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * Makes a document of a process from a document template: the template's PDF form (its
 * templatePath) is filled with the process's variables, each put into the form fields named by
 * the variable id (the full field name, or its last part without the "[n]" index), and with the
 * additional sources' values, put into the fields named "&lt;source&gt;.&lt;key&gt;". The filled, flattened
 * form is stored as a new document of the document class in the archive, and, unless told
 * otherwise, attached to the process: its file id is added to the process variable DocIds
 * (comma-separated file ids).
 */
public class ReportGenerator {

    private static final Logger log = Logger.getLogger(ReportGenerator.class);

    /** The process variable holding the ids of the files attached to the process. */
    private static final String DOCUMENT_IDS_VARIABLE = "DocIds";

    /**
     * True unless setAttachToProcess(false) is called; then DocIds is left unchanged.
     */
    private boolean attachToProcess = true;

    public void setAttachToProcess(boolean attachToProcess) {
        this.attachToProcess = attachToProcess;
    }

    /**
     * Makes the document and returns the id of its file. With horizontalOrientation the portrait
     * pages are turned to landscape. Without an engine transaction one of its own is used.
     *
     * @throws IllegalArgumentException when there is no such template or process
     */
    public long addFileFromXMLTemplate(SharkTransaction t, String processId, String activityId, Long docClassId,
            Long templateId, String description, Map<String, Map<String, Object>> additionalSources, String userName,
            boolean horizontalOrientation) throws Exception {
        // This re-enters itself inside the wrapper's transaction, so everything below always has a
        // transaction.
        if (t == null) {
            return TransactionWrapper.get().doInSharkTransaction(transaction -> addFileFromXMLTemplate(transaction,
                    processId, activityId, docClassId, templateId, description, additionalSources, userName,
                    horizontalOrientation));
        }
        // The template is read before the process or archive is touched, so a missing template
        // fails before anything is stored.
        DocumentTemplateTable template = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<DocumentTemplateTable>) session -> (DocumentTemplateTable) session.get(DocumentTemplateTable.class, templateId));
        if (template == null) {
            throw new IllegalArgumentException("No document template " + templateId);
        }
        WfProcess process = SharkFunctions.getWfProcess(t, processId);
        if (process == null) {
            throw new IllegalArgumentException("No process " + processId);
        }
        log.info("Document of process " + processId + " (activity " + activityId + ") from template "
                + template.getTemplateName());
        Map<?, ?> context = SharkFunctions.GetProcessContext(t, process);
        // Keys are turned into text with String.valueOf, so field names match them as strings.
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<?, ?> variable : context.entrySet()) {
            values.put(String.valueOf(variable.getKey()), variable.getValue());
        }
        if (additionalSources != null) {
            // These are put after the process variables, so a "source.key" equal to a variable id
            // wins.
            additionalSources.forEach((source, sourceValues) -> {
                // Null sources are skipped.
                if (sourceValues != null) {
                    sourceValues.forEach((key, value) -> values.put(source + "." + key, value));
                }
            });
        }

        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(docClassId);
        // Backslashes and spaces are dropped: "Order Report" gives "OrderReport.pdf".
        definition.setFileName(template.getTemplateName().replace("\\", "").replace(" ", "") + ".pdf");
        // A null or empty description falls back to the template name.
        definition.setDescription(StringUtils.isEmpty(description) ? template.getTemplateName() : description);
        definition.setUserName(userName);
        // The archive file comes first; fill writes into the path it gives.
        WfFile file = SpringContext.getBean(FileService.class).getFileSaver().addFile(definition);
        fill(template.getTemplatePath(), file.getFullPath(), values, horizontalOrientation);

        if (attachToProcess) {
            // Attaching uses the context read above, not a fresh one.
            attach(t, process, context, file.getId());
        }
        return file.getId();
    }

    private static void fill(String templatePath, String target, Map<String, Object> values,
            boolean horizontalOrientation) throws Exception {
        PdfReader reader = new PdfReader(templatePath);
        try (OutputStream out = new FileOutputStream(target)) {
            if (horizontalOrientation) {
                // PdfReader pages are numbered from 1.
                for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                    // Only pages that are portrait after their present rotation are turned;
                    // landscape pages stay as they are.
                    if (reader.getPageSizeWithRotation(page).getWidth() < reader.getPageSizeWithRotation(page).getHeight()) {
                        PdfDictionary pageDictionary = reader.getPageN(page);
                        // 90 degrees is added to the present rotation, modulo 360: 270 becomes 0.
                        pageDictionary.put(PdfName.ROTATE, new PdfNumber((reader.getPageRotation(page) + 90) % 360));
                    }
                }
            }
            // Rotation must be set on the reader before the stamper is made from it.
            PdfStamper stamper = new PdfStamper(reader, out);
            AcroFields form = stamper.getAcroFields();
            for (Object key : form.getFields().keySet()) {
                String field = (String) key;
                // The full name is tried first. A full-name key holding null does not fall back to
                // the short name.
                Object value = values.containsKey(field) ? values.get(field) : values.get(shortName(field));
                // Null values leave the field as the template has it.
                if (value != null) {
                    form.setField(field, value.toString());
                }
            }
            // Flattening turns the fields into plain page content, no longer editable.
            stamper.setFormFlattening(true);
            // Closing the stamper writes the output, before the try closes the stream.
            stamper.close();
        } finally {
            // The reader is closed even when stamping fails.
            reader.close();
        }
    }

    /** The last part of a form field's name, without its "[n]" index. */
    private static String shortName(String field) {
        // "form1[0].page1[0].amount[0]" gives "amount"; a name without a dot only loses its index.
        return field.substring(field.lastIndexOf('.') + 1).replaceAll("\\[\\d+\\]$", "");
    }

    private static void attach(SharkTransaction t, WfProcess process, Map<?, ?> context, long fileId)
            throws Exception {
        // Without the variable nothing is attached, and the variable is not created.
        if (!context.containsKey(DOCUMENT_IDS_VARIABLE)) {
            log.info("The process has no variable " + DOCUMENT_IDS_VARIABLE + "; the document is not attached");
            return;
        }
        Object ids = context.get(DOCUMENT_IDS_VARIABLE);
        // Null or empty gives "42"; "7,9" gives "7,9,42".
        String value = ids == null || ids.toString().isEmpty() ? String.valueOf(fileId) : ids + "," + fileId;
        Map<String, Object> changed = new HashMap<>();
        // Only DocIds is written; the other variables keep their values.
        changed.put(DOCUMENT_IDS_VARIABLE, value);
        SharkFunctions.SetProcessContext(t, process, changed);
    }
}
