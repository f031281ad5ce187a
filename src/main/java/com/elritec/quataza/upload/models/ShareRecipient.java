package com.elritec.quataza.upload.models;

/**
 * One invite recipient. VideoShareRequest sends name and e-mail when the e-mail holds an '@', and
 * the account id otherwise.
 */
public class ShareRecipient {

  public String firstName;

  public String lastName;

  public String email;

  public long accountId;

  //<editor-fold desc="Default constructor">
  public ShareRecipient() {

  }
  //</editor-fold>

  @Override
  public String toString() {
    return "ShareRecipient{" +
        "firstName='" + firstName + '\'' +
        ", lastName='" + lastName + '\'' +
        ", email='" + email + '\'' +
        ", accountId=" + accountId +
        '}';
  }

  //<editor-fold desc="Getters Only">
  public String getFirstName() {
    return firstName;
  }

  public String getEmail() {
    return email;
  }
  //</editor-fold>
}
