package com.quataza.app.models.serializer;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes dates for the server as GMT time followed by " +0000", e.g. the epoch gives
 * "1970-01-01 00:00:00 +0000", the form the app sends its other dates in. DateDeSerializer's
 * "yyyy-MM-dd HH:mm:ss z" reads it back.
 */
public class DateSerializer implements JsonSerializer<Date> {

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // A fresh SimpleDateFormat per call, since the class is not thread-safe.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return new JsonPrimitive(format.format(src) + " +0000");
    }
}
