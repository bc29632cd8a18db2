/*
 * Converts Joda DateTime values to and from JSON strings for Gson. Serialization writes ISO-8601
 * text without milliseconds. Deserialization first tries one combined parser built from several
 * layouts. If that parser rejects the text, it falls back to Gson's own java.util.Date
 * deserialization through the context. Any exception during serialization is printed and replaced
 * by an empty string instead of being thrown.
 */
package com.quarinia.reign.converters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * These alternative layouts are merged into one parser. It accepts both the space-separated
     * form and the ISO 'T' form, with or without an offset, e.g. "2015-03-02 10:15:00+01:00" fits
     * the ZZ layout. Field initializers run before the constructor body, so the array is ready
     * when the no-argument constructor uses it.
     */
    DateTimeParser[] parsers = {
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ").getParser(),
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z").getParser(),
            ISODateTimeFormat.dateTimeNoMillis().getParser(),
            ISODateTimeFormat.dateTime().getParser()
    };

    private DateTimeFormatter deserializeFormatter;
    private DateTimeFormatter serializeFormatter;


    public DateTimeConverter() {
        // A null printer makes the built formatter parse-only, which is why serialization needs a
        // separate formatter.
        this.deserializeFormatter = (new DateTimeFormatterBuilder()).append(null, parsers).toFormatter();
        this.serializeFormatter = ISODateTimeFormat.dateTimeNoMillis();
    }

    /**
     * Replaces the built-in layouts with a caller-supplied parsing formatter.
     */
    public DateTimeConverter(DateTimeFormatter formatter) {
        this.deserializeFormatter = formatter;
    }

    @Override
    public JsonElement serialize(DateTime dateTime, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonPrimitive jsonPrimitive;
        // Any exception here, including one from a null dateTime, ends up as an empty JSON string.
        try {
            jsonPrimitive = new JsonPrimitive(dateTime.toString(serializeFormatter));
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            jsonPrimitive = new JsonPrimitive("");
        }
        return jsonPrimitive;
    }

    @Override
    public DateTime deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        DateTime dateTime;
        try {
            dateTime = deserializeFormatter.parseDateTime(jsonElement.getAsString());
        }
        catch (IllegalArgumentException e) {
            // Gson parses the element with its own Date handling, and the result is wrapped as a
            // DateTime in the default time zone.
            Date parsed = context.deserialize(jsonElement, Date.class);
            dateTime = new DateTime(parsed);
        }
        return dateTime;
    }
}
