package com.valdador.pwfl.workflow.variable.format;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns a process variable's value into the text shown to users (reports, e-mails), by the type
 * its XPDL declaration gives it: numbers without grouping, with the DECIMAL_SEPARATOR system
 * parameter and without trailing zeros (1234.5 as "1234,5"); DATETIME as "yyyy-MM-dd HH:mm:ss";
 * dates kept as text (SUBTYPE=DATE) as "yyyy-MM-dd"; booleans as the texts of "Tak"/"Nie"; arrays element by
 * element, joined with "; ". Text that cannot be read as the type is shown as it is; null is "".
 */
@Component
public class DisplayValueBuilder {

    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DISPLAY_ARRAY_SEPARATOR = "; ";

    @Autowired
    private VariableTypeResolver variableTypeResolver;

    public String buildDisplayValue(DataField dataField, Object value) {
        return format(value, variableTypeResolver.guessType(dataField));
    }

    private String format(Object value, Type<?> type) {
        if (value == null) {
            return "";
        }
        // Each element is formatted by the element type, and a null element shows as "". With
        // separator ",", elements "1.50" and "2" give "1,5; 2".
        if (type instanceof ArrayType) {
            Type<?> elementType = ((ArrayType<?>) type).getElementType();
            List<String> elements = new ArrayList<>();
            for (Object element : elements(value)) {
                elements.add(format(element, elementType));
            }
            return StringUtils.join(elements, DISPLAY_ARRAY_SEPARATOR);
        }
        // Types are compared by identity, so only the shared Types constants match.
        if (type == Types.INTEGER || type == Types.FLOAT) {
            return formatNumber(value);
        }
        if (type == Types.BOOLEAN) {
            return formatBoolean(value);
        }
        if (type == Types.DATETIME) {
            return formatDate(value, DATETIME_FORMAT);
        }
        if (type == Types.DATE) {
            return formatDate(value, DATE_FORMAT);
        }
        return value.toString();
    }

    /** The elements of an array value: a collection or an array, or the ";"-joined text of the column. */
    private static Collection<?> elements(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        // Limit -1 keeps trailing empty parts, so every cell of the column stays an element, blank
        // ones included.
        return Arrays.asList(value.toString().split(ArrayType.SEPARATOR, -1));
    }

    private static String formatNumber(Object value) {
        BigDecimal number;
        try {
            // The text is parsed rather than the number object, so a Double such as 0.1 shows as
            // 0.1 and not as its binary expansion. trim lets padded cells parse.
            number = new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // blank cells, NaN and text that is no number
            return value.toString();
        }
        String separator = SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR);
        // An empty parameter would make charAt(0) throw, so the parameter's default is used
        // instead.
        if (separator.isEmpty()) {
            separator = DefinedSystemParameter.DECIMAL_SEPARATOR.getDefaultValue();
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(separator.charAt(0));
        // Pattern "0" gives no grouping and no minimum of fraction digits, so trailing zeros go:
        // 1234.50 shows as "1234,5" and 2.0 as "2". Digits past the 16th are rounded half-even.
        DecimalFormat format = new DecimalFormat("0", symbols);
        format.setMaximumFractionDigits(16);
        return format.format(number);
    }

    private static String formatBoolean(Object value) {
        String text = value.toString();
        // Only "true" and "false", in any case, are translated. Other text such as "1" is shown as
        // it is.
        if (text.equalsIgnoreCase("true")) {
            return MessageHelper.getMessage("Tak");
        }
        if (text.equalsIgnoreCase("false")) {
            return MessageHelper.getMessage("Nie");
        }
        return text;
    }

    private static String formatDate(Object value, String pattern) {
        // Only Date values are reformatted; text, such as a SUBTYPE=DATE string, is shown as
        // stored. A new SimpleDateFormat is made on each call because instances are not
        // thread-safe and this bean is shared.
        if (value instanceof Date) {
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        return value.toString();
    }
}
