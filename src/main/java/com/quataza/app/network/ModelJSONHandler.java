package com.quataza.app.network;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A container class for a Gson ExclusionStrategy and the annotation marking fields to skip.
 */
public class ModelJSONHandler {

    /**
     * Runtime retention is needed because Gson looks the annotation up by reflection while
     * serializing.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SkipFieldAnnotation {
    }

    public static class ModelDataExclusionStrategy implements ExclusionStrategy {

        private final Class<?> typeToSkip;

        /**
         * Skip the specific class type, as well as fields marked with SkipFieldAnnotation
         */
        public ModelDataExclusionStrategy(Class<?> typeToSkip) {
            this.typeToSkip = typeToSkip;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Exact class match only; subclasses of typeToSkip are still serialized.
            return (clazz == typeToSkip);
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            // Fields carrying the annotation are skipped in every class.
            return field.getAnnotation(SkipFieldAnnotation.class) != null;
        }
    }
}
