/*
 * Gson deserializer for Joda LocalDate. It parses the string with the ISO yyyy-MM-dd date format.
 * On a parse failure it lets Gson deserialize a java.util.Date and keeps only that date's calendar
 * day.
 */
package com.quarinia.reign.converters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class LocalDateConverter implements JsonDeserializer<LocalDate>{

    private DateTimeFormatter formatter;

    public LocalDateConverter() {
        formatter = ISODateTimeFormat.date();
    }

    @Override
    public LocalDate deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        LocalDate date;
        try {
            // Text with a time part, e.g. 2015-03-02T10:00:00, is not fully consumed by this
            // date-only parser, so it throws and goes to the fallback.
            date = formatter.parseLocalDate(jsonElement.getAsString());
        }
        catch (IllegalArgumentException e) {
            Date parsed = context.deserialize(jsonElement, Date.class);
            date = new LocalDate(parsed);
        }
        return date;
    }
}
