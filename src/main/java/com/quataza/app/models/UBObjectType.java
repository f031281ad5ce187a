/*
 * Kinds of activity parent; its ordinal is stored as parent_type.
 */
package com.quataza.app.models;

public enum UBObjectType {
    UBVideo,
    Activity,
    Person,
    UBURL
}
