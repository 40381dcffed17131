/*
 * Parses an in-memory XPDL package "fmt" with a namespace-aware DOM parser into the engine's
 * Package. The package declares the array field codes, and its process order declares one field of
 * each basic type, a date subtype and two arrays. The first test checks how DisplayValueBuilder
 * and ValueFormatter format values under the Polish locale: times as "yyyy-MM-dd HH:mm:ss", DATE
 * subtypes as the date only, decimals with a comma and no trailing zeros, booleans as Tak or Nie,
 * and array cells joined with "; ". The second test checks that XpdlTableService puts the
 * package's and the process's array fields into one table. The locale is reset after each test so
 * it cannot leak into others.
 */
package com.valdador.pwfl.workflow.variable.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.xpdl.table.Column;
import com.valdador.pwfl.xpdl.table.XpdlTableService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

class DisplayValueBuilderTest {

    /**
     * The attributes are quoted with single quotes so the XPDL fits in Java strings without
     * escaping.
     */
    private static final String XPDL = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='fmt'><DataFields>"
            + field("codes", "STRING", "ARRAY", "true")
            + "</DataFields><WorkflowProcesses><WorkflowProcess Id='order'><DataFields>"
            + field("title", "STRING", null, null)
            + field("qty", "INTEGER", null, null)
            + field("amount", "FLOAT", null, null)
            + field("due", "DATETIME", null, null)
            + field("paid", "BOOLEAN", null, null)
            + field("day", "STRING", "SUBTYPE", "DATE")
            + field("prices", "FLOAT", "ARRAY", "true")
            + field("note", "STRING", "ARRAY", "false")
            + "</DataFields></WorkflowProcess></WorkflowProcesses></Package>";

    /**
     * With a null attribute the field gets no extended attributes at all; otherwise it gets
     * exactly one, with the given name and value.
     */
    private static String field(String id, String type, String attribute, String value) {
        return "<DataField Id='" + id + "'><DataType><BasicType Type='" + type + "'/></DataType>"
                + (attribute == null ? "" : "<ExtendedAttributes><ExtendedAttribute Name='" + attribute
                        + "' Value='" + value + "'/></ExtendedAttributes>")
                + "</DataField>";
    }

    private static WorkflowProcess process() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The XPDL elements are in the XPDL 1.0 namespace, so the parser keeps namespaces.
        factory.setNamespaceAware(true);
        return new Package(factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(XPDL.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), "1")
                .getWorkflowProcess("order");
    }

    @AfterEach
    void resetLocale() {
        LocaleContextHolder.resetLocaleContext();
    }

    @Test
    void formatsValuesByTheirXpdlType() throws Exception {
        // The locale is set before formatting, which picks the comma separator and the words Tak
        // and Nie.
        LocaleContextHolder.setLocale(new Locale("pl"));
        TestContext.start();
        WorkflowProcess process = process();
        DisplayValueBuilder builder = SpringContext.getBean(DisplayValueBuilder.class);

        assertEquals("A & B", builder.buildDisplayValue(process.getDataField("title"), "A & B"));
        // A whole number is written without grouping, so 1234567 stays 1234567.
        assertEquals("1234567", builder.buildDisplayValue(process.getDataField("qty"), 1234567L));
        // DECIMAL_SEPARATOR is not stored, so its default "," applies; no grouping, no trailing zeros
        assertEquals("1234,5", builder.buildDisplayValue(process.getDataField("amount"), 1234.5d));
        // A value below one keeps its leading zero: 0.25 gives "0,25".
        assertEquals("0,25", builder.buildDisplayValue(process.getDataField("amount"), 0.25d));
        // GregorianCalendar counts months from 0, so month 2 is March, giving 2024-03-05.
        assertEquals("2024-03-05 14:07:09", builder.buildDisplayValue(process.getDataField("due"),
                new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime()));
        // The same instant on a field with SUBTYPE DATE loses its time of day.
        assertEquals("2024-03-05", builder.buildDisplayValue(process.getDataField("day"),
                new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime()));
        assertEquals("Tak", builder.buildDisplayValue(process.getDataField("paid"), Boolean.TRUE));
        assertEquals("Nie", builder.buildDisplayValue(process.getDataField("paid"), Boolean.FALSE));
        // A null value gives an empty string, not "null" and not Nie.
        assertEquals("", builder.buildDisplayValue(process.getDataField("paid"), null));
        // an array column: each ";"-separated cell by the element type, the empty cell kept
        assertEquals("1,5; 2; ; -0,75", builder.buildDisplayValue(process.getDataField("prices"), "1.5;2.00;;-0.75"));
        // A list works like the separated string, and the Long 3 is written as "3".
        assertEquals("1,5; 3", builder.buildDisplayValue(process.getDataField("prices"), Arrays.asList(1.5d, 3L)));
        // the e-mail path: one cell of a column, and a value without a declaration
        assertEquals("2,5", ValueFormatter.getFormattedValue("2.50", process.getDataField("prices")));
        // Without a declaration no locale formatting applies, so the decimal point stays a dot.
        assertEquals("1.5", ValueFormatter.getFormattedValue(1.5d, null));
        // ARRAY=false is no array; a new row of a FLOAT column starts at 0
        assertEquals("1.5;2", builder.buildDisplayValue(process.getDataField("note"), "1.5;2"));
        ArrayType<?> prices = (ArrayType<?>) SpringContext.getBean(VariableTypeResolver.class)
                .guessType(process.getDataField("prices"));
        // The element type of the prices column is FLOAT, so its default is 0 as a Double.
        assertEquals(0d, prices.getElementType().defaultValue());
    }

    @Test
    void globalTableHoldsEveryArrayVariableOfProcessAndPackage() throws Exception {
        TestContext.start();
        // Exactly one table comes back, with the package's codes before the process's prices; note
        // is left out because its ARRAY attribute is false.
        assertEquals(Arrays.asList(Arrays.asList("codes", "prices")),
                SpringContext.getBean(XpdlTableService.class).getHeuristicGlobalTables(process()).stream()
                        .map(table -> table.getColumns().stream().map(Column::getVarId).collect(Collectors.toList()))
                        .collect(Collectors.toList()));
    }
}
