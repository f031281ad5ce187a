/*
 * Supplies the persons that the person list adapter counts and shows.
 */
package com.quataza.app.adapters;

import com.quataza.app.models.Person;

import java.util.List;

public interface PersonDataSource  {

    public List<Person> getPersonsForDisplay();

}
