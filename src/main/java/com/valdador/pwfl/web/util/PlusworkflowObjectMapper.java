/*
 * Configures a Jackson ObjectMapper for the web layer by registering modules for Hibernate 4
 * types, SQL dates and Joda-Time, and by relaxing how empty strings bind to object types.
 */
package com.valdador.pwfl.web.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.datatype.hibernate4.Hibernate4Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.valdador.plugin.framework.util.SqlDateModule;

public class PlusworkflowObjectMapper extends ObjectMapper {

	public PlusworkflowObjectMapper() {
		registerModule(new Hibernate4Module());
		registerModule(new SqlDateModule());
		registerModule(new JodaModule());
		// An empty JSON string where an object is expected binds to an empty instance instead of
		// failing.
		coercionConfigFor(LogicalType.POJO).setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsEmpty);
	}
}
