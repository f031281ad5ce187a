/*
 * Supplies the contacts that the contact list adapter counts and shows.
 */
package com.quataza.app.adapters;

import com.quataza.app.models.Contact;

import java.util.List;

public interface ContactDataSource {
    public List<Contact> getContactsForDisplay();
}
