/*
 * Parses server date strings in the pattern "yyyy-MM-dd HH:mm:ss z" into Date objects for Gson. A
 * null or unparseable string is replaced by Date(0), the epoch, so getDateFromJSON never returns
 * null.
 */
package com.quataza.app.models.deserializer;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateDeSerializer implements  JsonDeserializer<Date> {

    protected final static String TAG = DateDeSerializer.class.getSimpleName();

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        Date date = getDateFromJSON(json.getAsString());
        return date;
    }

    public static Date getDateFromJSON(String jsonString) {
        String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

        Date date = parseDate(jsonString, SERVER_DATE_FORMAT);

        if(date == null){
            date = new Date(0);
        }
        return date;
    }

    private static Date parseDate(String inputDate, String dateFormat) {
        // SimpleDateFormat is not thread-safe, so a new one is made on each call; it parses with
        // the default locale.
        DateFormat format = new SimpleDateFormat(dateFormat);

        Date date = null;
        if (inputDate != null) {
            try {
                date = format.parse(inputDate);
            } catch (ParseException e) {
                // A failure is only logged and its stack trace printed; parseDate then returns
                // null, and getDateFromJSON substitutes the epoch.
                Log.e(TAG, "Date Parsing failed: " + inputDate + " with " + dateFormat);
                e.printStackTrace();
            }
        }
        return date;
    }
}
