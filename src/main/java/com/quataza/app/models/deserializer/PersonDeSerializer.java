/*
 * Builds a Person from JSON. Gson first maps fields by name, with dates handled by
 * DateDeSerializer. The "name" string is then split into first and last names, and "type" is
 * mapped to a user type.
 */
package com.quataza.app.models.deserializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.quataza.app.models.Person;

import java.lang.reflect.Type;
import java.util.Date;

public class PersonDeSerializer implements JsonDeserializer<Person> {

    public static Person buildFromJSON(JsonObject object) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeSerializer());
        // This Gson has no Person adapter, so the fromJson below maps fields directly instead of
        // calling back into this class.
        Gson gson = gsonBuilder.create();

        Person person = gson.fromJson(object, Person.class);

        // "name" must be present, because get returns null for a missing key and getAsString then
        // throws.
        String name = object.get("name").getAsString();
        String[] nameParts = name.split(" ");
        if (nameParts.length > 0) {
            person.setFirstName(nameParts[0]);
        }
        if (nameParts.length > 1) {
            // The first word and its following space are removed to leave the rest of the name.
            // For example, "Jo Van Dyke" gives first name "Jo" and last name "Van Dyke".
            String lastName = name.replace(person.getFirstName() + " ", "");
            person.setLastName(lastName);
        }
        if (object.has("contactInfo")) {
            JsonObject contactInfo = object.getAsJsonObject("contactInfo");
        }
        if (object.has("type")) {
            String userType = object.get("type").getAsString();
            if (userType != null) {
                // Only "Coach", in any letter case, maps to COACH; every other type string becomes
                // ATHLETE.
                if (userType.equalsIgnoreCase("Coach")) {
                    person.setUserType(Person.USER_TYPE.COACH);
                } else {
                    person.setUserType(Person.USER_TYPE.ATHLETE);
                }
            }
        }

        return person;


    }

    @Override
    public Person deserialize (final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {

        final JsonObject jsonObject = json.getAsJsonObject();
        return buildFromJSON(jsonObject);
    }


}
