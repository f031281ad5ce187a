/*
 * Turns JSON objects into UBActivity instances through Gson, either one at a time as a registered
 * adapter or as a whole array through getActivities. Both paths go through buildFromJSON, which
 * builds a fresh Gson with the date and person adapters and parses the object's text, so dates and
 * people inside an activity follow the same rules as elsewhere.
 */
package com.quataza.app.models.deserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quataza.app.models.Person;
import com.quataza.app.models.UBActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityDeserializer implements JsonDeserializer<UBActivity> {
    @Override
    public UBActivity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        return buildFromJSON(jsonObject);
    }

    //Static deserializer functions
    public static UBActivity buildFromJSON(JsonObject jsonObject) {

        // A new Gson is built on each call, and it sends Date fields through DateDeSerializer and
        // Person fields through PersonDeSerializer.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeSerializer());
        gsonBuilder.registerTypeAdapter(Person.class, new PersonDeSerializer());
        Gson gson = gsonBuilder.create();

        UBActivity activity = gson.fromJson(jsonObject.toString(), UBActivity.class);
        return activity;
    }

    public static List<UBActivity> getActivities (JsonArray jsonArray) {
        List<UBActivity> actList = new ArrayList<UBActivity>();

        if(jsonArray.isJsonArray()) {
            JsonArray asJsonArray = jsonArray.getAsJsonArray();

            //Iterate on activities and build each one from its JSON object
            for(int counter=0; counter < asJsonArray.size(); counter++) {
                // Every element must be a JSON object; getAsJsonObject throws
                // IllegalStateException for any other kind of element.
                JsonObject jsonObject = asJsonArray.get(counter).getAsJsonObject();
                UBActivity activity = buildFromJSON(jsonObject);
                actList.add(activity);

            }
            return actList;

        }
        return null;
    }
}
