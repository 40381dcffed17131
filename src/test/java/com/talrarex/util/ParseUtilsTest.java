/*
 * Loads a throwaway process with one data field per basic type plus an integer field marked ARRAY.
 * It then checks what ParseUtils.SetObjectValue returns when text is converted for each field.
 * Grouping spaces and decimal commas are accepted, unparsable numbers give zero, words map to
 * booleans, and the array field keeps the raw text. With no field the current value's class picks
 * the conversion.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.TestEngine;

import java.text.SimpleDateFormat;

import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.junit.jupiter.api.Test;

class ParseUtilsTest {

    /**
     * Builds one DataField element, and the extended attribute part may be empty.
     */
    private static String field(String id, String type, String extendedAttribute) {
        return "<DataField Id=\"" + id + "\"><DataType><BasicType Type=\"" + type + "\"/></DataType>"
                + "<ExtendedAttributes>" + extendedAttribute + "</ExtendedAttributes></DataField>";
    }

    @Test
    void convertsTextToTheTypeTheVariableDeclares() throws Exception {
        TestEngine.start();
        String procId = "parse_" + Long.toString(System.nanoTime(), 36);
        WorkflowProcess process = TestEngine.loadPackage("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"pkg_"
                + procId + "\"><WorkflowProcesses><WorkflowProcess Id=\"" + procId + "\"><DataFields>"
                + field("n", "INTEGER", "") + field("f", "FLOAT", "") + field("b", "BOOLEAN", "")
                + field("d", "DATETIME", "") + field("s", "STRING", "")
                + field("col", "INTEGER", "<ExtendedAttribute Name=\"ARRAY\" Value=\"true\"/>")
                + "</DataFields><Activities/></WorkflowProcess></WorkflowProcesses></Package>").getWorkflowProcess(procId);

        // The grouping space in "1 200" is dropped, and integer fields come back as Long.
        assertEquals(1200L, ParseUtils.SetObjectValue(null, "1 200", process.getDataField("n")));
        // The current value 5 is not kept, since unparsable text yields 0 for an integer field.
        assertEquals(0L, ParseUtils.SetObjectValue(5L, "abc", process.getDataField("n")));
        // The decimal comma is read as a point, giving the Double 12.5.
        assertEquals(12.5d, ParseUtils.SetObjectValue(null, "12,5", process.getDataField("f")));
        // Boolean text is read beyond true and false: TAK gives true and "no" gives false,
        // whatever the current value.
        assertEquals(true, ParseUtils.SetObjectValue(false, "TAK", process.getDataField("b")));
        assertEquals(false, ParseUtils.SetObjectValue(true, "no", process.getDataField("b")));
        // Slashes are accepted as date separators, and the result equals the same date parsed at
        // minute precision.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 14:30"),
                ParseUtils.SetObjectValue(null, "2024/03/05 14:30", process.getDataField("d")));
        assertEquals("007", ParseUtils.SetObjectValue(null, "007", process.getDataField("s")));
        // The ARRAY field keeps the text as given, separator included.
        assertEquals("1;2", ParseUtils.SetObjectValue("", "1;2", process.getDataField("col")));
        // without a declaration the current value's class decides
        assertEquals(7L, ParseUtils.SetObjectValue(3L, "7", null));
        assertEquals("7", ParseUtils.SetObjectValue("3", "7", null));
    }
}
