package com.quataza.app.widgets;

/**
 * One row of the navigation drawer: a name with its icon, drawn in the special (lower) style when
 * isSpecial, with a badge when the notification count is above 0. A row with a title is drawn as
 * a header and a spinner row as the account spinner; the drawer's rows are neither.
 */
public class DrawerItem {

    private String itemName;
    private int imgResID;
    private String title;
    private boolean isSpinner;
    private boolean isSpecial;
    private int notificationCount;

    public DrawerItem(String itemName, int imgResID) {
        this(itemName, imgResID, false);
    }

    public DrawerItem(String itemName, int imgResID, boolean isSpecial) {
        this(itemName, imgResID, isSpecial, 0);
    }

    public DrawerItem(String itemName, int imgResID, boolean isSpecial, int notificationCount) {
        this.itemName = itemName;
        this.imgResID = imgResID;
        this.isSpecial = isSpecial;
        this.notificationCount = notificationCount;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSpinner() {
        return isSpinner;
    }

    public boolean isSpecial() {
        return isSpecial;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }
}
