package com.quataza.app.models;

import com.quataza.app.utils.Utils;

/**
 * One entry in the share dialog's recipient list: a saved e-mail, a known app user or a device
 * contact. Two contacts are the same when their e-mails match, ignoring case, so the lists can
 * merge and hide entries that come from different sources.
 */
public class Contact {

    private long id;
    private String email;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private boolean selected;

    public Contact() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Built the way Person builds its name; empty when neither part is set.
     */
    public String getName() {
        return Utils.getName(firstName, lastName);
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        Contact that = (Contact) o;
        return email != null && email.equalsIgnoreCase(that.email);
    }

    @Override
    public int hashCode() {
        return email == null ? 0 : email.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "Contact{" +
                "id=" + id +
                ", email='" + email + '\'' +
                ", name='" + getName() + '\'' +
                ", selected=" + selected +
                '}';
    }
}
