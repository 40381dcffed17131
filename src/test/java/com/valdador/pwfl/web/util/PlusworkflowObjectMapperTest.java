/*
 * Round-trips a holder through PlusworkflowObjectMapper. A Joda LocalDate is written as a [year,
 * month, day] array, a DateTime as epoch milliseconds and a java.sql.Date as "yyyy-MM-dd", and
 * each reads back equal. The JSON is compared as trees, so the order of the fields does not
 * matter, and a null object field is written as null.
 */
package com.valdador.pwfl.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class PlusworkflowObjectMapperTest {

    static class Holder {
        public LocalDate day;
        public DateTime at;
        public java.sql.Date sqlDay;
        public Inner inner;
    }

    static class Inner {
        public String name = "none";
    }

    @Test
    void writesAndReadsJodaAndSqlDatesAndReadsAnEmptyStringAsAnEmptyObject() throws Exception {
        ObjectMapper mapper = new PlusworkflowObjectMapper();
        Holder holder = new Holder();
        holder.day = new LocalDate(2024, 3, 5);
        holder.at = new DateTime(1700000000000L);
        holder.sqlDay = java.sql.Date.valueOf("2024-03-05");

        String json = mapper.writeValueAsString(holder);
        assertEquals(mapper.readTree("{\"day\":[2024,3,5],\"at\":1700000000000,\"sqlDay\":\"2024-03-05\",\"inner\":null}"),
                mapper.readTree(json));

        Holder read = mapper.readValue(json, Holder.class);
        assertEquals(new LocalDate(2024, 3, 5), read.day);
        assertEquals(1700000000000L, read.at.getMillis());
        assertEquals(java.sql.Date.valueOf("2024-03-05"), read.sqlDay);

        // An empty string where an object is expected becomes a newly constructed Inner that keeps
        // its initial name "none", not null and not an error.
        assertEquals("none", mapper.readValue("{\"inner\":\"\"}", Holder.class).inner.name);
    }
}
