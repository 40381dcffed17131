package com.valdador.plugin.framework.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;
import java.sql.Date;

/**
 * A Jackson module that writes a java.sql.Date as its calendar day, "yyyy-MM-dd", and reads such a
 * day back as the same day in the JVM's time zone (as {@link Date#valueOf(String)} does), so a day
 * never shifts between time zones on its way through JSON.
 */
public class SqlDateModule extends SimpleModule {

    /**
     * Static, so init sets one context for every user of this class loader; a later call replaces
     * it.
     */
    private static final long serialVersionUID = 1L;

    public SqlDateModule() {
        super(SqlDateModule.class.getSimpleName());
        addSerializer(Date.class, new SqlDateSerializer());
        addDeserializer(Date.class, new SqlDateDeserializer());
    }

    static class SqlDateSerializer extends StdScalarSerializer<Date> {

        private static final long serialVersionUID = 1L;

        SqlDateSerializer() {
            super(Date.class);
        }

        @Override
        public void serialize(Date value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // java.sql.Date.toString gives the day in the JVM's time zone, e.g. "2020-03-07",
            // zero-padded.
            generator.writeString(value.toString());
        }
    }

    static class SqlDateDeserializer extends StdScalarDeserializer<Date> {

        private static final long serialVersionUID = 1L;

        SqlDateDeserializer() {
            super(Date.class);
        }

        @Override
        public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // Null for an object or array; a number comes back as its text and fails the parse
            // below.
            String text = parser.getValueAsString();
            if (text == null) {
                return (Date) context.handleUnexpectedToken(Date.class, parser);
            }
            try {
                // Surrounding spaces are accepted; Date.valueOf throws IllegalArgumentException on
                // any other shape, e.g. "7.3.2020".
                return Date.valueOf(text.trim());
            } catch (IllegalArgumentException e) {
                // Jackson throws an InvalidFormatException here unless a registered problem
                // handler supplies a value.
                return (Date) context.handleWeirdStringValue(Date.class, text, "expected a day as yyyy-MM-dd");
            }
        }
    }
}
