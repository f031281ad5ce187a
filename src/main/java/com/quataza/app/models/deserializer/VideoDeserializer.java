/*
 * Parses a Video from JSON through a Gson set up with adapters for nested types: dates, people,
 * tags, cloud info, the two video enums and List fields. Enum values arrive as integers and are
 * looked up by ordinal. List fields are told apart by their declared generic type: activity lists
 * are built through ActivityDeserializer, while tag lists turn each plain string into a VideoTag.
 * After parsing, updateDirectory runs on the video before it is returned.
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
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoCloudInfo;
import com.quataza.app.models.VideoTag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VideoDeserializer implements JsonDeserializer<Video> {
    @Override
    public Video deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        return videoFromJSON(jsonObject);
    }


    public static Video videoFromJSON(JsonObject jsonObject) {

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeSerializer());
        gsonBuilder.registerTypeAdapter(Person.class, new PersonDeSerializer());
        gsonBuilder.registerTypeAdapter(VideoTag.class, new TechniqueDeserializer());
        gsonBuilder.registerTypeAdapter(VideoCloudInfo.class, new VideoCloudInfoDeSerializer());
        // Because it is registered on the raw List class, this adapter receives List fields of any
        // element type. typeOfT carries the full generic type, which ListDeserializer checks.
        gsonBuilder.registerTypeAdapter(List.class, new ListDeserializer());
        gsonBuilder.registerTypeAdapter(Video.VideoType.class, new VideoTypeDeserializer());
        gsonBuilder.registerTypeAdapter(Video.SourceType.class, new SourceTypeDeserializer());

        Gson gson = gsonBuilder.create();

        Video video = gson.fromJson(String.valueOf(jsonObject), Video.class);
        // updateDirectory runs only once Gson has filled the fields of the new video.
        video.updateDirectory();

        return video;
    }


    public static VideoTag videoTagFromJSON(JsonObject jsonObject) {
        // A plain Gson with no adapters, so VideoTag fields map by name with default conversions.
        Gson gson = new Gson();
        VideoTag videoTag = gson.fromJson(String.valueOf(jsonObject), VideoTag.class);
        return videoTag;
    }

    public static VideoCloudInfo videoCloudDataFromJSON(JsonObject jsonObject) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only the privacy status gets a custom adapter here, because it is stored as an integer
        // ordinal.
        gsonBuilder.registerTypeAdapter(VideoCloudInfo.PrivacyStatus.class, new PrivacyStatusDeSerializer());
        Gson gson = gsonBuilder.create();

        VideoCloudInfo videoCloudInfo = gson.fromJson(String.valueOf(jsonObject), VideoCloudInfo.class);
        return videoCloudInfo;
    }


    //utility classes

    private static class VideoCloudInfoDeSerializer implements  JsonDeserializer<VideoCloudInfo> {
        @Override
        public VideoCloudInfo deserialize (final JsonElement json, final Type typeOfT,
                                           final JsonDeserializationContext context)
                throws JsonParseException {

            final JsonObject jsonObject = json.getAsJsonObject();
            return videoCloudDataFromJSON(jsonObject);
        }
    }

    private static class  PrivacyStatusDeSerializer implements JsonDeserializer<VideoCloudInfo.PrivacyStatus> {
        @Override
        public VideoCloudInfo.PrivacyStatus deserialize(final JsonElement json, final Type typeOfT,
                                                        final JsonDeserializationContext context)
                throws JsonParseException{
            // The integer is used as an ordinal: 0 gives the first constant and 1 the second. A
            // value outside 0..values().length-1 throws ArrayIndexOutOfBoundsException, and a
            // non-numeric value fails in getAsInt.
            final Integer value = json.getAsInt();
            return VideoCloudInfo.PrivacyStatus.values()[value];
        }
    }

    private static class  SourceTypeDeserializer implements JsonDeserializer<Video.SourceType> {
        @Override
        public Video.SourceType deserialize (final JsonElement json, final Type typeOfT,
                                             final JsonDeserializationContext context)
                throws JsonParseException{
            // Same ordinal lookup as PrivacyStatus: the number picks the constant at that position
            // in SourceType.values().
            final Integer value = json.getAsInt();
            return Video.SourceType.values()[value];
        }
    }

    private static class VideoTypeDeserializer implements JsonDeserializer<Video.VideoType> {
        @Override
        public Video.VideoType deserialize (final JsonElement json, final Type typeOfT,
                                            final JsonDeserializationContext context)
                throws JsonParseException{
            // Ordinal lookup again; for example, 2 gives the third VideoType constant.
            final Integer value = json.getAsInt();
            return Video.VideoType.values()[value];
        }
    }

    private static class TechniqueDeserializer implements  JsonDeserializer<VideoTag> {
        @Override
        public VideoTag deserialize (final JsonElement json, final Type typeOfT,
                                           final JsonDeserializationContext context)
                throws JsonParseException {

            // Tag objects are parsed by videoTagFromJSON, while plain string tags inside a list
            // are handled by TagsDeserializer instead.
            final JsonObject jsonObject = json.getAsJsonObject();
            return videoTagFromJSON(jsonObject);
        }
    }

    private static class ListDeserializer implements JsonDeserializer<List> {

        @Override
        public List deserialize (final JsonElement json, final Type typeOfT,
                                           final JsonDeserializationContext context)
                throws JsonParseException {

           // The check compares the text of typeOfT, so it matches only that exact generic type
           // name. A List of any other element type, or a raw List, gets null.
           if (typeOfT.toString()
                    .equals("java.util.List<com.quataza.app.models.Activity>")) {
                // A new delegate is created on each call, and it works only from json because the
                // element type is already settled here.
                return new CommentsDeSerializer().deserialize(json, typeOfT, context);

            }
           if (typeOfT.toString().equals("java.util.List<com.quataza.app.models.VideoTag>")) {
                return new TagsDeserializer().deserialize(json, typeOfT, context);
            }
          return null;
        }
    }

    private static class CommentsDeSerializer implements JsonDeserializer<List<UBActivity>> {
        @Override
        public List<UBActivity> deserialize (final JsonElement json, final Type typeOfT,
                                                            final JsonDeserializationContext context)
                throws JsonParseException {
            // A non-array value, such as a JSON object, yields null rather than an empty list.
            if (json.isJsonArray()) {
                return ActivityDeserializer.getActivities(json.getAsJsonArray());
            }
            return null;
        }
    }

    private static class TagsDeserializer implements JsonDeserializer<List<VideoTag>> {
        @Override
        public List<VideoTag> deserialize (final JsonElement json, final Type typeOfT,
                                                 final JsonDeserializationContext context)
                throws JsonParseException {
            List<VideoTag> tagList = new ArrayList<>();
            if (json.isJsonArray()) {
                JsonArray jsonArray = json.getAsJsonArray();

                for (int k = 0; k < jsonArray.size(); k++) {
                    // Each element becomes its own VideoTag with only the tag text set. For
                    // example, ["serve","smash"] gives two tags in the same order.
                    VideoTag videoTag = new VideoTag();
                    // getAsString gives a string element's text without its JSON quotes.
                    videoTag.setTag(jsonArray.get(k).getAsString());
                    tagList.add(videoTag);
                }
                return tagList;
            }
            // Non-array input returns null, while an empty array returns an empty list.
            return null;
        }
    }
}
